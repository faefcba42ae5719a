/*
 * Listener callback that reports a connection change, carrying the connected flag captured when it
 * was created, for delivery through the client's handler.
 */
package app.tcp;

class ConnectionStateCallback extends TcpSocketClient.ListenerCallback {
    final boolean connected;

    ConnectionStateCallback(TcpSocketClient outer, boolean connected) {
        outer.super();
        this.connected = connected;
    }

    @Override
    void dispatch(TcpClientListener listener) {
        listener.onConnectionChanged(this.connected);
    }
}
