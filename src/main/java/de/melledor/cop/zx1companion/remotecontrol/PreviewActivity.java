/*
 * Shows one media item from the camera full-screen, with a button bar to go back to shoot mode,
 * delete the item on the camera, or download it through a bound TcpClientService. One of four
 * layouts is chosen from the screen orientation, and a change of layout rebuilds the views and
 * animates the buttons' rotation. RemoteViewModel keeps the item, thumbnail, orientation and bar
 * visibility across recreation. While the activity is visible, onStart binds the service and
 * registers the download listener and local broadcast receiver, and onStop undoes all three. Once
 * the item is local, a sampled full image is decoded on a BackgroundExecutor and replaces the
 * thumbnail, and errors open a dialog whose result may end the activity.
 */
package de.melledor.cop.zx1companion.remotecontrol;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Pair;
import android.util.Size;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ui.DownloadFragment;
import ui.ImageUtils;
import camera.Orientation;
import camera.ViewAnimatorBuilder;

import app.core.BackgroundExecutor;
import app.core.ConnectionErrorCodes;
import app.core.DialogResult;
import app.core.DialogUtils;
import app.core.DisplayUtils;
import app.core.Logger;
import app.core.MediaInfo;
import core.NetworkUtils;
import app.core.NotificationUtil;
import app.core.ResultDialogFragment;

import app.location.BluetoothLocationActivity;

import app.pairing.ErrorDialogs;
import app.pairing.ImmersiveModeHelper;
import app.pairing.NsdPairingObserver;

import download.DownloadListener;
import download.DownloadResult;
import download.ResultCache;

import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.messaging.TcpClientService;
import de.melledor.cop.zx1companion.settings.HelpActivity;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Objects;

/**
 * Swipes on the swipe area show or hide the button bar, and the pairing observer reports a lost
 * camera pairing through onUnpaired.
 */
public class PreviewActivity extends BluetoothLocationActivity implements SwipeTouchListener.SwipeListener, NsdPairingObserver.Listener {

    /**
     * Legacy storage permissions; onDownloadClicked requests them only below Android Q.
     */
    private static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Display rotation in degrees from before an orientation change; onContentViewUpdated consumes
     * and clears it, and null means the buttons are not rotated.
     */
    private Integer pendingRotation;
    private Handler mainHandler;
    private BackgroundExecutor imageLoader;
    private TouchImageView previewImage;
    private View buttonsLayout;
    private ImageButton shootModeButton;
    private ImageButton deleteButton;
    private ImageButton downloadButton;

    private TcpClientService tcpService;

    private RemoteViewModel viewModel;
    private String notificationChannelId;
    /**
     * Download tracked by this screen, with 0 meaning none. It is set by startDownload or adopted
     * from the service on connect, and reset on error, success or cancel.
     */
    private int downloadId = 0;
    /**
     * Set from bindService's return value, so it can be true while tcpService is still null before
     * onServiceConnected runs.
     */
    private boolean serviceBound = false;
    /**
     * This flag and the next one make register and unregister safe to call repeatedly across
     * onStart and onStop.
     */
    private boolean receiverRegistered;
    private boolean tcpListenerRegistered;

    /**
     * Starts at 0, which no layout resource id equals, so the first updateLayoutForOrientation
     * always sets a content view.
     */
    private int layoutResId;

    /**
     * Stays null until a CAMERA_SET_TO_FOREGROUND broadcast arrives; only a non-null value is
     * copied into the result intent.
     */
    private Boolean cameraInForeground;

    private ResultCache resultCache;

    // BackgroundExecutor holds its callback weakly, so the activity keeps this one
    private final BackgroundExecutor.ResultCallback bitmapLoadedCallback = result -> onBitmapLoaded((Bitmap) result);

    // track async bitmap load so it can be cancelled
    private BackgroundExecutor.TaskHandle imageLoadTask;

    /**
     * Runs when a configuration change reaches the live activity, and swaps the layout itself when
     * the orientation differs.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.d("PreviewActivity", "onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        // Capture the old orientation and rotation before updateOrientation and setRotationDegrees
        // overwrite them.
        Orientation oldOrientation = viewModel.getRequiredOrientation();
        int oldRotation = viewModel.getRotationDegrees();
        // Combines the configuration's orientation with the display rotation, so a change between
        // normal and reverse orientation is also detected.
        Orientation newOrientation = Orientation.fromOrientation(newConfig.orientation, DisplayUtils.getRotation(this));
        // Only when updateOrientation returns true is the layout swapped and a button rotation
        // queued.
        if (viewModel.updateOrientation(newOrientation)) {
            Logger.d("PreviewActivity", "Orientation changed: " + oldOrientation + " -> " + newOrientation);
            // The new rotation is stored and the old one queued, so the new layout's buttons start
            // at the old angle. For example, 0 to 90 makes onContentViewUpdated rotate them from
            // -90 back to 0.
            viewModel.setRotationDegrees(DisplayUtils.getRotationDegrees(this));
            this.pendingRotation = oldRotation;
            updateLayoutForOrientation();
        }
    }

    @Override
    public void onSwipe(View view, SwipeTouchListener.Direction direction) {
        Orientation orientation = viewModel.getRequiredOrientation();
        // Slide distance in pixels equals the bar height, so the bar starts or ends exactly off
        // its edge.
        float distance = getResources().getDimension(R.dimen.live_btn_bar_height);

        if (orientation == Orientation.LANDSCAPE && direction == SwipeTouchListener.Direction.RIGHT_TO_LEFT && isGone(buttonsLayout)) {
            animateButtonsIn("translationX", distance, 0);
        } else if (orientation == Orientation.PORTRAIT && direction == SwipeTouchListener.Direction.BOTTOM_TO_TOP && isGone(buttonsLayout)) {
            animateButtonsIn("translationY", distance, 0);
        } else if (orientation == Orientation.REVERSE_LANDSCAPE && direction == SwipeTouchListener.Direction.LEFT_TO_RIGHT && isGone(buttonsLayout)) {
            animateButtonsIn("translationX", -distance, 0);
        } else if (orientation == Orientation.REVERSE_PORTRAIT && direction == SwipeTouchListener.Direction.TOP_TO_BOTTOM && isGone(buttonsLayout)) {
            animateButtonsIn("translationY", -distance, 0);
        } else if (orientation == Orientation.LANDSCAPE && direction == SwipeTouchListener.Direction.LEFT_TO_RIGHT && isVisible(buttonsLayout)) {
            animateButtonsOut("translationX", 0, distance);
        } else if (orientation == Orientation.PORTRAIT && direction == SwipeTouchListener.Direction.TOP_TO_BOTTOM && isVisible(buttonsLayout)) {
            animateButtonsOut("translationY", 0, distance);
        } else if (orientation == Orientation.REVERSE_LANDSCAPE && direction == SwipeTouchListener.Direction.RIGHT_TO_LEFT && isVisible(buttonsLayout)) {
            animateButtonsOut("translationX", 0, -distance);
        } else if (orientation == Orientation.REVERSE_PORTRAIT && direction == SwipeTouchListener.Direction.BOTTOM_TO_TOP && isVisible(buttonsLayout)) {
            animateButtonsOut("translationY", 0, -distance);
        }
    }

    @Override
    public void onUnpaired() {
        // Skipped while finishing, so a closing activity doesn't open a connection-lost dialog.
        if (!isFinishing()) {
            Logger.d("PreviewActivity", "NSD pairing lost -> show dialog");
            onError("CONNECTION_LOST");
        }
    }

    /**
     * Handles the error dialog. The neutral button opens help and finishes. Any other button
     * finishes with an error result only for connection errors; other errors leave this screen
     * open.
     */
    private final FragmentResultListener errorResultListener = new FragmentResultListener() {
        // get additional result data (containing ErrorCase)
        private String getErrorCase(Bundle result) {
            Parcelable resultData = ResultDialogFragment.getAdditionalResultData(result);
            if (resultData instanceof Bundle) {
                Bundle data = (Bundle) resultData;
                // The error case travels in the dialog's extra result bundle; any other payload
                // yields null, which isConnectionError then judges.
                return data.getString("ErrorCase");
            }
            return null;
        }

        @Override
        public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
            Logger.d(getLogTag(), "onFragmentResult(" + requestKey + ", " + result + ")");
            if (Objects.equals("PreviewActivity.error_request_key", requestKey)) {
                DialogResult resultCode = ResultDialogFragment.getResultCode(result);
                if (DialogResult.NEUTRAL.equals(resultCode)) {
                    startActivity(new Intent(PreviewActivity.this, HelpActivity.class));
                } else {
                    String errorCase = getErrorCase(result);
                    if (!ConnectionErrorCodes.isConnectionError(errorCase)) {
                        // Returning here skips the finish below, so the user stays on the preview
                        // after a non-connection error.
                        return;
                    }
                    // Only sets RESULT_FIRST_USER with the error case; the finish below closes the
                    // activity.
                    setResultAndFinish(errorCase);
                }
                finish();
            }
        }
    };

    /**
     * Receives events for the service's downloads. Progress updates the dialog with vibration
     * feedback, completion goes to fileDownloadSuccess, errors become an error dialog via their
     * cause message, and cancellation is only logged.
     */
    private final DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onProgress(int id, int progress) {
            updateDownloadProgress(progress, true);
        }

        @Override
        public void onCompleted(int id, Uri location) {
            Logger.d("PreviewActivity", "onCompleted(id=" + id + ", location=" + location + ")");
            fileDownloadSuccess(location);
        }

        @Override
        public void onError(int id, int errorCode) {
            Logger.d("PreviewActivity", "onError(id=" + id + ", errorCode=" + errorCode + ")");

            PreviewActivity.this.onError(DialogUtils.getCauseMessage(errorCode));
        }

        @Override
        public void onCanceled(int id) {
            Logger.d("PreviewActivity", "onCanceled(id=" + id + ")");
        }
    };
    /**
     * Connects the activity to TcpClientService and brings the download dialog in line with the
     * service's actual download state.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            TcpClientService.LocalBinder binder = (TcpClientService.LocalBinder) service;
            tcpService = binder.getService();
            serviceBound = true;
            Logger.d("PreviewActivity", "bound TcpClientService");
            // attach listener after TcpClientService is bound
            registerTcpListener();

            // A tracked id is checked against the service. Missing or canceled downloads clear it;
            // error, completion and progress each take their own path and return before the dialog
            // dismissal at the end.
            if (downloadId != 0) {
                DownloadResult download = tcpService.getDownloads().getStatus(downloadId);
                if (download == null || download.getStatus() == DownloadResult.Status.CANCELED) {
                    updateButtonStates();
                    downloadId = 0;
                } else {
                    switch (download.getStatus()) {
                        case ERROR:
                            onError(DialogUtils.getCauseMessage(download.getErrorCode()));
                            return;
                        case COMPLETED:
                            fileDownloadSuccess(Objects.requireNonNull(download.getUri()));
                            return;
                        case PROGRESS:
                            updateDownloadProgress(download.getProgress(), false);
                            return;
                        default:
                            return;
                    }
                }
            } else {
                // With no tracked id, for example after the activity was recreated and the field
                // reset to 0, a download still in progress in the service is adopted and its
                // dialog shown.
                Integer id = tcpService.getDownloads().findProgressId();
                if (id != null) {
                    downloadId = id;
                    int progress = tcpService.getDownloads().getProgress(downloadId);
                    showDownloadFragment(progress);
                    return;
                }
            }
            // Reached when nothing is in progress or the tracked download vanished or was
            // canceled, so a leftover download dialog is closed.
            DialogUtils.dismissDialogFragment(PreviewActivity.this, "download");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Unregistering needs tcpService, so it runs before the field is cleared.
            unregisterTcpListener();
            tcpService = null;
            serviceBound = false;
        }
    };
    /**
     * Local broadcasts carry the camera-app foreground state, the camera's answer to a delete
     * request, and connectivity changes.
     */
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case "CAMERA_SET_TO_FOREGROUND": {
                        cameraInForeground = intent.getBooleanExtra("EXTRA_CAMERA_APP_IN_FOREGROUND", false);
                        break;
                    }
                    case "DELETE_RESPONSE": {
                        Logger.d("PreviewActivity", "DELETE_RESPONSE");
                        // A missing cause code defaults to -1 and is handled as a failure; only 0
                        // counts as success.
                        int causeCode = intent.getIntExtra("CAUSE_CODE", -1);
                        if (causeCode == 0) { // OK
                            Logger.d("PreviewActivity", "DELETE_RESPONSE OK");
                            viewModel.getDevice().setDeleted(true);
                            updateButtonStates();
                        } else { // Error
                            Logger.d("PreviewActivity", "DELETE_RESPONSE fail reason: " + causeCode);
                            // Still on the camera, so it can be deleted or downloaded again
                            viewModel.getDevice().setDeleted(false);
                            showErrorDialog(DialogUtils.getCauseMessage(causeCode));
                        }
                        break;
                    }
                    case ConnectivityManager.CONNECTIVITY_ACTION:
                        // Only a lost network is acted on; regaining it does nothing here.
                        if (!NetworkUtils.isNetworkAvailable(context)) {
                            Logger.d("PreviewActivity", "Network lost");
                            onError("WIFI_LOST");
                        }
                        break;
                }
            }
        }
    };

    /**
     * The final deleteResultListener field has no initializer, so it must be assigned here. The
     * lambda forwards to onDeleteConfirmResult.
     */
    public PreviewActivity() {
        deleteResultListener = (requestKey, result) -> onDeleteConfirmResult(requestKey, result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d("PreviewActivity", "onCreate()");
        super.onCreate(savedInstanceState);
        new ImmersiveModeHelper(this).toggleImmersiveMode();
        setRotationAnimation(WindowManager.LayoutParams.ROTATION_ANIMATION_CROSSFADE);
        // Back is handled like the shoot-mode button, returning RESULT_OK with the media item.
        getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        mainHandler = new Handler(getMainLooper());

        // get data from intent
        viewModel = new ViewModelProvider(this).get(RemoteViewModel.class);
        imageLoader = new BackgroundExecutor();
        // The intent is read only on first creation. After recreation the ViewModel's copy wins,
        // keeping any deleted flag or local URI set since.
        if (!viewModel.hasDevice()) {
            Bundle extras = getIntent().getExtras();
            // A launch without a MEDIA_INFO extra throws here instead of failing later.
            Objects.requireNonNull(extras);
            MediaInfo device = extras.getParcelable("MEDIA_INFO");
            Objects.requireNonNull(device);
            viewModel.setDevice(device);
        }
        // The ViewModel outlives recreation. If its stored orientation differs from the real one,
        // the activity was rebuilt after a rotation, so the stored rotation becomes the start of
        // the button animation.
        Orientation actualOrientation = Orientation.fromConfiguration(getResources().getConfiguration().orientation);
        Orientation oldOrientation = viewModel.getOrientation();
        if (oldOrientation != null && oldOrientation != actualOrientation) {
            pendingRotation = viewModel.getRotationDegrees();
        }
        // Update the orientation only after the comparison above. Doing it first would hide the
        // change.
        viewModel.updateOrientation(actualOrientation);
        updateLayoutForOrientation();

        // listen for lifecycle changes of dialog fragments
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
        // listen for confirmation error and delete dialogs fragment results
        getSupportFragmentManager().setFragmentResultListener("PreviewActivity.error_request_key", this, errorResultListener);
        getSupportFragmentManager().setFragmentResultListener("PreviewActivity.confirm_delete_request_key", this, deleteResultListener);
        resultCache = ResultCache.getInstance();
        // The ViewModel's connection state is watched for the activity's lifetime; a lost pairing
        // comes back through onUnpaired.
        viewModel.connectionState.observe(this, new NsdPairingObserver(this));
    }

    @Override
    protected void onResume() {
        Logger.d("PreviewActivity", "onResume()");
        super.onResume();
        // showDownloadFragment skips calls while fragment state is saved, so a running download's
        // dialog is shown again here. This needs the service already bound; on a fresh start
        // onServiceConnected does it instead.
        if (downloadId != 0 && !DialogUtils.isDialogShowing(this, "download") && tcpService != null) {
            DownloadResult download = tcpService.getDownloads().getStatus(downloadId);
            if (download != null && DownloadResult.Status.PROGRESS.equals(download.getStatus())) {
                showDownloadFragment(download.getProgress());
            }
        }
    }

    @Override
    protected String getPermissionRationale(String permission) {
        // The same permanently-denied message is used for every permission.
        return getString(R.string.storage_permission_denied_permanently);
    }

    @Override
    public void onDestroy() {
        Logger.d("PreviewActivity", "onDestroy()");
        resultCache = null;
        // cancel in-flight load if any
        cancelImageLoad();
        imageLoader.shutdown();
        getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
        super.onDestroy();

    }

    @Override
    public void onStart() {
        Logger.d("PreviewActivity", "onStart()");
        super.onStart();
        // Receiver, service binding and listener exist only between onStart and onStop.
        registerConnectivityReceiver();
        bindTcpService();

        // load preview only when entering visible state
        MediaInfo device = viewModel.getDevice();
        // Reloads the full image on each return to visibility; loadImageIfNeeded returns early if
        // a load is still running.
        if (device.getLocalUri() != null && device.getType() == MediaInfo.MediaType.IMAGE) {
            loadImageIfNeeded(false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog closes, hides the system bars again.
        if (hasFocus) DialogUtils.hideSystemUi(this);
    }

    @Override
    public void onStop() {
        Logger.d("PreviewActivity", "onStop()");
        // cancel in-flight load when the screen leaves; onStart loads it again
        cancelImageLoad();
        // unbindService doesn't call onServiceDisconnected, so tcpService is still set and the
        // listener can be removed before unbinding.
        unregisterTcpListener();
        unbindTcpService();
        unregisterConnectivityReceiver();
        super.onStop();
    }

    /**
     * Greys out and disables delete when the item is deleted or any dialog is showing. Download
     * shows a check and is disabled once the item is local or deleted, and is otherwise disabled
     * while a dialog shows. The preview drops to 0.7 alpha under the download dialog.
     */
    public void updateButtonStates() {
        MediaInfo mediaInfo = viewModel.getDevice();
        if (mediaInfo.isDeleted() || DialogUtils.isAnyDialogShowing(this)) {
            deleteButton.setClickable(false);
            deleteButton.setColorFilter(getResources().getColor(R.color.color_light_gray));
            deleteButton.invalidate();
        } else {
            deleteButton.setClickable(true);
            deleteButton.clearColorFilter();
        }

        if (mediaInfo.getLocalUri() != null || mediaInfo.isDeleted()) {
            downloadButton.setImageResource(R.drawable.remotecontrol_icon_check);
            downloadButton.setClickable(false);
        } else {
            if (DialogUtils.isAnyDialogShowing(this)) {
                downloadButton.setClickable(false);
                downloadButton.setColorFilter(getResources().getColor(R.color.color_light_gray));
                downloadButton.invalidate();
            } else {
                downloadButton.setClickable(true);
                downloadButton.clearColorFilter();
            }
        }

        previewImage.setAlpha(DialogUtils.isDialogShowing(this, "download") ? 0.7f : 1);
    }

    /**
     * View visibility and the ViewModel flag change together, so setupViews can restore a hidden
     * bar after a layout swap.
     */
    private void setButtonsVisible(boolean visible) {
        buttonsLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        viewModel.updateVisible(visible);
    }

    private void returnToCaller() {
        // A null error case makes the result RESULT_OK carrying the media item; callers finish the
        // activity themselves.
        setResultAndFinish(null);
    }

    /**
     * setContentView replaces every view, so setupViews finds them again. Work that needs measured
     * sizes waits for the first global layout, and that listener removes itself to run only once.
     */
    private void updateLayoutForOrientation() {
        int newLayoutId = getLayoutForOrientation(viewModel.getRequiredOrientation());
        if (newLayoutId != layoutResId) {
            layoutResId = newLayoutId;
            setContentView(newLayoutId);
            // do work after GlobalLayout to ensure view size are attached
            final View mainFrame = findViewById(R.id.mainFrame);
            mainFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    mainFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onContentViewUpdated();
                }
            });
            setupViews();
        }
    }

    /**
     * Gives the shortest signed turn, in the range -180 to 179. From 0 to 270: 270+180=450,
     * floorMod gives 90, minus 180 is -90. From 0 to 180 the result is -180.
     */
    private static int computeRotationDelta(int fromDegrees, int toDegrees) {
        return floorMod(toDegrees - fromDegrees + 180, 360) - 180;
    }

    /**
     * Runs once after the new layout is measured. The buttons start turned by -delta and animate
     * to 0 over 500 ms, so they appear to turn with the screen.
     */
    private void onContentViewUpdated() {
        Logger.d("PreviewActivity", "onContentViewUpdated()");
        Integer fromDegrees = this.pendingRotation;
        // Cleared before use, so each orientation change animates at most once.
        this.pendingRotation = null;
        if (fromDegrees != null) {
            int toDegrees = DisplayUtils.getRotationDegrees(this);
            int delta = computeRotationDelta(fromDegrees, toDegrees);
            if (delta != 0)
                new ViewAnimatorBuilder().property("rotation", -delta, 0, shootModeButton, deleteButton, downloadButton).duration(500).build().start();
        }
    }

    private static int getLayoutForOrientation(Orientation orientation) {
        switch (orientation) {
            case LANDSCAPE:
                return R.layout.activity_preview_land;
            case PORTRAIT:
                return R.layout.activity_preview_port;
            case REVERSE_LANDSCAPE:
                return R.layout.activity_preview_reverse_land;
            case REVERSE_PORTRAIT:
                return R.layout.activity_preview_reverse_port;
            default:
                // Throws for any orientation outside the four handled ones, including null.
                throw new IllegalStateException("Unknown orientation: " + orientation);
        }
    }

    /**
     * Cached after the first call. It stays an empty string below Android O or when no channel
     * could be created, and NotificationCompat ignores the channel id on those older versions.
     */
    private String getNotificationChannelId() {
        if (notificationChannelId == null) {
            String channelId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel channel = NotificationUtil.createDefaultChannel(this);
                if (channel != null) {
                    channelId = channel.getId();
                }
            }
            notificationChannelId = channelId;
        }
        return notificationChannelId;
    }

    private void setupViews() {
        buttonsLayout = findViewById(R.id.buttonsLayout);
        buttonsLayout.setTransitionName("activity_buttonslayout_transition");

        setupPreviewImage();
        setupButtons();
        setupSwipeArea();

        // A hidden bar is set gone and moved by the same offset animateButtonsOut leaves it at, so
        // the next slide-in starts from off screen.
        if (!viewModel.isVisible()) {
            buttonsLayout.setVisibility(View.GONE);
            Pair<String, Float> transition = getSlideTransition();
            setProperty(transition.first, transition.second, buttonsLayout);
        }
    }

    public void setupSwipeArea() {
        View swipeArea = findViewById(R.id.swipeArea);
        // Layouts without a swipe area get no swipe handling, so the bar can't be toggled there.
        if (swipeArea != null) {
            new SwipeTouchListener(swipeArea, this);
        }
    }

    private void setupPreviewImage() {
        previewImage = findViewById(R.id.previewImage);
        previewImage.setTransitionName("activity_image_transition");

        // The thumbnail file is decoded once per ViewModel; later layout swaps reuse the stored
        // bitmap.
        if (!viewModel.hasThumbnail()) {
            MediaInfo preview = viewModel.getDevice();
            // decodeFile returns null when the file is missing or can't be decoded, hence the null
            // check before showing it below.
            Bitmap thumbnail = BitmapFactory.decodeFile(preview.getThumbnailLocation().getPath());
            viewModel.setThumbnail(thumbnail, false);

            if (preview.getLocalUri() != null && preview.getType() == MediaInfo.MediaType.IMAGE) {
                // An item that is already local also starts its full-resolution load here.
                loadImageIfNeeded(false);
            }
        }

        if (viewModel.hasThumbnail() && viewModel.getThumbnail() != null) {
            previewImage.setImageBitmap(viewModel.getThumbnail());
        }

        // Follows the ViewModel's flag; onBitmapLoaded enables the view outright once the full
        // image arrives.
        previewImage.setEnabled(viewModel.isSquareThumbnail());
    }

    private void setupButtons() {
        shootModeButton = findViewById(R.id.shootMode);
        shootModeButton.setOnClickListener(this::onShootModeClicked);

        deleteButton = findViewById(R.id.delete);
        deleteButton.setOnClickListener(this::onDeleteClicked);

        downloadButton = findViewById(R.id.download);
        downloadButton.setOnClickListener(this::onDownloadClicked);

        updateButtonStates();
    }

    private boolean isImageLoading() {
        // A finished or cancelled task counts as not loading, so a new load may start.
        return imageLoadTask != null && imageLoadTask.isRunning();
    }

    private void cancelImageLoad() {
        if (imageLoadTask != null) {
            imageLoadTask.cancel();
            imageLoadTask = null;
        }
    }

    /**
     * Returns true when a load is running or was started, and false when there is no local image
     * to load. With force, a running load is cancelled and restarted, which fileDownloadSuccess
     * uses after the URI changes.
     */
    private boolean loadImageIfNeeded(boolean force) {
        if (isImageLoading()) {
            if (!force) return true;
            cancelImageLoad();
        }
        MediaInfo info = viewModel.getDevice();
        Uri uri = info.getLocalUri();
        if (uri == null || info.getType() != MediaInfo.MediaType.IMAGE) {
            return false;
        }
        // Decoding runs on the executor, and the result goes to the field-held callback.
        imageLoadTask = imageLoader.submit(() -> decodeSampledBitmap(uri), bitmapLoadedCallback);
        return true;
    }

    private void bindTcpService() {
        if (!serviceBound) {
            Intent intent = new Intent(this, TcpClientService.class);
            // A failed bind leaves serviceBound false, so the next onStart tries again.
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    private void unbindTcpService() {
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
    }

    private void registerTcpListener() {
        // Needs a connected service, which is why onServiceConnected calls this; the flag prevents
        // adding the listener twice.
        if (!tcpListenerRegistered && tcpService != null) {
            tcpService.getDownloads().addListener(downloadListener);
            tcpListenerRegistered = true;
        }
    }

    private void unregisterTcpListener() {
        if (tcpListenerRegistered && tcpService != null) {
            tcpService.getDownloads().removeListener(downloadListener);
            tcpListenerRegistered = false;
        }
    }

    private void registerConnectivityReceiver() {
        if (!receiverRegistered) {
            // The filter covers the delete response and camera-foreground actions as well as
            // connectivity.
            IntentFilter filter = new IntentFilter();
            filter.addAction("DELETE_RESPONSE");
            filter.addAction("CAMERA_SET_TO_FOREGROUND");
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, filter);
            receiverRegistered = true;
        }
    }

    private void unregisterConnectivityReceiver() {
        if (receiverRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
            receiverRegistered = false;
        }
    }

    private void onShootModeClicked(View v) {
        Logger.d("PreviewActivity", "clicked shootMode");
        returnToCaller();
        // finishAfterTransition lets the shared-element transitions named in setupViews and
        // setupPreviewImage run back to the caller.
        finishAfterTransition();
    }

    private void onDeleteClicked(View v) {
        Logger.d("PreviewActivity", "clicked delete");
        // The confirmation result comes back through deleteResultListener under this request key,
        // and the "delete" tag lets showErrorDialog dismiss it.
        new ResultDialogFragment.ResultDialogBuilder().
                setRequestKey("PreviewActivity.confirm_delete_request_key").
                setTitle(getString(R.string.deleteTitle)).
                setMessage(getString(R.string.deleteFile)).
                setNegativeButton(getString(R.string.cancel_btn)).
                setPositiveButton(getString(R.string.error_ok)).build().show(getSupportFragmentManager(), "delete");
    }

    private void onDownloadClicked(View v) {
        Logger.d("PreviewActivity", "clicked download");

        // Below Android Q the legacy storage permissions are required. When missing, they are
        // requested and the download resumes from onPermissionsGranted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !hasPermissions(STORAGE_PERMISSIONS)) {
            requestPermissionsWithRationale(getString(R.string.storage_permission_request_rationale), STORAGE_PERMISSIONS);
            return;
        }

        startDownload();
    }

    @Override
    public void onPermissionsGranted(int requestCode, List permissions) {
        super.onPermissionsGranted(requestCode, permissions);
        // The grant callback may cover only some permissions, so all are checked again before
        // downloading.
        if (hasPermissions(STORAGE_PERMISSIONS)) {
            startDownload();
        }
    }

    private void showDownloadFragment(int progress) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Showing a dialog after fragment state is saved would throw an IllegalStateException, so
        // the call is dropped and onResume retries.
        if (fragmentManager.isStateSaved()) {
            // FM's state is already saved e.g. during background
            Logger.d("PreviewActivity", "FragmentManager's state saved, ignore showDownloadFragment()");
            return;
        }
        if (DialogUtils.isDialogShowing(this, "download")) {
            // the download dialog is already showing
            Logger.d("PreviewActivity", "Download fragment already showing, ignore showDownloadFragment()");
            return;
        }
        boolean isImage = viewModel.getDevice().getType() == MediaInfo.MediaType.IMAGE;
        DownloadFragment fragment = DownloadFragment.newInstance(isImage, progress);
        fragment.show(fragmentManager, "download");
    }

    private void startDownload() {
        // Without a connected service nothing happens apart from a warning log, and no dialog is
        // shown.
        if (tcpService == null) {
            Logger.w("PreviewActivity", "Not bound to TcpClientService");
            return;
        }
        MediaInfo mediaInfo = viewModel.getDevice();
        URL url = parseUrl(mediaInfo.getUrl());
        // A malformed URL is only logged by parseUrl; the user sees no dialog.
        if (url == null) {
            return;
        }
        // The saved file name is the last segment of the item's camera path.
        String fileName = new File(mediaInfo.getPath()).getName();
        downloadId = tcpService.downloadFile(url, "ZX1", fileName, createDownloadNotification());
        showDownloadFragment(0);
    }

    /**
     * Builds an ongoing, low-priority notification starting at 0 of 100, titled for video or
     * image; tapping it opens this activity.
     */
    private NotificationCompat.Builder createDownloadNotification() {
        int resId = viewModel.getDevice().getType() == MediaInfo.MediaType.VIDEO ? R.string.download_title_video : R.string.download_title;
        return new NotificationCompat.Builder(this, getNotificationChannelId()).setSmallIcon(R.drawable.c_icon_notification_downloading).setContentTitle(getString(resId)).setPriority(NotificationCompat.PRIORITY_LOW).setGroup("progress").setOngoing(true).setContentIntent(createNotificationIntent()).setProgress(100, 0, false);
    }

    private PendingIntent createNotificationIntent() {
        Intent notificationIntent = new Intent(this, PreviewActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.putExtra("MEDIA_INFO", viewModel.getDevice());
        // FLAG_IMMUTABLE exists only from API 23. With request code 0 and FLAG_UPDATE_CURRENT,
        // each new notification intent updates the extras of the same PendingIntent.
        return PendingIntent.getActivity(this, 0, notificationIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void animateButtonsIn(String propertyName, float from, float to) {
        // The bar becomes visible when the slide-in starts, so it is seen moving in.
        new ViewAnimatorBuilder().property(propertyName, from, to, buttonsLayout).withStartAction(() -> showButtons()).build().start();
    }

    private void animateButtonsOut(String propertyName, float from, float to) {
        // The bar is hidden only when the slide-out ends, so it stays visible while moving out.
        new ViewAnimatorBuilder().property(propertyName, from, to, buttonsLayout).withEndAction(() -> hideButtons()).build().start();
    }

    private void showButtons() {
        setButtonsVisible(true);
    }

    private void hideButtons() {
        setButtonsVisible(false);
    }

    private static boolean isGone(View view) {
        return view.getVisibility() == View.GONE;
    }

    private static boolean isVisible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Java's % keeps the sign of x. Adding y fixes negatives: -90 % 360 is -90, plus 360 is 270,
     * and 270 % 360 is 270.
     */
    private static int floorMod(int x, int y) {
        return ((x % y) + y) % y;
    }

    /**
     * Sets only the start value, without animating; null targets are skipped and any property
     * besides the two translations throws.
     */
    private void setProperty(String property, float from, View... targets) {
        for (View target : targets) {
            if (target == null) continue;
            switch (property) {
                case "translationX":
                    target.setTranslationX(from);
                    break;
                case "translationY":
                    target.setTranslationY(from);
                    break;
                default:
                    throw new IllegalArgumentException("Unknown property: " + property);
            }
        }
    }

    /**
     * Gives the off-screen offset for the current orientation, with the same axis and sign onSwipe
     * uses to slide the bar out.
     */
    private Pair<String, Float> getSlideTransition() {
        Orientation orientation = viewModel.getRequiredOrientation();
        float offset = getResources().getDimension(R.dimen.live_btn_bar_height);

        switch (orientation) {
            case PORTRAIT:
                return new Pair<>("translationY", offset);
            case LANDSCAPE:
                return new Pair<>("translationX", offset);
            case REVERSE_PORTRAIT:
                return new Pair<>("translationY", -offset);
            case REVERSE_LANDSCAPE:
                return new Pair<>("translationX", -offset);
            default:
                throw new IllegalStateException("Unknown orientation: " + orientation);
        }
    }

    /**
     * The changed attributes take effect only when they are set back on the window.
     */
    private void setRotationAnimation(int value) {
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.rotationAnimation = value;
        window.setAttributes(layoutParams);
    }

    private void dismissDownloadFragment() {
        DialogUtils.dismissDialogFragment(this, "download");
    }

    /**
     * A null bitmap from a failed decode keeps the thumbnail. Either way an open download dialog
     * closes 500 ms later.
     */
    public void onBitmapLoaded(@Nullable Bitmap bitmap) {
        if (bitmap != null) {
            viewModel.setThumbnail(bitmap, true);
            previewImage.setImageBitmap(bitmap);
            previewImage.setEnabled(true);
        }

        if (DialogUtils.isDialogShowing(this, "download")) {
            dismissDownloadFragmentLater();
        }
    }

    private void dismissDownloadFragmentLater() {
        // Posted on the main looper, so the dismissal runs on the UI thread.
        mainHandler.postDelayed(() -> dismissDownloadFragment(), 500);
    }

    /**
     * Decode bitmap with sampling to reduce memory usage.
     */
    private @Nullable Bitmap decodeSampledBitmap(Uri uri) {
        // Runs on the executor thread, not the UI thread.
        ContentResolver resolver = getContentResolver();
        Size resolution = ImageUtils.getImageSize(resolver, uri);
        // Without a readable image size nothing is decoded, and onBitmapLoaded keeps the
        // thumbnail.
        if (resolution == null) return null;

        int rotation = ImageUtils.getRotation(resolver, uri);
        // The size is rotated before sampling, so the sample size is judged against the screen in
        // the image's displayed orientation.
        Size size = ImageUtils.rotateSize(resolution, rotation);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = ImageUtils.calculateInSampleSize(size, DisplayUtils.getScreenSize(this));

        Bitmap bitmap = ImageUtils.decodeBitmap(resolver, uri, options);
        return ImageUtils.rotateBitmap(bitmap, rotation);
    }

    /**
     * Clears the tracked download so a later service connection doesn't restore its dialog, then
     * shows the error.
     */
    void onError(String errorCase) {
        Logger.d("PreviewActivity", "onError(" + errorCase + ")");
        downloadId = 0;
        showErrorDialog(errorCase);
    }

    private void fileDownloadSuccess(Uri uri) {
        Logger.d("PreviewActivity", "fileDownloadSuccess(" + uri + ")");
        downloadId = 0;
        // Storing the local URI makes updateButtonStates show the check mark and lets
        // loadImageIfNeeded find the file.
        viewModel.getDevice().setLocalUri(uri);
        // proceed to load preview
        if (!loadImageIfNeeded(true)) {
            // close the download dialog
            dismissDownloadFragmentLater();
        }
    }

    public void deleteFile() {
        MediaInfo mediaInfo = viewModel.getDevice();
        // The item is marked deleted before the camera answers, and a failed answer clears the mark.
        // tcpService must be bound here, or this throws.
        mediaInfo.setDeleted(true);
        deleteButton.setClickable(false);
        deleteButton.setColorFilter(getResources().getColor(R.color.color_light_gray));
        deleteButton.invalidate();
        // The camera's answer comes back as a DELETE_RESPONSE broadcast to downloadReceiver.
        tcpService.requestDelete(mediaInfo.getPath());
    }

    public void cancelDownload() {
        Logger.d("PreviewActivity", "cancelDownload()");
        // The id is cleared even when no service is connected to cancel through.
        if (downloadId != 0) {
            // cancel download
            if (tcpService != null) {
                tcpService.getDownloads().cancel(downloadId);
            }
            downloadId = 0;
        }
    }

    private void updateDownloadProgress(int progress, boolean withVibrationFeedback) {
        DialogFragment fragment = DialogUtils.findDialogFragment(this, "download");
        if (fragment instanceof DownloadFragment) {
            ((DownloadFragment) fragment).setProgress(progress, withVibrationFeedback);
        } else {
            // Progress can arrive while no download dialog exists, for example after it was
            // dismissed; it is then only logged.
            Logger.w("PreviewActivity", "Got onProgress() callback but no DownloadFragment");
        }
    }

    /**
     * Shows the error dialog for the given error case.
     */
    private void showErrorDialog(String errorCase) {
        // Open delete and download dialogs are closed first so the error dialog replaces them.
        DialogUtils.dismissDialogFragment(this, "delete");
        DialogUtils.dismissDialogFragment(this, "download");
        Logger.d("PreviewActivity", "showErrorDialogFragment(" + errorCase + ")");
        // Only one error dialog shows at a time, and a null error case shows none.
        if (DialogUtils.findDialogFragment(this, "error") == null && errorCase != null) {
            new ErrorDialogs.Builder(getResources()).setRequestKey("PreviewActivity.error_request_key").setErrorCase(errorCase).build().show(getSupportFragmentManager(), "error");
        }
    }

    /**
     * Only sets the result and never finishes; every caller finishes afterwards. Success carries
     * the media item with RESULT_OK, and errors carry the error case with RESULT_FIRST_USER.
     */
    private void setResultAndFinish(String errorCase) {
        Intent resultIntent = new Intent();
        if (errorCase == null)
            resultIntent.putExtra("MEDIA_INFO", viewModel.getDevice());
        else resultIntent.putExtra("ErrorCase", errorCase);
        if (cameraInForeground != null)
            resultIntent.putExtra("EXTRA_CAMERA_APP_IN_FOREGROUND", cameraInForeground);
        setResult(errorCase == null ? RESULT_OK : RESULT_FIRST_USER, resultIntent);
    }

    private @Nullable URL parseUrl(String url) {
        // Returns null instead of throwing when the camera's URL string is malformed.
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            Logger.e("PreviewActivity", "Failed to parse " + url, e);
            return null;
        }
    }

    // back handler via OnBackPressedDispatcher
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // Handled by a dispatcher callback that is always enabled, so every back press returns
            // the item and finishes.
            Logger.d("PreviewActivity", "onBackPressed()");
            returnToCaller();
            finish();
        }
    };

    // handles the delete confirmation result
    private final FragmentResultListener deleteResultListener;

    // update the buttons when dialog fragments start or detach
    private final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
        @Override
        public void onFragmentDetached(FragmentManager fm, Fragment f) {
            // Fires for every fragment of this manager, not only dialogs; by detach the dialog is
            // gone, so the buttons enable again.
            updateButtonStates();
        }

        @Override
        public void onFragmentStarted(FragmentManager fm, Fragment f) {
            updateButtonStates();
        }
    };

    /**
     * Only the positive button deletes; cancel or dismissal leaves the item alone.
     */
    private void onDeleteConfirmResult(@NonNull String requestKey, @NonNull Bundle result) {
        Logger.d(getLogTag(), "onFragmentResult(" + requestKey + ", " + result + ")");
        if ("PreviewActivity.confirm_delete_request_key".equals(requestKey)) {
            DialogResult resultCode = ResultDialogFragment.getResultCode(result);
            if (DialogResult.POSITIVE.equals(resultCode)) {
                deleteFile();
            }
        }
    }

    @Override
    protected @NonNull String getLogTag() {
        // The same tag the fragment-result listeners use in their log lines.
        return "PreviewActivity";
    }
}
