/*
 * Listener callback that reports a message the socket wrote without a recorded error, holding the
 * message until the handler runs it and dispatches it to the listener.
 */
package app.tcp;

import de.melledor.cop.zx1companion.messaging.Message;

class MessageSentCallback extends TcpSocketClient.ListenerCallback {
    final Message message;

    MessageSentCallback(TcpSocketClient outer, Message message) {
        outer.super();
        this.message = message;
    }

    @Override
    void dispatch(TcpClientListener listener) {
        listener.onMessageSent(this.message);
    }
}
