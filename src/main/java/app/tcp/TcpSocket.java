/*
 * Wraps one plain Socket with a line reader and an autoflushing writer, exchanging text one
 * newline-terminated line per message. connect opens the socket with a timeout and creates both
 * streams under the socket's monitor. close and isConnected take the same monitor, so another
 * thread never sees the socket half set up or half torn down. Once closed, the socket stays closed
 * and connect becomes a silent no-op.
 */
package app.tcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.core.Logger;

class TcpSocket implements AutoCloseable {
    private final InetAddress address;
    private BufferedReader reader;
    private final Socket socket;
    private final int port;
    private PrintWriter writer;

    TcpSocket(InetAddress address, int port) {
        this(new Socket(), address, port);
    }

    TcpSocket(Socket socket, InetAddress address, int port) {
        this.socket = socket;
        this.address = address;
        this.port = port;
    }

    private void closeReader() {
        BufferedReader bufferedReader = this.reader;
        if (bufferedReader != null) {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                Logger.warnException("TcpSocket", "Failed to close reader", e);
            }
            this.reader = null;
        }
    }

    private void closeSocket() {
        try {
            this.socket.close();
        } catch (IOException e) {
            Logger.warnException("TcpSocket", "Failed to close socket", e);
        }
    }

    private void closeWriter() {
        PrintWriter printWriter = this.writer;
        if (printWriter != null) {
            printWriter.close();
            this.writer = null;
        }
    }

    @Override
    public void close() {
        // The socket's own monitor guards the streams, so close can run from any thread while
        // another thread is connecting or reading.
        synchronized (this.socket) {
            if (!this.socket.isClosed()) {
                Logger.debug("TcpSocket", "Closing the socket");
            }
            // Closing the socket first makes a readLine blocked on another thread fail at once
            // with an exception; the stream closes afterwards only release and null the fields.
            closeSocket();
            closeWriter();
            closeReader();
        }
    }

    void connect() throws IOException {
        if (this.address == null) {
            Logger.warn("TcpSocket", "Can not connect: InetAddress not available");
            throw new IOException("InetAddress not available");
        } else if (this.port == 0) {
            Logger.warn("TcpSocket", "Can not connect: invalid port number");
            throw new IOException("Invalid port number: " + this.port);
        } else if (this.socket.isConnected() || this.socket.isClosed()) {
        } else {
            try {
                Logger.debug("TcpSocket", "Connecting to [" + this.address.getHostAddress() + ":" + this.port + "]");
                // This blocks for up to 10000 ms and runs outside the lock, so a close from
                // another thread is not held up by a slow connect.
                this.socket.connect(new InetSocketAddress(this.address, this.port), 10000);
                synchronized (this.socket) {
                    // If close ran during the connect, this returns without streams, so
                    // isConnected stays false and the caller treats the attempt as failed.
                    if (this.socket.isClosed()) {
                        return;
                    }
                    if (!this.socket.isConnected()) {
                        throw new IOException("Failed to connect");
                    }
                    this.writer = new PrintWriter(this.socket.getOutputStream(), true);
                    this.reader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
                }
            } catch (IOException e) {
                // Any failure, a timeout included, leaves the socket closed; this object cannot
                // connect again afterwards.
                close();
                throw e;
            }
        }
    }

    boolean isConnected() {
        synchronized (this.socket) {
            // The streams are created only after a successful connect, so non-null streams mean
            // setup has completed.
            return this.reader != null && this.writer != null && !this.socket.isClosed() && this.socket.isConnected();
        }
    }

    String readMessage() {
        String warning;
        BufferedReader bufferedReader = this.reader;
        if (bufferedReader != null && isConnected()) {
            try {
                // This blocks until a newline arrives and returns null at end of stream, the same
                // value as the failure paths below, so callers treat both as the end of the
                // connection.
                return bufferedReader.readLine();
            } catch (IOException e) {
                warning = "Failed to read message: " + e.getMessage();
            }
        } else {
            warning = "Failed to read message: socket not active";
        }
        Logger.warn("TcpSocket", warning);
        return null;
    }

    boolean writeLine(String message) {
        PrintWriter printWriter = this.writer;
        if (printWriter != null && isConnected()) {
            // The added newline frames the message for the peer's line reader, matching how
            // readMessage splits incoming data.
            printWriter.write(message + "\n");
            // checkError flushes the writer and reports any IOException that PrintWriter would
            // otherwise swallow, so false means the write may not have gone out.
            return !printWriter.checkError();
        }
        Logger.warn("TcpSocket", "Failed to send message: socket not active");
        return false;
    }
}
