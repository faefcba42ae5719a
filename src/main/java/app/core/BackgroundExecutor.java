/*
 * Runs Callable tasks one at a time on a single worker thread and hands each result to a callback
 * on the main thread. submit wraps the task in a CallbackFutureTask, queues it and returns a
 * TaskHandle over the same future, so cancel and isRunning act on the queued work. When a task
 * completes, done reads its result on the worker thread and posts delivery to the main looper.
 * Cancellation is checked both before posting and again when the posted delivery runs.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Background executor that lets client access task result via callback.
 * Callback is only called if task was not cancelled in the meantime.
 */
public class BackgroundExecutor
{
    /**
     * A single thread means tasks run strictly in submission order and never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public TaskHandle submit(Callable callable, ResultCallback callback)
    {
        final CallbackFutureTask future = new CallbackFutureTask(callable, callback);
        executor.execute(future);
        return new TaskHandle(future);
    }

    public void shutdown()
    {
        // shutdownNow interrupts the running task and discards tasks still queued, so those never
        // reach done.
        executor.shutdownNow();
    }

    private static class CallbackFutureTask extends FutureTask
    {
        private final WeakReference<ResultCallback> callbackRef;

        CallbackFutureTask(Callable callable, final ResultCallback callback)
        {
            super(callable);
            // Held weakly so a pending task does not keep the callback, or whatever it references,
            // alive; if the callback is collected first, the result is dropped.
            this.callbackRef = new WeakReference<>(callback);
        }

        private void deliver(final ResultCallback callback, final Object result)
        {
            // client could have called cancel since we delivered the message
            if (!isCancelled())
                callback.onResult(result);
        }

        @Override
        protected void done()
        {
            // completion is invoked on the background thread
            if (isCancelled())
                return;
            final ResultCallback callback = callbackRef.get();
            if (callback == null)
                return;
            try
            {
                // get() does not block here, because done runs only after the task has completed.
                final Object result = get();
                new Handler(Looper.getMainLooper()).post(() -> {
                    deliver(callback, result);
                });
            }
            catch (ExecutionException e)
            {
                Throwable cause = e.getCause();
                // A failing task is rethrown unchecked on the worker thread, so the callback never
                // sees it.
                throw new RuntimeException(cause != null ? cause : e);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
            }
        }
    }

    public static class TaskHandle
    {
        private final FutureTask future;

        TaskHandle(FutureTask future)
        {
            this.future = future;
        }

        public void cancel()
        {
            // false means a task that is already running is not interrupted, but isCancelled turns
            // true, so done and deliver both skip the callback.
            future.cancel(false);
        }

        public boolean isRunning()
        {
            return !future.isCancelled() && !future.isDone();
        }
    }

    @FunctionalInterface
    public interface ResultCallback
    {
        void onResult(Object result);
    }

}
