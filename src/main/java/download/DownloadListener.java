package download;

import android.net.Uri;

/**
 * Listens for events from download manager ({@link DownloadManager}).
 */
public interface DownloadListener {

    /**
     * Called when download is completed.
     *
     * @param id ID of download.
     * @param uri A uri pointing to the downloaded file.
     */
    void onCompleted(int id, Uri uri);

    /**
     * Called when download is canceled.
     *
     * @param id ID of download.
     */
    void onCanceled(int id);

    /**
     * Called when download has failed for some reason.
     *
     * @param id ID of download.
     * @param errorCode Error code.
     */
    void onError(int id, int errorCode);

    /**
     * Called when download has progressed further.
     *
     * @param id ID of download.
     * @param progress A value between 0 and 100 (both inclusively).
     */
    void onProgress(int id, int progress);
}
