package download;

import android.net.Uri;

/**
 * The result of download. The status of download is expressed using {@link Status}. Depending
 * on status, additional information is provided. For example, {@link Status#PROGRESS}
 * means that download is ongoing, and additional information about progress is provided.
 */
public class DownloadResult {

    /**
     * Specific error cases.
     */
    private final int errorCode;

    /**
     * The URI of the downloaded file.
     */
    private final Uri uri;

    /**
     * The current (or latest) progress. The download progress is set when status is
     * {@link Status#COMPLETED} or {@link Status#PROGRESS}.
     */
    private final int progress;

    /**
     * The status of the download.
     */
    private final Status status;

    /**
     * Used for every status except COMPLETED, so uri stays null.
     */
    private DownloadResult(Status status, int progress, int errorCode) {
        this.status = status;
        this.progress = progress;
        this.errorCode = errorCode;
        this.uri = null;
    }

    /**
     * Downloading was canceled.
     */
    public static DownloadResult canceled() {
        // Progress and error code are both 0.
        return new DownloadResult(DownloadResult.Status.CANCELED, 0, 0);
    }

    /**
     * Downloading has completed.
     */
    public static DownloadResult completed(Uri uri) {
        // The Uri-typed argument selects the Uri constructor, so errorCode is 0 and progress is
        // fixed at 100.
        return new DownloadResult(DownloadResult.Status.COMPLETED, 100, uri);
    }

    /**
     * Downloading has failed.
     */
    public static DownloadResult error(int errorCode) {
        // Progress is 0 regardless of how far the download got.
        return new DownloadResult(DownloadResult.Status.ERROR, 0, errorCode);
    }

    /**
     * Downloading is progressing.
     */
    public static DownloadResult inProgress(int progress) {
        return new DownloadResult(DownloadResult.Status.PROGRESS, progress, 0);
    }

    /**
     * Returns error code if status of this download is {@link Status#ERROR}. Value is
     * meaningless for other status values.
     *
     * @see DownloadTask
     * @see DownloadListener
     */
    public int getErrorCode() {
        // 0 for every result whose status is not ERROR.
        return errorCode;
    }

    /**
     * Returns the URI of downloaded resource if status of this download is
     * {@link Status#COMPLETED}. Value is meaningless for other status values.
     *
     * @see DownloadListener
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * Returns progress (a value between 0 and 100, both inclusively) if status of this
     * download is {@link Status#PROGRESS}. Value is meaningless for other status values.
     *
     * @see #getStatus()
     * @see DownloadListener
     */
    public int getProgress() {
        return progress;
    }

    /**
     * Returns the status of download.
     */
    public Status getStatus() {
        return status;
    }

    /**
     * The static type of the third argument decides between this constructor and the int one. A
     * literal 0 therefore always reaches the errorCode version.
     */
    private DownloadResult(Status status, int progress, Uri uri) {
        this.status = status;
        this.progress = progress;
        this.errorCode = 0;
        this.uri = uri;
    }

    /**
     * Status of the download request.
     */
    public enum Status {
        /** Downloading is in progress. See {@link DownloadResult#getProgress()}. */
        PROGRESS,

        /** Downloading has completed. Use {@link DownloadResult#getUri()} to get path to downloaded file. */
        COMPLETED,

        /** Downloading has failed. See {@link DownloadResult#getErrorCode()}. */
        ERROR,

        /** Downloading was explicitly canceled. */
        CANCELED
    }
}
