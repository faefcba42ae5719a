/*
 * Runs each submitted task by posting it to a LooperHandler built from the given Looper, so the
 * task runs later on that handler's message queue rather than on the calling thread.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import handler.LooperHandler;

import java.util.concurrent.Executor;

public class HandlerExecutor implements Executor {
    private final Handler handler;

    public HandlerExecutor(Looper looper) {
        this.handler = new LooperHandler(looper);
    }

    @Override
    public final void execute(Runnable runnable) {
        this.handler.post(runnable);
    }
}
