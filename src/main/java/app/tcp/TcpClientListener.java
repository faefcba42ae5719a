/*
 * Receives TCP client events: connection up or down, and each message that is received, sent or
 * failed.
 */
package app.tcp;

import de.melledor.cop.zx1companion.messaging.Message;

public interface TcpClientListener {
    void onConnectionChanged(boolean isConnected);

    void onMessageFailed(Message message);

    void onMessageReceived(Message message);

    void onMessageSent(Message message);
}
