/*
 * Routes messages between the MessageClients of one PlayerView through a native router that
 * identifies clients by integer uid. Outgoing messages are appended by queueMessage and later
 * handed to nativeDispatchMessage by dispatchMessages. Delivery goes through postToUIThread, which
 * finds the client by destination uid, resolves the sender's name and posts onReceived to the
 * view's UI thread. initialize registers the native callback, and clear removes it and drops all
 * clients. The view is held weakly, so each native call gets whatever _view.get() returns at that
 * moment.
 */
package cn.garretix;

import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Vector;

public class RouteCenter {
    /**
     * Native-facing envelope: a version fixed at 1, sender and receiver uids, and the message id
     * and body reference copied from a Message.
     */
    public class MessageNative{
        int version = 1;
        int srcId = 0;
        int dstId = 0;
        int Id = 0;
        GarreTixDictionary body = null;

        protected MessageNative(){
        }

        protected MessageNative(int _src, int _dst, Message msg){
            srcId = _src;
            dstId = _dst;
            Id = msg.Id;
            body = msg.body;
        }
    }

    /**
     * Held weakly so the router does not keep the view alive. postMessageOnbehalfRouteCenter
     * checks it for null before posting.
     */
    private WeakReference<PlayerView>_view;
    private Vector<MessageClient> _clients  = new Vector<MessageClient>();

    private String TAG = "GarreTix";
    /**
     * Outgoing messages waiting for dispatchMessages, guarded by _mutex like _clients.
     */
    private Vector<MessageNative>_msgs = new Vector<MessageNative>();
    private Object _mutex = new Object();

    private native void nativeSetCallback(PlayerView view);
    private native void nativeRemoveCallback(PlayerView view);
    private native void nativeDispatchMessage(PlayerView view, MessageNative msg);
    private native int nativeQueryUidFromName(PlayerView view, String name);
    private native int nativeObtainUid(PlayerView view, String name);
    private native void nativeReleaseUid(PlayerView view, int id);
    private native String nativeQueryNameFromUid(PlayerView view, int id);

    RouteCenter(PlayerView view) {
        _view = new WeakReference<>(view);
    }

    /**
     * The queue is copied and emptied under the lock, then dispatched outside it. A message queued
     * during dispatch waits for the next call; for example, with three queued, exactly those three
     * are sent and a fourth added meanwhile stays in _msgs.
     */
    public void dispatchMessages() {
        Vector<MessageNative> tmpMsgs;
        synchronized (_mutex) {
            tmpMsgs = new Vector<MessageNative>();
            tmpMsgs.addAll(_msgs);
            _msgs.clear();
        }

        for (MessageNative msg : tmpMsgs) {
            nativeDispatchMessage(_view.get(), msg);
        }
    }
    protected void initialize() {
        nativeSetCallback(_view.get());
    }

    /**
     * Logs if clients are still registered, then empties the list under the lock. Outside the
     * lock, each client whose uid maps to an empty name has nativeReleaseUid called for that uid.
     */
    protected void clear() {
        nativeRemoveCallback(_view.get());
        Vector<MessageClient> tmpClients = new Vector<MessageClient>();
        synchronized (_mutex) {
            if(_clients.size() !=0)
            {
                android.util.Log.i(TAG, "Android MessageClient Not Removed");
            }
            tmpClients.addAll(_clients);
            _clients.clear();
        }

        for (MessageClient client : tmpClients) {
            String name = nativeQueryNameFromUid(_view.get(), client.getUid());
            if ( name.length() == 0) {
                android.util.Log.i(TAG, "Android MessageClient Not Released before Removed");
                nativeReleaseUid(_view.get(), client.getUid());
            }
        }
        tmpClients.clear();
    }

    /**
     * Duplicates are detected by identity (==), logged, and ignored.
     */
    public void addClient(MessageClient c) {
        synchronized (_mutex) {
            for (MessageClient i : _clients) {
                if (i == c) {
                    android.util.Log.e(TAG, "duplicated MessageClient");
                    return;
                }
            }

            _clients.add(c);
        }
    }

    public void removeClient(MessageClient c) {
        synchronized (_mutex) {
            _clients.remove(c);
        }
    }

    /**
     * Both the client lookup and the sender-name query happen under the lock. The sender name is
     * resolved only once a client with the destination uid is found. If no client matches or the
     * name is empty, the message is logged and dropped. Otherwise onReceived runs later on the
     * view's UI thread via View.post.
     */
    protected void postToUIThread(View view, MessageNative msg) {
        String from = null;
        MessageClient to = null;
        synchronized (_mutex) {
            for (MessageClient d : _clients) {
                if (d.getUid() == msg.dstId) {
                    to = d;
                    from = nativeQueryNameFromUid(_view.get(), msg.srcId);
                    break;
                }
            }
        }

        if (to == null || from.length() == 0) {
            android.util.Log.i(TAG, "CenterMayDropMessage");
            return ;
        }

        final Message m = new Message(msg.Id, msg.body);
        final MessageClient finalTo = to;
        final String finalFrom = from;
        view.post(new Runnable() {

            @Override
            public void run() {
                finalTo.onReceived(finalFrom, m);
            }
        });
    }

    private void postMessageOnbehalfRouteCenter(MessageNative msg) {
        PlayerView v = _view.get();
        if (v == null)
            return;
        postToUIThread(v, msg);
    }

    /**
     * Null messages are ignored. Others sit in _msgs until dispatchMessages drains them.
     */
    public void queueMessage(MessageNative msg) {
        if (msg == null)
            return;

        synchronized (_mutex) {
            _msgs.add(msg);
        }
    }

    /**
     * These wrappers pass the current view to the native uid registry. MessageClient treats a uid
     * of 0 as failure.
     */
    protected int obtainUid(String name){
        return nativeObtainUid(_view.get(), name);
    }

    protected int queryUidFromName(String name){
        return nativeQueryUidFromName(_view.get(), name);
    }

    protected void releaseUid(int uid){
        nativeReleaseUid(_view.get(), uid);
    }

    protected String queryNameFromUid(int uid){
        return nativeQueryNameFromUid(_view.get(), uid);
    }
}
