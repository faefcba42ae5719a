/*
 * Runs messages on a dedicated named background thread. start creates the thread and a Handler
 * bound to its looper, sendMessage and removeMessages go through that Handler, and stop drops
 * pending work and quits the thread. setCallback only takes effect if it is called before start.
 * While stopped, removeMessages does nothing and sendMessage returns false.
 */
package app.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class BackgroundHandler {
    private final String name;
    private Handler handler;
    private HandlerThread thread;
    private Handler.Callback callback;

    public BackgroundHandler(String name) {
        this.name = name;
    }

    public void stop() {
        if (thread != null) {
            handler.removeCallbacksAndMessages(null);
            // Pending messages were already removed above, so quitSafely only lets a message that
            // is currently running finish before the looper exits.
            thread.quitSafely();
            handler = null;
            thread = null;
        }
    }

    public void removeMessages(int what) {
        if (handler != null) {
            handler.removeMessages(what);
        }
    }

    public boolean sendMessage(int messageType, Object object) {
        if (handler != null) {
            Message message = handler.obtainMessage(messageType, object);
            return handler.sendMessage(message);
        }
        return false;
    }

    public void setCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    public void start() {
        if (thread == null) {
            thread = new HandlerThread(name);
            thread.start();
            handler = callback != null ? new Handler(thread.getLooper(), callback) : new Handler(thread.getLooper());
        }
    }
}
