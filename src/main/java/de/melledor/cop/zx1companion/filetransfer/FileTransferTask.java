/*
 * Runs one camera item transfer. It first sends an ONGOING status with 0 uploaded through the
 * camera REST client. On a successful response it downloads the item's URL with the
 * DownloadManager and forwards each intermediate percentage as another ONGOING update. On
 * completion it sends DONE with 100 and allDone set, then tells the TaskListener. A non-null
 * listener marks the task as running, so callbacks that arrive after stop are dropped. Outcomes
 * are posted to the main looper, where the listener is captured, stop runs, and then one of
 * onTransferDone or onTransferFailed is called.
 */
package de.melledor.cop.zx1companion.filetransfer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.net.MalformedURLException;
import java.net.URL;

import app.core.Logger;

import download.DownloadListener;
import download.DownloadManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import upload.BlurErrorCheck;
import upload.CameraRestApi;
import upload.UploadStatus;

public class FileTransferTask {

    private static final String TAG = "FileTransferTask";

    /**
     * Built on the context's main looper, so success and failure handling, and the listener calls,
     * run there.
     */
    private final Handler mainHandler;
    private final CameraRestApi client;
    private final DownloadManager downloadManager;
    private final BlurErrorCheck item;

    private TaskListener listener;
    private ProgressListener progressListener;

    /**
     * Zero means no download is running; start refuses a nonzero value, and stop cancels the
     * download and resets it to zero.
     */
    private int requestId;
    /**
     * Set by onCompleted and handed to onTransferDone only after the camera accepts the DONE
     * status.
     */
    private Uri location;
    /**
     * The single outstanding status request; each new request cancels it first, and the callbacks
     * clear it when they finish.
     */
    private Call call;

    public interface TaskListener {
        void onTransferDone(Uri location);

        void onTransferFailed();
    }

    /**
     * Answers the final DONE update; only a successful HTTP response counts as success, so a fully
     * downloaded file still ends as a failure if the camera rejects DONE.
     */
    private final Callback doneCallback = new Callback() {
        @Override
        public void onFailure(Call call, Throwable t) {
            if (!isIdle()) {
                Logger.e(TAG, "onFailure() when updating item status", t);
                requestFailure();
            }
            FileTransferTask.this.call = null;
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (!isIdle()) {
                if (response.isSuccessful()) {
                    requestSuccess();
                }
                else {
                    Logger.w(TAG, "HTTP error when updating item status: " + response.code());
                    requestFailure();
                }
            }
            FileTransferTask.this.call = null;
        }
    };

    /**
     * Answers the initial ONGOING update; a successful response starts the download, while an HTTP
     * error or a malformed item URL ends the task as failed.
     */
    private final Callback itemStatusCallback = new Callback() {
        @Override
        public void onFailure(Call call, Throwable t) {
            if (!isIdle()) {
                Logger.e(TAG, "onFailure() when updating item status", t);
                requestFailure();
            }
            FileTransferTask.this.call = null;
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (!isIdle()) {
                if (response.isSuccessful()) {
                    if (!startDownload()) {
                        requestFailure();
                    }
                }
                else {
                    Logger.w(TAG, "HTTP error when updating item status: " + response.code());
                    requestFailure();
                }
            }
            FileTransferTask.this.call = null;
        }
    };

    // Progress goes to the camera as ONGOING status. A newer status request cancels this one, so
    // failures here are only logged.
    private final Callback progressCallback = new Callback() {
        @Override
        public void onFailure(Call call, Throwable t) {
            Logger.w(TAG, "onFailure() when updating item progress", t);
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (!response.isSuccessful()) {
                Logger.w(TAG, "HTTP error when updating item progress: " + response.code());
            }
        }
    };

    /**
     * Registered in startDownload and removed in stop; events whose request id differs from
     * requestId are ignored.
     */
    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onProgress(int requestId, int progress) {
            if (isIdle()) {
                return;
            }
            // Only 1 to 99 are forwarded, because start already reported 0 and onCompleted reports
            // 100 together with DONE.
            if (FileTransferTask.this.requestId == requestId && progress > 0 && progress < 100) {
                progressListener.onProgress(progress);
            }
        }

        @Override
        public void onCompleted(int requestId, Uri location) {
            if (isIdle() || FileTransferTask.this.requestId != requestId) {
                return;
            }
            Logger.d(TAG, "onCompleted(location=" + location + ")");
            FileTransferTask.this.location = location;
            // requestUpdateItemStatus first cancels any pending progress call, so DONE replaces it
            // as the outstanding request.
            if (!requestUpdateItemStatus(UploadStatus.DONE, 100, true, doneCallback)) {
                requestFailure();
            }
        }

        // Nothing to do here: stop removes this listener before it cancels the download.
        @Override
        public void onCanceled(int requestId) {

        }

        @Override
        public void onError(int requestId, int errorCode) {
            if (isIdle() || FileTransferTask.this.requestId != requestId) {
                return;
            }
            Logger.d(TAG, "onError(errorCode=" + errorCode + ")");
            requestFailure();
        }
    };

    public FileTransferTask(Context context, DownloadManager downloadManager, CameraRestApi client, BlurErrorCheck item) {
        mainHandler = new Handler(context.getMainLooper());
        this.client = client;
        this.downloadManager = downloadManager;
        this.item = item;
        // Wraps each forwarded percentage as an ONGOING update with allDone false, answered by
        // progressCallback.
        progressListener = new ProgressListener() {
            @Override
            public void onProgress(int progress) {
                requestUpdateItemStatus(UploadStatus.ONGOING, progress, false, progressCallback);
            }
        };
    }

    /**
     * Starts the task by sending the initial item status update.
     * @return <code>true</code> if the task has started successfully, or <code>false</code> otherwise
     */
    public boolean start(TaskListener listener) {
        // Refuses to start while a listener, status call or download id is still present. After
        // stop clears all three, start may be called again.
        if (this.listener != null || call != null || requestId != 0) {
            Logger.e(TAG, "start() called in unexpected state");
            return false;
        }
        // If no call could be created, the listener stays null and the task remains idle.
        if (!requestUpdateItemStatus(UploadStatus.ONGOING, 0, false, itemStatusCallback)) {
            return false;
        }
        this.listener = listener;
        return true;
    }

    /**
     * Stops the task.
     * If a transfer operation is currently in progress, it is cancelled.
     * After calling this method, the listener is no longer notified.
     */
    public void stop() {
        // The listener is cleared first, so any callback that arrives during or after stop sees
        // the task as idle and does nothing.
        listener = null;
        downloadManager.removeListener(downloadListener);
        if (requestId != 0) {
            downloadManager.cancel(requestId);
            requestId = 0;
        }
        cancelUpdateItemCall();
    }

    private boolean isIdle() {
        return listener == null;
    }

    /**
     * Returns false only when the client returns no call; otherwise the request is enqueued and
     * its result is delivered to the given callback.
     */
    private boolean requestUpdateItemStatus(UploadStatus status, int amountUploaded, boolean allDone, Callback callback) {
        cancelUpdateItemCall();
        PartialUploadItem update = new PartialUploadItem.Builder()
                .setStatus(status)
                .setAmountUploaded(amountUploaded)
                .setAllDone(allDone)
                .build();
        call = client.updateItem(item.getId(), update);
        if (call == null) {
            return false;
        }
        call.enqueue(callback);
        return true;
    }

    private void requestSuccess() {
        // Posting defers handling to the main looper instead of running it on the callback's
        // thread.
        mainHandler.post(this::doSuccessHandling);
    }

    private void doSuccessHandling() {
        if (listener != null) {
            // The listener is copied before stop nulls it. Because stop clears it, a second posted
            // outcome finds no listener, so only one notification is ever sent.
            TaskListener taskListener = listener;
            stop();
            taskListener.onTransferDone(location);
        }
    }

    private void requestFailure() {
        mainHandler.post(this::doFailureHandling);
    }

    private void doFailureHandling() {
        // Same capture, stop and notify order as success handling, which keeps failure and success
        // mutually exclusive.
        if (listener != null) {
            TaskListener taskListener = listener;
            stop();
            taskListener.onTransferFailed();
        }
    }

    /**
     * Starts the download of the item's file, once the camera has taken the ONGOING status.
     */
    private boolean startDownload() {
        // Returns false only for a malformed URL. Otherwise it registers downloadListener and
        // stores the id the manager returns, which later events are matched against.
        URL url;
        try {
            url = new URL(item.getUrl());
        } catch (MalformedURLException e) {
            Logger.e(TAG, "Invalid item URL: " + item.getUrl(), e);
            return false;
        }
        downloadManager.addListener(downloadListener);
        requestId = downloadManager.startDownload(url, "ZX1", item.getFileName());
        return true;
    }

    private void cancelUpdateItemCall() {
        // The call is cancelled, then dropped, so stop and each new request leave no earlier
        // status request outstanding.
        if (call != null) {
            Logger.d(TAG, "cancelUpdateItemCall()");
            call.cancel();
            call = null;
        }
    }
}
