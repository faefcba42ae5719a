package download;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;

import app.core.Logger;

/**
 * Downloads a file from HTTP URL. Errors and other events are signalled using
 * {@link DownloadListener}. Interruptions are signaled by calling {@link Thread#interrupt()}
 * on thread this task is running.
 */
class DownloadTask implements Runnable {

    private final Context context;
    private final Handler handler;
    private final DownloadListener listener;
    private final DownloadRequest request;

    /**
     * The value of last updated progress. Sticks at {@code 100} after it has reached.
     */
    private int lastPercent;

    /**
     * Value of {@link SystemClock#elapsedRealtime()} when progress was last updated.
     */
    private long lastUpdateTime;

    /**
     * Creates a task for given download request and listener.
     *
     * @param request A request for the download.
     * @param handler A handler to main thread.
     * @param listener A listener called in main thread only.
     */
    DownloadTask(Context context, DownloadRequest request, Handler handler, DownloadListener listener) {
        this.context = context;
        this.request = request;
        this.handler = handler;
        this.listener = listener;
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Logger.w("DownloadTask", "Failed to close " + closeable, e);
        }
    }

    /**
     * Counts as disk full only when the cause is an ErrnoException carrying ENOSPC; the exception
     * message is not inspected.
     */
    private boolean isDiskFull(IOException e) {
        Throwable cause = e.getCause();
        if (cause instanceof ErrnoException) {
            ErrnoException errnoException = (ErrnoException) cause;
            return errnoException.errno == OsConstants.ENOSPC;
        }
        return false;
    }

    private void notifyCanceled() {
        listener.onCanceled(request.getId());
    }

    private void notifyCompleted(Uri uri) {
        listener.onCompleted(request.getId(), uri);
    }

    private void notifyError(int statusCode) {
        listener.onError(request.getId(), statusCode);
    }

    private void notifyProgress(int progress) {
        listener.onProgress(request.getId(), progress);
    }

    private void postCanceled() {
        // Posting makes listener calls run on the handler's thread, never on the download thread.
        handler.post(() -> { notifyCanceled(); });
    }

    private void postCompleted(Uri uri) {
        handler.post(() -> { notifyCompleted(uri); });
    }

    private void postError(int statusCode) {
        handler.post(() -> { notifyError(statusCode); });
    }

    private void updateProgress(int bytesRead, int totalCount) {
        // Example: 4096 of 8192 bytes gives 50. Fractions are truncated toward zero.
        int percent = (int) ((bytesRead * 100.0f) / totalCount);
        long now = now();
        // Report progress at most once per second, except for when it reaches 100%.
        if (percent != lastPercent && (percent == 100 || (lastUpdateTime + 1000) < now)) {
            // lastPercent starts at 0, so a 0% value is never posted.
            lastPercent = percent;
            lastUpdateTime = now;
            handler.post(() -> { notifyProgress(percent); });
        }
    }

    DownloadOutputStream openOutput(String contentType, int contentLength) throws IOException {
        // API 29 and newer write through MediaStore. Older versions write a file under public
        // Pictures, and only that path uses contentLength for a free-space check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new MediaStoreOutputStream(context, contentType, request.getDirectory(),
                request.getFileName());
        } else {
            return new ExternalStorageOutputStream(context, request.getDirectory(),
                request.getFileName(), contentLength);
        }
    }

    /**
     * Returns timestamp for current time. The absolute value of timestamp is irrelevant,
     * only differences between two timestamps are relevant.
     */
    long now() {
        return SystemClock.elapsedRealtime();
    }

    HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // 10 seconds each. A timeout surfaces as SocketTimeoutException and is reported as error
        // 10.
        connection.setReadTimeout(10000);
        connection.setConnectTimeout(10000);
        return connection;
    }

    /**
     * Runs the download task. If download task was interrupted or completed, the appropriate
     * method of {@link DownloadListener} is called.
     * <p>
     * If the file has been partially downloaded, it is deleted.
     */
    @Override
    public void run() {
        HttpURLConnection connection = null;
        InputStream input = null;
        DownloadOutputStream output = null;
        try {
            connection = openConnection(request.getUrl());
            Logger.d("DownloadTask", "Connecting to " + request.getUrl().toExternalForm());
            // Connects and tries to perform request. If connection fails with timeout,
            // SocketTimeoutException is thrown.
            connection.connect();

            // cancel(true) can set the interrupt flag during connect without an exception being
            // thrown, so the flag is checked before the response is read.
            if (Thread.currentThread().isInterrupted()) {
                postCanceled();
                return;
            }

            int statusCode = connection.getResponseCode();
            Logger.d("DownloadTask", "HTTP status code: " + statusCode);
            switch (statusCode) {
                case HttpURLConnection.HTTP_OK:
                    // -1 when the length is unknown or exceeds Integer.MAX_VALUE. In that case
                    // progress is never reported and the free-space check is skipped.
                    int contentLength = connection.getContentLength();
                    input = connection.getInputStream();
                    output = openOutput(connection.getContentType(), contentLength);
                    int bytesRead = 0;
                    byte buffer[] = new byte[8192];
                    while (true) {
                        int count = input.read(buffer);
                        if (count == -1) {
                            // EOF.
                            break;
                        }
                        // Checked after each read, so the chunk just read is discarded. The
                        // finally block then closes output without getUri having been called,
                        // which deletes the partial file.
                        if (Thread.currentThread().isInterrupted()) {
                            postCanceled();
                            return;
                        }
                        output.write(buffer, 0, count);
                        if (contentLength != -1) {
                            bytesRead += count;
                            updateProgress(bytesRead, contentLength);
                        }
                    }
                    // getUri marks the output complete, so the close in finally keeps the file
                    // instead of deleting it.
                    postCompleted(output.getUri());
                    break;
                case HttpURLConnection.HTTP_NOT_FOUND:
                    // 404 maps to 1; every other status except 200 maps to 10.
                    postError(1);
                    break;
                default:
                    postError(10);
                    break;
            }
        } catch (InterruptedIOException t) {
            Logger.e("DownloadTask", "Download failed", t);
            // Timeouts and socket failures count as errors; any other InterruptedIOException is
            // treated as cancellation by interrupt. This catch must stay ahead of the IOException
            // catch because it is a subclass.
            if (t instanceof SocketTimeoutException ||
                t.getCause() instanceof SocketException) {
                postError(10);
            } else {
                postCanceled();
            }
        } catch (NoSpaceException e) {
            Logger.e("DownloadTask", "Download failed", e);
            // Raised by the free-space pre-check in ExternalStorageOutputStream; maps to 13, like
            // an ENOSPC write failure.
            postError(13);
        } catch (IOException e) {
            Logger.e("DownloadTask", "Download failed", e);
            postError(isDiskFull(e) ? 13 : 10);
        } catch (Throwable t) {
            Logger.e("DownloadTask", "Download failed", t);
            // Anything else, including runtime exceptions, maps to 8.
            postError(8);
        } finally {
            // Closing output deletes the file or MediaStore entry unless getUri was called.
            closeQuietly(input);
            closeQuietly(output);
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
