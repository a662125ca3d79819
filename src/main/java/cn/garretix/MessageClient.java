/*
 * Named endpoint that exchanges Message objects through the RouteCenter of a PlayerView. create()
 * gets a uid for the name and hands the client to view.addClient, returning null if anything
 * throws. send() resolves the name set by setDest to a uid and queues the message on the center.
 * Incoming messages arrive through onReceived and go to the callback. release() returns the uid,
 * unregisters the client and clears the callback and center. After that, send returns false and
 * incoming messages are logged and dropped. _mutex guards the callback and center across these
 * paths.
 */
package cn.garretix;

import cn.garretix.player.OnReceivedCallback;

public class MessageClient {
    private static String TAG = "GarreTix" ;
    private String _dest;
    private String _name;
    private int _id = 0;
    private Object _mutex = new Object();
    private RouteCenter _center = null;

    private  OnReceivedCallback _callback;
    /**
     * The callback is copied under the lock and invoked after the lock is dropped, so user code
     * never runs while _mutex is held.
     */
    void onReceived(String from, Message m) {
        OnReceivedCallback callback;
        synchronized (_mutex) {
            if (_callback == null) {
                android.util.Log.i(TAG, "Lost msg from: " + from);
                return;
            }
            callback = _callback;
        }
        if (callback != null)
            callback.onReceived(from, m);
    }

    MessageClient(PlayerView view, String name, OnReceivedCallback callback) {
        if (view == null) {
            throw new RuntimeException("PlayerView Null");
        }

        if (callback == null) {
            throw new RuntimeException("OnReceivedCallback Null");
        }

        // A uid of 0 means the name was refused. The constructor then throws, and create turns
        // that into a null return.
        int uid = view.getRouteCenter().obtainUid(name);
        if (uid == 0) {
            throw new RuntimeException("name not valid!");
        }
        _id = uid;
        _name = name;
        _center = view.getRouteCenter();
        _callback = callback;
    }

    /**
     * A null view also fails here, because the constructor throws before view.addClient is
     * reached.
     */
    public static MessageClient create(PlayerView view, String name, OnReceivedCallback callback) {
        MessageClient c = null;
        try {
            c = new MessageClient(view, name, callback);
        } catch (Exception e) {
            android.util.Log.i(TAG, "createMessageClient: " + e.getMessage());
            return null;
        }

        view.addClient(c);
        return c;
    }

    /**
     * The uid is released before the client is removed, and the fields are cleared, all under the
     * same lock that send and onReceived take.
     */
    public void release() {
        synchronized (_mutex) {
            _center.releaseUid(_id);
            _id = 0;
            _center.removeClient(this);
            _callback = null;
            _center = null;
        }
    }

    /**
     * The destination name is resolved on every call, so setDest can redirect later sends. The
     * message is only queued; nothing is delivered until RouteCenter.dispatchMessages runs.
     */
    public boolean send(Message msg) {
        synchronized (_mutex) {
            if (_center == null)
                return false;

            int dest = _center.queryUidFromName(_dest);
            if (dest == 0) {
                android.util.Log.i(TAG, "MessageClient dest notExist!!!");
                return false;
            }

            RouteCenter.MessageNative mn =
                    this._center.new MessageNative(_id,
                            dest,
                            msg
                    );
            _center.queueMessage(mn);
            return true;
        }
    }

    protected int getUid() {
        return _id;
    }

    /**
     * Only stores the name. Whether it exists is checked at send time, and this always returns
     * true.
     */
    public boolean setDest(String name) {
        _dest = name;
        return true;
    }
}
