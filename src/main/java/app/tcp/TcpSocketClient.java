/*
 * Runs one TCP session per instance. The constructor starts a reader thread that connects, reports
 * the connected state and turns each received line into a Message. Sends are queued on a
 * single-thread executor and written one line each, in the order they were submitted. All listener
 * events are posted to the given Handler and dropped once the client is closed or the listener is
 * gone. close can be called from any thread and acts only once: it reports the disconnect, shuts
 * the socket and executor, and stops the reader.
 */
package app.tcp;

import android.os.Handler;

import de.melledor.cop.zx1companion.Companion;
import de.melledor.cop.zx1companion.messaging.Message;

import app.core.Logger;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class TcpSocketClient implements AutoCloseable {
    private final ExecutorService executor;
    private final Handler handler;
    /**
     * Weak reference so this client does not keep the listener alive; events are skipped once it
     * has been collected or cleared by release.
     */
    private final WeakReference<TcpClientListener> listenerRef;
    private final ReaderThread readerThread;
    /**
     * Volatile because the reader thread, the send executor and callers of close all read it
     * without sharing one lock.
     */
    private volatile boolean closed = false;
    private final TcpSocket socket;


    /**
     * Connects, then reads lines until the connection ends; close() always runs when it exits.
     */
    private class ReaderThread extends Thread {
        // true until the connection attempt has finished
        private volatile boolean running;

        public ReaderThread() {
            super("TcpSocketClientThread");
            this.running = true;
        }

        boolean isRunning() {
            return this.running;
        }

        @Override
        public void run() {
            try {
                try {
                    if (!TcpSocketClient.this.closed && !isInterrupted()) {
                        Logger.debug("TcpSocketClient", "Start connecting");
                        TcpSocketClient.this.socket.connect();
                        // Cleared as soon as connect returns, even if the socket was closed
                        // meanwhile, so the manager can tell the attempt is over and replace this
                        // client.
                        this.running = false;
                        if (!TcpSocketClient.this.closed && !isInterrupted()) {
                            if (!TcpSocketClient.this.socket.isConnected()) {
                                Logger.debug("TcpSocketClient", "Failed to connect");
                                return;
                            }
                            TcpSocketClient.this.postConnectionState(true);
                            while (!TcpSocketClient.this.closed && TcpSocketClient.this.socket.isConnected() && !isInterrupted()) {
                                String line = TcpSocketClient.this.socket.readMessage();
                                // A null line means end of stream or a read failure, and either
                                // one ends the session.
                                if (line == null) {
                                    return;
                                }
                                JSONObject json = TcpSocketClient.this.parseJson(line);
                                // Lines that are not valid JSON are logged and skipped, and
                                // reading goes on.
                                if (json != null) {
                                    Logger.debugJson("TcpSocketClient", "TCP message received:", json);
                                    Message message = new Message(json);
                                    TcpSocketClient.this.postReceived(message);
                                }
                            }
                        }
                    }
                } catch (IOException e) {
                    Logger.warnException("TcpSocketClient", "Problems with socket", e);
                }
            } finally {
                // Whatever the exit path (failure, end of stream or interrupt), close posts the
                // disconnected state once and frees the socket and executor.
                this.running = false;
                TcpSocketClient.this.close();
                Logger.debug("TcpSocketClient", "Thread exiting..");
            }
        }
    }

    TcpSocketClient(TcpClientListener listener, Handler postHandler) {
        this(Executors.newSingleThreadExecutor(), listener, postHandler);
    }

    /**
     * The address and port are read from the Companion singleton at this moment, and connecting
     * starts at once on the reader thread.
     */
    TcpSocketClient(ExecutorService executor, TcpClientListener listener, Handler postHandler) {
        Companion companion = Companion.getInstance();
        this.socket = new TcpSocket(companion.getAddress(), companion.getPort());
        this.executor = executor;
        this.handler = postHandler;
        this.listenerRef = new WeakReference<>(listener);
        this.readerThread = new ReaderThread();
        this.readerThread.start();
    }

    private void postConnectionState(boolean connected) {
        post(new ConnectionStateCallback(this, connected));
    }

    private void postReceived(Message message) {
        post(new MessageReceivedCallback(this, message));
    }

    private void postSent(Message message) {
        post(new MessageSentCallback(this, message));
    }

    private void postFailed(Message message) {
        post(new MessageFailedCallback(this, message));
    }

    private void post(ListenerCallback callback) {
        // close posts its disconnect event before setting closed; every later event, queued send
        // results included, is dropped here.
        if (this.closed || this.listenerRef.get() == null) {
            return;
        }
        this.handler.post(callback);
    }

    private JSONObject parseJson(String input) {
        try {
            return new JSONObject(input);
        } catch (JSONException e) {
            Logger.error("TcpSocketClient", "Failed to parse message", e);
            return null;
        }
    }

    synchronized boolean sendMessage(final Message message) {
        if (isConnected()) {
            if (!this.executor.isShutdown()) {
                try {
                    // true only means the send was queued; the outcome arrives later as
                    // onMessageSent or onMessageFailed.
                    this.executor.execute(new SendTask(message));
                    return true;
                } catch (RejectedExecutionException e) {
                    Logger.warnException("TcpSocketClient", "Failed to send message: " + message.getMessageId(), e);
                    return false;
                }
            }
        }
        Logger.warn("TcpSocketClient", "Not connected -> failed to send message: " + message.getMessageId());
        return false;
    }

    synchronized void release() {
        // With the reference cleared, the disconnect event that close posts is dropped, so a
        // released listener gets no further calls.
        this.listenerRef.clear();
        close();
    }

    @Override
    public synchronized void close() {
        if (!this.closed) {
            // This must come before closed is set, because post discards everything once closed is
            // true.
            postConnectionState(false);
            this.closed = true;
            this.socket.close();
            // Sends already queued still run, but they find the client disconnected, and their
            // failure events are dropped because closed is set.
            this.executor.shutdown();
            // The interrupt only makes the loop checks fail; the blocking read is woken by the
            // socket close just before it.
            this.readerThread.interrupt();
        }
    }

    synchronized boolean isConnected() {
        return !this.closed && this.socket.isConnected();
    }

    synchronized boolean isRunning() {
        return !this.closed && this.readerThread.isRunning();
    }

    /**
     * Runs on the executor thread and writes one message, then reports success or failure through
     * the handler.
     */
    private class SendTask implements Runnable {
        private final Message message;

        private SendTask(Message message) {
            this.message = message;
        }

        @Override
        public void run() {
            boolean success = false;
            try {
                // Checked again here because the connection may have dropped between queuing and
                // running.
                if (TcpSocketClient.this.isConnected()) {
                    JSONObject json = this.message.toJson();
                    if (json != null) {
                        Logger.debugJson("TcpSocketClient", "Send TCP message:", json);
                        success = socket.writeLine(json.toString());
                    }
                }
            } catch (Throwable th) {
                Logger.error("TcpSocketClient", "Failed to send message", th);
            }
            if (success) {
                postSent(this.message);
                return;
            }
            Logger.warn("TcpSocketClient", "Failed to send message: " + this.message.getMessageId());
            postFailed(this.message);
        }
    }

    abstract class ListenerCallback implements Runnable {
        abstract void dispatch(TcpClientListener listener);

        @Override
        public void run() {
            // The listener is looked up when the handler runs the callback, so one collected or
            // cleared in the meantime is skipped.
            TcpClientListener listener = listenerRef.get();
            if (listener != null) {
                dispatch(listener);
            }
        }
    }
}
