/*
 * Listener callback that hands an incoming message, parsed from one line of JSON by the reader
 * thread, to the listener when the handler runs it.
 */
package app.tcp;

import de.melledor.cop.zx1companion.messaging.Message;

class MessageReceivedCallback extends TcpSocketClient.ListenerCallback {
    final Message message;

    MessageReceivedCallback(TcpSocketClient outer, Message message) {
        outer.super();
        this.message = message;
    }

    @Override
    void dispatch(TcpClientListener listener) {
        listener.onMessageReceived(this.message);
    }
}
