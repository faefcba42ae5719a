/*
 * Runs the app's home screen. It binds the layout to a PairingViewModel and wires its buttons to
 * navigation, to switching geotagging on and off, and to live view. Between onStart and onStop it
 * observes the view model's upload state to drive a snackbar panel. It hands three service classes
 * to a ServiceClient and looks them up on demand, so every service call is skipped while its
 * lookup returns null. Dialog results come back through one listener keyed by request key, and two
 * static helpers build PendingIntents that reopen this screen.
 */
package de.melledor.cop.zx1companion;

import android.Manifest;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.TaskStackBuilder;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentResultListener;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import onboarding.NavigationBinder;

import app.core.DialogResult;
import app.core.DialogUtils;
import app.core.Logger;
import app.core.RemoteSettings;
import app.core.ResultDialogFragment;
import app.core.ServiceCallback;

import app.location.GeotaggingLiveData;
import app.location.PermissionAwareActivity;

import app.pairing.ImmersiveModeHelper;
import app.pairing.NsdData;
import app.pairing.PairingViewModel;

import de.melledor.cop.zx1companion.common.ServiceClient;
import de.melledor.cop.zx1companion.filetransfer.FileTransferService;
import de.melledor.cop.zx1companion.filetransfer.FileTransferSnackbar;
import de.melledor.cop.zx1companion.location.BleLocationService;
import de.melledor.cop.zx1companion.pairing.ConnectionSetupActivity;
import de.melledor.cop.zx1companion.pairing.LocationPairingActivity;
import de.melledor.cop.zx1companion.remotecontrol.CameraStreamActivity;
import de.melledor.cop.zx1companion.settings.MenuActivity;
import de.melledor.cop.zx1companion.updatecheck.UpdateChecker;

import upload.TransferError;
import upload.UploadState;

import java.util.List;
import java.util.Objects;

import databinding.ActivityHomeScreenBinding;

import update.UpdateCheckHost;

/**
 * Implements ServiceCallback so onServiceReady is called for each bound service, and
 * UpdateCheckHost so it can be passed to UpdateChecker as the host.
 */
public class HomeScreenActivity extends PermissionAwareActivity implements ServiceCallback, UpdateCheckHost {

    private static final String TAG = "HomeScreenActivity";
    /**
     * Each request key is used both when a dialog is built and when the listener is registered, so
     * the two strings must match for a result to arrive.
     */
    private static final String DEACTIVATE_GEOTAGGING_REQUEST_KEY = "HomeScreenActivity.deactivate_geotagging_request_key";
    private static final String APP_UPDATE_AVAILABLE_REQUEST_KEY = "HomeScreenActivity.app_update_available_request_key";

    /**
     * A single listener serves both request keys, and onFragmentResult tells the two apart by key.
     */
    private final FragmentResultListener fragmentResultListener = (requestKey, arguments) -> onFragmentResult(requestKey, arguments);
    private PairingViewModel viewModel;

    private final Observer<UploadState> transferStateListener = new Observer<UploadState>() {
        @Override
        public void onChanged(UploadState state) {
            handleTransferState(state);
        }

        private void handleTransferState(UploadState sendState) {
            Logger.debug(TAG, "File transfer state changed: " + sendState.state);
            // COMPLETED and ONGOING require non-null progress, so a missing progress throws a
            // NullPointerException. IDLE hides the panel, and an enum value not listed here
            // throws.
            switch (sendState.state) {
                case COMPLETED:
                    fileTransferPanel.showResult(Objects.requireNonNull(sendState.progress), view -> onCompletedClick(sendState, view));
                    break;
                case ONGOING:
                    fileTransferPanel.showProgress(Objects.requireNonNull(sendState.progress), this::onOngoingClick);
                    break;
                case IDLE:
                    fileTransferPanel.dismiss();
                    break;
                case ERROR:
                    // Only a missing storage permission triggers a request. Any other error leaves
                    // the panel as it was.
                    if (sendState.error == TransferError.STORAGE_PERMISSION_MISSING) {
                        requestPermissionsWithRationale(getString(R.string.storage_permission_request_rationale),
                                STORAGE_PERMISSIONS);
                    }
                    break;
                default:
                    throw new IllegalArgumentException("Unknown state: " + sendState.state);
            }
        }

        // Tapping the panel's Cancel during a transfer cancels it and deletes the items on the
        // camera, but only if the file transfer service is already bound.
        private void onOngoingClick(final View view) {
            cancelFileTransfers();
        }

        // Opens the first transferred URI that resolves to a content URI, if there is one.
        private void onCompletedClick(final UploadState sendState, final View view) {
            openUris(Objects.requireNonNull(sendState.progress).uris);
        }

    };

    private FileTransferSnackbar fileTransferPanel;

    private ServiceClient serviceClient;

    /**
     * The same array is used to request the permissions and to check that all of them are held.
     */
    private static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ImmersiveModeHelper(this).toggleImmersiveMode();
        // Must run before any click can reach isConnected, because it creates the view model that
        // isConnected reads.
        bindLayout();

        final NavigationBinder navigationBinder = new NavigationBinder()
                .setActivity(this);

        navigationBinder
                .bindClickListener(R.id.menuButton, navigationBinder.createActivityClickListener(MenuActivity.class))
                .bindClickListener(R.id.remoteControlStatusIcon, this::onRemoteControlStatusClick)
                .bindClickListener(R.id.remoteControlActivateButton, navigationBinder.createActivityClickListener(ConnectionSetupActivity.class))
                .bindClickListener(R.id.wifiConnectionTypeLink, navigationBinder.createActivityClickListener(ConnectionSetupActivity.class))
                .bindClickListener(R.id.geotaggingActivateButton, this::onGeotaggingActivateClick)
                .bindClickListener(R.id.geotaggingDeactivateButton, this::onGeotaggingDeactivateClick)
                .bindClickListener(R.id.geotaggingStatusIcon, this::onGeotaggingStatusClick)
                .bindClickListener(R.id.liveViewButton, createLiveViewClickListener())
                .bindClickListener(R.id.setUpConnectionButton, navigationBinder.createActivityClickListener(ConnectionSetupActivity.class));

        // With the activity as lifecycle owner, AndroidX delivers results only while the activity
        // is at least started and removes the listener when it is destroyed.
        getSupportFragmentManager().setFragmentResultListener(DEACTIVATE_GEOTAGGING_REQUEST_KEY, this, fragmentResultListener);
        getSupportFragmentManager().setFragmentResultListener(APP_UPDATE_AVAILABLE_REQUEST_KEY, this, fragmentResultListener);

        // The panel is attached to the root view of the home layout.
        fileTransferPanel = new FileTransferSnackbar(findViewById(R.id.homeActivity));

        if (isUpdateCheckEnabled()) {
            // The checker is not stored. It receives the lifecycle and this host, and it is
            // created only when the resource flag is true.
            new UpdateChecker(this, getLifecycle(), this);
        }

        // Services may not be bound yet when first looked up, so every findService result below is
        // checked for null.
        serviceClient = new ServiceClient(this, getLifecycle(), this, BleLocationService.class, NsdHelperService.class,
                FileTransferService.class);
    }

    private void cancelFileTransfers() {
        final FileTransferService fileTransferService = (FileTransferService) serviceClient.findService(FileTransferService.class);
        if (fileTransferService != null) {
            // Passes true to the service's stream-state callback, and does nothing while the
            // service is unbound.
            fileTransferService.onStreamStateChanged(true);
        }
    }

    private View.OnClickListener createLiveViewClickListener() {
        return this::onLiveViewClick;
    }

    /**
     * A content URI is returned as is, and a file URI is converted through the transfer service.
     * Any other scheme, such as http, is logged and yields null.
     */
    private Uri resolveContentUri(final Uri uri) {
        if ("content".equals(uri.getScheme())) {
            return uri;
        }

        if ("file".equals(uri.getScheme())) {
            return resolveFileUri(uri);
        }

        Logger.warn(TAG, "Unknown URI scheme: " + uri);
        return null;
    }

    private Uri resolveFileUri(final Uri uri) {
        final FileTransferService fileTransferService = (FileTransferService) serviceClient.findService(FileTransferService.class);
        // Returns null while the file transfer service is not bound.
        return fileTransferService != null ? fileTransferService.getContentUri(uri) : null;
    }

    private Uri resolveFirstUri(final Uri[] uris) {
        // Returns the first URI that resolves. For [http URI, content URI] it returns the content
        // URI, and for an empty array it returns null.
        for (final Uri uri : uris) {
            final Uri contentUri = resolveContentUri(uri);
            if (contentUri != null) {
                return contentUri;
            }
        }
        return null;
    }

    public static PendingIntent createTransferredFilePendingIntent(Context context, Uri[] uris) {
        final Intent homeScreenIntent = new Intent(context, HomeScreenActivity.class);
        homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // The home screen is placed at the bottom of the back stack, so leaving the viewer returns
        // to it.
        final TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context).addNextIntent(homeScreenIntent);

        // With no URIs, only the home screen is opened. The first URI is used as given, without
        // conversion to a content URI.
        if (uris.length > 0) {
            final Intent imagePreviewIntent = new Intent(Intent.ACTION_VIEW);
            imagePreviewIntent.setData(uris[0]);
            taskStackBuilder.addNextIntent(imagePreviewIntent);
        }

        // FLAG_IMMUTABLE exists from API 23 (M), so older versions get FLAG_UPDATE_CURRENT alone.
        // Request code 0 lets a matching existing PendingIntent be updated instead of duplicated.
        return Objects.requireNonNull(taskStackBuilder.getPendingIntent(0,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static PendingIntent createHomeScreenPendingIntent(Context context) {
        final Intent homeScreenIntent = new Intent(context, HomeScreenActivity.class);
        homeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Uses the same flag choice by API level as the transfer helper above.
        return PendingIntent.getActivity(context, 0,
                homeScreenIntent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private boolean isPairingComplete() {
        final Companion companion = Companion.getInstance();
        // Both parts are required: a known address with port 0 still counts as not paired.
        return companion.getAddress() != null && companion.getPort() != 0;
    }

    private boolean isConnected() {
        // Before the first NSD value arrives, the LiveData returns null, which counts as not
        // connected.
        final NsdData data = (NsdData) viewModel.nsdState.getValue();
        return data != null && data.paired;
    }

    private boolean isUpdateCheckEnabled() {
        return getResources().getBoolean(R.bool.config_update_check_enabled);
    }

    private void onLiveViewClick(final View view) {
        // Live view needs both a paired NSD state and a stored address and port. Otherwise a toast
        // asks the user to pair first.
        if (isConnected() && isPairingComplete()) {
            // Marks the stream as ongoing before launching the stream screen. If the NSD service
            // is unbound, the flag is skipped but the activity still starts.
            setCameraStreamOngoing(true);

            final Intent intent = new Intent(this, CameraStreamActivity.class);
            startActivity(intent);
        } else {
            Toast.makeText(this, getString(R.string.pairing_start_stream_first), Toast.LENGTH_SHORT).show();
        }
    }

    private void onFragmentResult(String requestKey, Bundle bundle) {
        Logger.debug(TAG, "onFragmentResult(" + requestKey + ", " + bundle + ")");

        if (DEACTIVATE_GEOTAGGING_REQUEST_KEY.equals(requestKey)) {

            // Only a positive answer disables geotagging. Negative or dismissed results change
            // nothing.
            final DialogResult result = ResultDialogFragment.getResultCode(bundle);
            if (DialogResult.POSITIVE.equals(result)) {
                GeotaggingLiveData.setEnabled(false);
            }

        } else if (APP_UPDATE_AVAILABLE_REQUEST_KEY.equals(requestKey)) {

            final DialogResult result = ResultDialogFragment.getResultCode(bundle);
            if (DialogResult.POSITIVE.equals(result)) {
                Parcelable additionalResultData = ResultDialogFragment.getAdditionalResultData(bundle);
                // The update dialog carries its target as extra result data, and anything that is
                // not a Uri is ignored.
                if (additionalResultData instanceof Uri) {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData((Uri) additionalResultData);
                    startActivity(intent);
                }
            }
        }
    }

    private void onRemoteControlStatusClick(View view) {
        // Only allow to setup connection if there is no active connection yet.
        startConnectionSetup();
    }

    private void onGeotaggingActivateClick(View view) {
        startGeotaggingPairing();
    }

    private void onGeotaggingDeactivateClick(View view) {
        showDeactivateGeotaggingDialog();
    }

    private void onGeotaggingStatusClick(View view) {
        toggleGeotagging();
    }

    private void startGeotaggingPairing() {
        // Geotagging is enabled before the pairing screen opens, not after pairing succeeds.
        GeotaggingLiveData.setEnabled(true);

        final Intent intent = new Intent(HomeScreenActivity.this, LocationPairingActivity.class);
        startActivity(intent);
    }

    private void showDeactivateGeotaggingDialog() {
        // The request key set here routes the answer back to onFragmentResult.
        new ResultDialogFragment.ResultDialogBuilder()
                .setRequestKey(DEACTIVATE_GEOTAGGING_REQUEST_KEY)
                .setMessage(getString(R.string.confirm_deactivate_geotagging))
                .setPositiveButton(getString(R.string.button_yes))
                .setNegativeButton(getString(R.string.button_no))
                .build()
                .show(getSupportFragmentManager(), "deactivate_geotagging_fragment");
    }

    private void toggleGeotagging() {
        // The status icon behaves like whichever button fits the current state: it confirms
        // deactivation when enabled and starts pairing when disabled.
        if (GeotaggingLiveData.isEnabled()) {
            showDeactivateGeotaggingDialog();
        } else {
            startGeotaggingPairing();
        }
    }

    private void startConnectionSetup() {
        // When already connected, tapping does nothing.
        if (!isConnected()) {
            final Intent intent = new Intent(this, ConnectionSetupActivity.class);
            startActivity(intent);
        }
    }

    private void enableFileTransferOnPermission() {
        final FileTransferService fileTransferService = (FileTransferService) serviceClient.findService(FileTransferService.class);
        if (fileTransferService != null) {
            // Only takes effect if the file transfer service is already bound when the grant
            // arrives.
            fileTransferService.onStoragePermissionsGranted();
        }
    }

    private void setCameraStreamOngoing(final boolean ongoing) {
        final NsdHelperService nsdHelperService = (NsdHelperService) serviceClient.findService(NsdHelperService.class);
        if (nsdHelperService != null) {
            nsdHelperService.setCameraStreamOngoing(ongoing);
        }
    }

    private void bindLayout() {
        final ActivityHomeScreenBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_home_screen);
        // The lifecycle owner is needed so LiveData-backed bindings in the layout update
        // automatically.
        binding.setLifecycleOwner(this);
        viewModel = new ViewModelProvider(this).get(PairingViewModel.class);
        binding.setViewModel(viewModel);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, not only on creation.
        new RemoteSettings(this).setRemote();

        // Observing in onStart and removing in onStop keeps panel updates limited to the visible
        // period, and avoids adding a second observer on restart.
        viewModel.transferState.observe(this, transferStateListener);
    }

    @Override
    protected void onStop() {
        viewModel.transferState.removeObserver(transferStateListener);

        super.onStop();
    }

    private void openUris(final Uri[] uris) {
        final Uri uri = resolveFirstUri(uris);
        // If no URI resolves, the tap is silently ignored.
        if (uri != null) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // System UI is hidden again each time the window regains focus, for example after a dialog
        // closes.
        if (hasFocus) {
            DialogUtils.hideSystemUi(this);
        }
    }

    @Override
    public void onPermissionsGranted(final int requestCode, final List<String> permissions) {
        super.onPermissionsGranted(requestCode, permissions);
        // Runs after any grant, whatever its request code, and proceeds only when
        // every storage permission is held.
        if (hasPermissions(STORAGE_PERMISSIONS)) {
            enableFileTransferOnPermission();
        }
    }

    @Override
    protected String getPermissionRationale(final String permission) {
        // The same permanent-denial message is returned for every permission.
        return getString(R.string.storage_permission_denied_permanently);
    }

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    public void onServiceReady(final Service service) {
        // Each time the NSD helper service reports ready, its stream-ongoing flag is reset to
        // false. Other services are ignored here.
        if (service instanceof NsdHelperService) {
            final NsdHelperService nsdHelperService = (NsdHelperService) service;
            nsdHelperService.setCameraStreamOngoing(false);
        }
    }
}
