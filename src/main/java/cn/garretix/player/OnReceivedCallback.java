package cn.garretix.player;

import cn.garretix.Message;

/**
 * Receives the messages routed to a MessageClient, on the UI thread; from is the sender's name.
 */
public interface OnReceivedCallback {
    void onReceived(String from, Message message);
}
