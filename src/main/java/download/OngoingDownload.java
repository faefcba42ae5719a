package download;

import java.net.URL;
import java.util.concurrent.Future;

/**
 * Represents an ongoing download. Holds handle that can be used to cancel download, and current
 * progress.
 */
class OngoingDownload {

    /**
     * Cancelling with interruption stops a running task; cancelling a queued task keeps it from
     * starting.
     */
    private final Future future;
    private final URL url;
    /**
     * Written by onProgress on the handler's thread. Stays 0 until the first report, including
     * while the download is queued.
     */
    private int progress;

    /**
     * Creates a handler for ongoing download.
     *
     * @param future Handle to ongoing download task.
     * @param url URL of the download.
     */
    public OngoingDownload(Future future, URL url) {
        this.future = future;
        this.url = url;
    }

    /**
     * Returns the handle to the ongoing download task.
     *
     * @return Handle.
     */
    Future getFuture() {
        return future;
    }

    /**
     * Returns the current value of the download progress (an value between 0 and 100,
     * both including).
     *
     * @return Progress or {@code 0} if download has not yet reported any progress.
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Returns the download URL.
     *
     * @return URL.
     */
    public URL getUrl() {
        return url;
    }

    /**
     * Sets progress value.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }
}
