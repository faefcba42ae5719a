/*
 * Listener callback that reports a message whose send did not succeed, holding the message until
 * the handler runs it and dispatches it to the listener.
 */
package app.tcp;

import de.melledor.cop.zx1companion.messaging.Message;

class MessageFailedCallback extends TcpSocketClient.ListenerCallback {
    final Message message;

    MessageFailedCallback(TcpSocketClient outer, Message message) {
        outer.super();
        this.message = message;
    }

    @Override
    void dispatch(TcpClientListener listener) {
        listener.onMessageFailed(this.message);
    }
}
