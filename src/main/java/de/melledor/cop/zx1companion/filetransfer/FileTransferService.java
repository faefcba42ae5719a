/*
 * Foreground service that downloads the items the camera reports for upload. Progress reports come
 * from NsdHelperService, which it reaches through a ServiceClient tied to its lifecycle. When
 * pending items are reported and nothing runs, a listing call starts. Its response replaces the
 * queue, and startNextTask and onTaskFinished then take the items one by one. When the queue
 * empties, the counts go out as a final broadcast and a result notification, and foreground stops.
 * onStreamStateChanged resets everything; it handles base URL changes, cancel requests, failed
 * task starts and destruction. Below API 29, storage permission gates the start and saved files go
 * through MediaScannerClient.
 */
package de.melledor.cop.zx1companion.filetransfer;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import de.melledor.cop.zx1companion.HomeScreenActivity;
import de.melledor.cop.zx1companion.NsdHelperService;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.common.ServiceClient;
import de.melledor.cop.zx1companion.download.MediaScannerClient;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import app.core.NotificationUtil;
import app.core.ServiceCallback;
import app.core.LocalBroadcastHelper;
import app.core.Logger;

import download.DownloadManager;

import upload.BlurErrorCheck;
import upload.CameraRestApi;
import upload.TransferProgress;

import app.location.ForegroundServiceBase;
import app.location.ServiceBinder;

/**
 * Lists the items over the camera REST API and runs one FileTransferTask at a time from that list.
 * pendingTasks, transferredUris, failedCount and currentTask are guarded by lock. Every state
 * change goes out as a sticky STATE_CHANGED broadcast.
 */
public class FileTransferService extends ForegroundServiceBase implements NsdHelperService.ServiceListener {
    /**
     * Checked only below API 29, in needsStoragePermission.
     */
    private static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private final IBinder binder = new FileTransferService.LocalBinder();
    private final CameraRestApi restApi = new CameraRestApi();
    private final Object lock = new Object();
    private final Queue pendingTasks = new LinkedList();
    private final List transferredUris = new ArrayList();
    private final Callback listCallback = new Callback() {
        @Override
        public void onFailure(Call call, Throwable throwable) {
            Logger.error("FileTransferService", "onFailure() when trying to list items: ", throwable);
            // A cancelled listing has been dropped or replaced, and leaves its successor alone.
            if (call.isCanceled()) {
                return;
            }
            // Clearing lastCounts and listCall makes onUploadProgress see an idle service, so the
            // next report with pending items starts a new listing.
            FileTransferService.this.lastCounts = null;
            FileTransferService.this.listCall = null;
        }

        @Override
        public void onResponse(Call call, Response response) {
            if (!response.isSuccessful()) {
                Logger.warn("FileTransferService", "HTTP error when trying to list items: " + response.code());
                // After an HTTP error, lastCounts is cleared and listCall is cleared further down,
                // which returns the service to the idle path of onUploadProgress.
                FileTransferService.this.lastCounts = null;
            } else {
                List items = (List)response.body();
                if (items == null) {
                    Logger.warn("FileTransferService", "Received null response body when trying to list items");
                    FileTransferService.this.lastCounts = null;
                } else {
                    synchronized(FileTransferService.this.lock) {
                        // A successful listing starts a fresh run: counters reset and the queue is
                        // replaced by the listed items.
                        FileTransferService.this.transferredUris.clear();
                        FileTransferService.this.failedCount = 0;
                        FileTransferService.this.pendingTasks.clear();
                        FileTransferService.this.pendingTasks.addAll(items);
                        // With an empty list, this ends the run at once and only stops foreground.
                        FileTransferService.this.startNextTask();
                    }
                }
            }

            // Cleared without the lock, after the response has been handled.
            FileTransferService.this.listCall = null;
        }
    };
    private final FileTransferTask.TaskListener taskListener = new FileTransferTask.TaskListener() {
        @Override
        public void onTransferDone(Uri location) {
            // Below API 29 the saved file is a file Uri; the scanner maps it to a content Uri.
            MediaScannerClient scanner = FileTransferService.this.mediaScanner;
            if (scanner != null) {
                scanner.scan(location);
            }
            // Scanning is queued before the count update, so the result Uri is already waiting for
            // the scanner when the finish is broadcast.
            FileTransferService.this.onTaskFinished(location);
        }

        @Override
        public void onTransferFailed() {
            FileTransferService.this.onTaskFinished(null);
        }
    };
    private final ServiceCallback serviceCallback;
    private LocalBroadcastHelper broadcaster;
    private DownloadManager downloadManager;
    private MediaScannerClient mediaScanner;
    private ServiceClient serviceClient;
    private Call listCall;
    /**
     * Counts reported while storage permission was missing; onStoragePermissionsGranted replays
     * them.
     */
    private TransferCounts deferredCounts;
    /**
     * Pending and total as reported when the current listing started; onUploadProgress compares
     * new reports against them to detect a changed upload set.
     */
    private TransferCounts lastCounts;
    private FileTransferTask currentTask;
    private int failedCount;
    /**
     * Non-null while this service has built its foreground notification; isForeground tests it and
     * prepareForeground resets it.
     */
    private NotificationCompat.Builder foregroundBuilder;

    /**
     * TRANSFER_ONGOING is true exactly when currentState returns progress, that is, when anything
     * is queued, running, transferred or failed.
     */
    private void broadcastState() {
        TransferProgress progress = this.currentState();
        Intent intent = new Intent("FileTransferService.action.STATE_CHANGED");
        boolean ongoing = progress != null;
        intent.putExtra(".extra.TRANSFER_ONGOING", ongoing);
        intent.putExtra(".extra.TRANSFER_PROGRESS", progress);
        broadcaster.sendSticky(intent);
    }
    /**
     * Same action as broadcastState, but it carries the final counts under TRANSFER_LAST_RESULT
     * instead of TRANSFER_PROGRESS.
     */
    private void broadcastFinished(TransferProgress progress) {
        Intent intent =  new Intent("FileTransferService.action.STATE_CHANGED");
        intent.putExtra(".extra.TRANSFER_ONGOING", false);
        intent.putExtra(".extra.TRANSFER_LAST_RESULT", progress);
        broadcaster.sendSticky(intent);
    }
    private void broadcastIdle() {
        Intent intent =  new Intent("FileTransferService.action.STATE_CHANGED");
        intent.putExtra(".extra.TRANSFER_ONGOING", false);
        broadcaster.sendSticky(intent);
    }
    /**
     * Lets the UI ask for storage permission; the counts wait in deferredCounts.
     */
    private void broadcastPermissionMissing() {
        Intent intent = new Intent("FileTransferService.action.STATE_CHANGED");
        intent.putExtra(".extra.TRANSFER_ONGOING", false);
        intent.putExtra(".extra.STORAGE_PERMISSION_MISSING", true);
        this.broadcaster.sendSticky(intent);
    }

    private void cancelListCall() {
        if (this.listCall != null) {
            Logger.debug("FileTransferService", "cancelListItemCall()");
            // Retrofit reports a cancelled call through onFailure; listCallback returns early
            // there, so the cancelled call does not clear a successor's listCall.
            this.listCall.cancel();
            this.listCall = null;
        }
    }

    private void flushMediaScan() {
        MediaScannerClient scanner = this.mediaScanner;
        if (scanner != null) {
            scanner.clearResults();
        }
    }

    /**
     * Tapping it opens the files this run transferred, from progress.uris.
     */
    private Notification buildResultNotification(TransferProgress progress) {
        return (new NotificationCompat.Builder(this, this.getChannelId()))
                .setSmallIcon(R.drawable.c_icon_notification_downloading)
                .setContentTitle(FileTransferStrings.getResultText(this, progress))
                .setContentIntent(HomeScreenActivity.createTransferredFilePendingIntent(this, progress.uris))
                .setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true).setAutoCancel(true).build();
    }

    private PendingIntent buildCancelIntent() {
        Intent intent = new Intent(this.getApplicationContext(), FileTransferService.class);
        intent.putExtra("FileTransferService.extra.CANCEL_TRANSFER", true);
        int flags;
        // FLAG_IMMUTABLE exists only from API 23, so older versions get FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // The cancel action reaches onStartCommand with CANCEL_TRANSFER set. Request code 0 with
        // FLAG_UPDATE_CURRENT reuses one PendingIntent.
        return PendingIntent.getService(this, 0, intent, flags);
    }
    /**
     * Built once per foreground session; updateProgressNotice later changes only its title.
     */
    private NotificationCompat.Builder buildForegroundBuilder() {
        return (new NotificationCompat.Builder(this, this.getChannelId()))
                .setSmallIcon(R.drawable.c_icon_notification_downloading)
                .setContentTitle(this.notificationText())
                .setContentIntent(HomeScreenActivity.createHomeScreenPendingIntent(this))
                .addAction(new NotificationCompat.Action(R.drawable.close, this.getString(R.string.cancel_btn), this.buildCancelIntent()))
                .setCategory(NotificationCompat.CATEGORY_SERVICE).setPriority(NotificationCompat.PRIORITY_LOW).setOngoing(true);
    }

    private TransferProgress currentState() {
        synchronized(this.lock) {
            // The running task counts as one. For example, 2 queued, 3 transferred, failedCount 1
            // and a running task give a total of 7. With everything at zero the result is null.
            int total = this.pendingTasks.size() + this.transferredUris.size() + this.failedCount + (this.currentTask != null ? 1 : 0);
            TransferProgress progress;
            if (total > 0) {
                int transferred = this.transferredUris.size();
                int failed = this.failedCount;
                Uri[] uris = (Uri[])this.transferredUris.toArray(new Uri[0]);
                progress = new TransferProgress(total, transferred, failed, uris);
            } else {
                progress = null;
            }

            return progress;
        }
    }

    private TransferProgress snapshotState() {
        synchronized(this.lock) {
            int transferred = this.transferredUris.size();
            int failed = this.failedCount;
            // Leaves out the queue and the running task. It is used only once the queue is empty
            // and no task runs, so the total is transferredUris plus failedCount.
            int total = transferred + failed;
            Uri[] uris = (Uri[])this.transferredUris.toArray(new Uri[0]);
            return new TransferProgress(total, transferred, failed, uris);
        }
    }

    /**
     * Returns null from API 29 on, where no scanner exists, and before the scan of that Uri has
     * completed.
     */
    public Uri getContentUri(Uri uri) {
        MediaScannerClient scanner = this.mediaScanner;
        Uri contentUri = null;
        if (scanner != null) {
            contentUri = scanner.getContentUri(uri);
        }

        return contentUri;
    }

    private Notification foregroundNotification() {
        if (this.foregroundBuilder == null) {
            this.foregroundBuilder = this.buildForegroundBuilder();
        }

        return this.foregroundBuilder.build();
    }

    private CharSequence notificationText() {
        TransferProgress progress = this.currentState();
        CharSequence text;
        if (progress != null) {
            text = FileTransferStrings.getProgressText(this, progress);
        } else {
            // Used when nothing is counted yet, for example before the first task starts.
            text = this.getString(R.string.file_transfer_progress_single);
        }

        return text;
    }

    private boolean hasPermissions(String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private boolean isForeground() {
        return this.foregroundBuilder != null;
    }

    /**
     * Replays the deferred report as if it had just arrived; does nothing when no report was
     * deferred.
     */
    public void onStoragePermissionsGranted() {
        Logger.debug("FileTransferService", "onStoragePermissionsGranted()");
        TransferCounts counts = this.deferredCounts;
        this.deferredCounts = null;
        if (counts != null) {
            this.onUploadProgress(TransferCounts.getPending(counts), TransferCounts.getTotal(counts));
        }

    }

    private void deleteUploadItems() {
        // Fire and forget: the result is only logged.
        Call deleteCall = this.restApi.deleteItems();
        if (deleteCall != null) {
            deleteCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, Throwable throwable) {
                    Logger.error("FileTransferService", "onFailure() when trying to delete upload items: ", throwable);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    Logger.debug("FileTransferService", response.isSuccessful() ? "Upload items deleted successfully" : "HTTP error when trying to delete upload items: " + response.code());
                }
            });
        } else {
            Logger.warn("FileTransferService", "deleteUploadItems() returned null");
        }

    }

    @Override
    public void onHttpBaseUrl(String baseUrl) {
        // Only when setBaseUrl returns true is the state reset, without deleting upload items.
        if (this.restApi.setBaseUrl(baseUrl)) {
            Logger.debug("FileTransferService", "Base URL changed: " + baseUrl);
            this.onStreamStateChanged(false);
        }

    }

    @Override
    public void onStreamStateChanged(boolean deleteUploadItems) {
        // Cancels the listing, optionally deletes the camera's upload items, clears all counters
        // and the queue, cancels downloads and stops the running task. Foreground is not stopped
        // here.
        Logger.debug("FileTransferService", "cancelAll(deleteUploadItems=" + deleteUploadItems + ")");
        this.cancelListCall();
        if (deleteUploadItems) {
            this.deleteUploadItems();
        }

        synchronized(this.lock) {
            this.transferredUris.clear();
            this.failedCount = 0;
            this.pendingTasks.clear();
            this.lastCounts = null;
            this.downloadManager.cancelAll();
            FileTransferTask task = this.currentTask;
            if (task != null) {
                task.stop();
                this.currentTask = null;
            }

            this.broadcastIdle();
        }
    }

    @Override
    public void onUploadProgress(int pending, int total) {
        Logger.debug("FileTransferService", "checkUploadItems(pending=" + pending + ", total=" + total + ")");
        synchronized(this.lock) {
            // Idle means no listing in flight, no task running and an empty queue.
            if (this.listCall == null && this.currentTask == null && this.pendingTasks.isEmpty()) {
                if (pending > 0) {

                    // Below API 29 without permission, nothing starts.
                    if (this.needsStoragePermission()) {
                        this.deferredCounts = new TransferCounts(pending, total);
                        this.broadcastPermissionMissing();
                        return;
                    } else if (this.startListCall()) {
                        // Earlier scanner results are cleared before a new run begins.
                        this.flushMediaScan();
                        this.lastCounts = new TransferCounts(pending, total);
                        return;
                    }
                    Logger.warn("FileTransferService", "Failed to initiate list items query");
                }
                return;
            } else {
                TransferCounts counts = this.lastCounts;
                if (counts != null) {
                    // A different total, or more pending items than at the start, means the upload
                    // set changed. With lastCounts (3, 5), a report of (4, 5) restarts the
                    // listing, while (2, 5) is ordinary progress and is ignored. With lastCounts
                    // null, busy reports are ignored.
                    if (total != TransferCounts.getTotal(counts) || pending > TransferCounts.getPending(this.lastCounts)) {
                        this.onStreamStateChanged(false);
                        // After the reset, a report with nothing pending leaves the service idle.
                        if (pending <= 0) {
                            return;
                        }

                        if (this.startListCall()) {
                            this.lastCounts = new TransferCounts(pending, total);
                        } else {
                            Logger.warn("FileTransferService", "Failed to initiate list items query");
                        }
                    }
                }
            }
        }

    }

    private boolean needsStoragePermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !this.hasPermissions(STORAGE_PERMISSIONS);
    }

    /**
     * Called through ServiceClient when NsdHelperService is connected and the lifecycle is
     * started, which registers this service for its reports.
     */
    private void onNsdService(Service service) {
        if (service instanceof NsdHelperService) {
            this.bindNsd((NsdHelperService)service);
        }

    }

    private boolean startListCall() {
        // A listing already in flight is dropped first, so only the newest listing fills the
        // queue.
        this.cancelListCall();
        Call call = this.restApi.fetchItems();
        if (call != null) {
            this.listCall = call;
            call.enqueue(this.listCallback);
            return true;
        } else {
            // Returns false when fetchItems returns null; callers then only log a warning.
            return false;
        }
    }
    private void startNextTask() {
        synchronized(this.lock) {
            // Does nothing while a task runs. The lock is reentrant, so callers already holding it
            // can call here.
            if (this.currentTask == null) {
                if (this.pendingTasks.isEmpty()) {
                    // The final result is broadcast only if this run had transferred or failed
                    // items. An empty listing just stops foreground.
                    if (!this.transferredUris.isEmpty() || this.failedCount > 0) {
                        // The queue is empty and no task runs, so snapshotState's total is
                        // complete.
                        TransferProgress progress = this.snapshotState();
                        this.broadcastFinished(progress);
                        if (this.isForeground()) {
                            this.postResultNotification(progress);
                        }
                    }

                    // Counters are cleared after the final broadcast, so a later currentState
                    // returns null until the next run.
                    this.stopForeground(true);
                    this.transferredUris.clear();
                    this.failedCount = 0;
                    this.lastCounts = null;
                } else {
                    // Queue entries come from the listing body and are cast to BlurErrorCheck.
                    BlurErrorCheck item = (BlurErrorCheck) this.pendingTasks.remove();
                    this.currentTask = new FileTransferTask(this, this.downloadManager, this.restApi, item);
                    if (this.currentTask.start(this.taskListener)) {
                        this.broadcastState();
                        this.updateProgressNotice();
                        // A new run hides the previous run's result notification.
                        this.cancelResultNotification();
                    } else {
                        Logger.warn("FileTransferService", "Failed to initiate transfer task");
                        // A task that fails to start resets everything, so the run ends without a
                        // result broadcast.
                        this.onStreamStateChanged(false);
                    }
                }
            }

        }
    }

    /**
     * Counts the finished task, a saved file into transferredUris or a failure into failedCount,
     * and starts the next queued item.
     */
    private void onTaskFinished(Uri location) {
        synchronized(this.lock) {
            if (location != null) {
                this.transferredUris.add(location);
            } else {
                this.failedCount++;
            }
            // Cleared before startNextTask, which returns at once while a task is set.
            this.currentTask = null;
            this.broadcastState();
            this.updateProgressNotice();
            this.startNextTask();
        }
    }

    private void bindNsd(NsdHelperService service) {
        service.setListener(this);
    }
    private void cancelResultNotification() {
        NotificationUtil.cancelNotification(this, 4);
    }

    private void postResultNotification(TransferProgress progress) {
        NotificationUtil.postNotification(this, 4, this.buildResultNotification(progress));
    }

    /**
     * Detaches this service from NsdHelperService; if that service is not connected now, nothing
     * is changed.
     */
    private void unbindNsd() {
        NsdHelperService service = (NsdHelperService)this.serviceClient.findService(NsdHelperService.class);
        if (service != null) {
            service.setListener(null);
        }
    }

    /**
     * Acts only while foreground. Id 3 matches getNotificationId, so this replaces the foreground
     * notification instead of adding one.
     */
    private void updateProgressNotice() {
        NotificationCompat.Builder builder = this.foregroundBuilder;
        if (builder != null) {
            builder.setContentTitle(this.notificationText());
            NotificationUtil.postNotification(this, 3, this.foregroundBuilder.build());
        }

    }

    @Override
    protected void prepareForeground() {
        // Forces foregroundNotification to build a new builder with the current text.
        this.foregroundBuilder = null;
    }

    @Override
    protected IBinder getBinder() {
        return this.binder;
    }

    @Override
    protected Notification createNotification() {
        return this.foregroundNotification();
    }

    @Override
    protected int getNotificationId() {
        return 3;
    }

    @Override
    protected Intent getServiceIntent() {
        return new Intent(this.getApplicationContext(), FileTransferService.class);
    }

    @Override
    protected String getTag() {
        return "FileTransferService";
    }

    @Override
    protected int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
    }

    @Override
    protected boolean shouldRunForeground() {
        // True while items are queued or a task runs.
        boolean running = false;
        synchronized(this.lock) {
            if (!this.pendingTasks.isEmpty() || this.currentTask != null) {
               running = true;
            }

            return running;
        }
    }

    public FileTransferService() {
        // Created in the constructor because the lambda captures this instance.
        this.serviceCallback = service -> {
            this.onNsdService(service);
        };
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("FileTransferService", "onCreate()");
        this.broadcaster = LocalBroadcastHelper.getInstance(this);
        this.downloadManager = new DownloadManager(this);
        // The scanner exists only below API 29 and follows this service's lifecycle.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            this.mediaScanner = new MediaScannerClient(this, this.getLifecycle());
        }

        // Binds NsdHelperService on lifecycle start; the instance arrives through serviceCallback.
        this.serviceClient = new ServiceClient(this, this.getLifecycle(), this.serviceCallback, NsdHelperService.class);
    }

    @Override
    public void onDestroy() {
        Logger.debug("FileTransferService", "onDestroy()");
        // Cancelling still uses downloadManager, so it must run before downloadManager.onDestroy.
        this.onStreamStateChanged(false);
        // Runs after the reset above, which still calls downloadManager.cancelAll.
        this.downloadManager.onDestroy();
        this.unbindNsd();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        boolean cancelRequested;
        if (intent != null) {
            cancelRequested = intent.getBooleanExtra("FileTransferService.extra.CANCEL_TRANSFER", false);
        } else {
            cancelRequested = false;
        }

        if (cancelRequested) {
            // The notification's cancel action also deletes the camera's upload items and drops
            // foreground.
            this.onStreamStateChanged(true);
            this.stopForeground(true);
        }

        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Returned by getBinder, so ServiceClient-style callers get this instance through getService.
     */
    public class LocalBinder extends ServiceBinder {
        @Override
        public FileTransferService getService() {
            return FileTransferService.this;
        }
    }

    /**
     * Pending and total as passed to onUploadProgress.
     */
    private static class TransferCounts {
        private final int pending;
        private final int total;

        private TransferCounts(int pending, int total) {
            this.pending = pending;
            this.total = total;
        }

        static int getPending(TransferCounts counts) {
            return counts.pending;
        }

        static int getTotal(TransferCounts counts) {
            return counts.total;
        }
    }
}
