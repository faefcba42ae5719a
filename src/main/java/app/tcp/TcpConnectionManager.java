/*
 * Keeps at most one TcpSocketClient at a time, and every public method is synchronized so that
 * calls from different threads see one consistent client. connect builds a new client, whose
 * constructor starts connecting in the background. disconnect and release both close the client
 * and drop it; release also detaches the listener first, so no disconnect event is delivered.
 * Messages are forwarded only while the current client reports itself connected.
 */
package app.tcp;

import android.os.Handler;

import app.core.Logger;

import de.melledor.cop.zx1companion.messaging.Message;

public class TcpConnectionManager {
    private TcpSocketClient client;
    private final TcpClientListener listener;
    private final Handler handler;

    public TcpConnectionManager(TcpClientListener clientListener, Handler messageHandler) {
        this.listener = clientListener;
        this.handler = messageHandler;
    }

    public synchronized boolean connect() {
        // A client that is connected or still making its first connection attempt is kept, and
        // connect returns false. A client that finished or failed is closed before it is replaced,
        // and true means a new attempt has started.
        if (this.client == null || (!this.client.isConnected() && !this.client.isRunning())) {
            if (this.client != null) {
                this.client.close();
            }
            this.client = new TcpSocketClient(this.listener, this.handler);
            return true;
        }
        return false;
    }

    public synchronized void disconnect() {
        if (this.client != null) {
            this.client.close();
            this.client = null;
        }
    }

    public synchronized boolean isConnected() {
        return this.client != null && this.client.isConnected();
    }

    public synchronized boolean isRunning() {
        return this.client != null && this.client.isRunning();
    }

    public synchronized boolean sendMessage(Message message) {
        if (this.client != null && this.client.isConnected()) {
            return this.client.sendMessage(message);
        }
        Logger.warn("TcpClient", "Not connected -> failed to send message: " + message.getMessageId());
        return false;
    }

    public synchronized void release() {
        if (this.client != null) {
            this.client.release();
            this.client = null;
        }
    }
}
