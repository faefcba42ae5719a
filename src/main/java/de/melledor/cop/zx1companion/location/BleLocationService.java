/*
 * Foreground service that, while geotagging is on and all Bluetooth and location preconditions
 * hold, runs BleScanner for locations and sends each one to a camera through Advertiser. Bluetooth
 * state, location manager state, the geotagging toggle and the public permission and settings
 * hooks all lead to checkPreconditionsAndUpdateState, which settles on DISABLED, ERROR or STARTED.
 * Advertiser's connection callback switches between STARTED and CONNECTED and updates the
 * notification text. Every state change and location is sent as a sticky local broadcast. The
 * service wants the foreground only in STARTED or CONNECTED.
 */
package de.melledor.cop.zx1companion.location;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.Observer;

import de.melledor.cop.zx1companion.HomeScreenActivity;
import de.melledor.cop.zx1companion.R;

import java.util.LinkedHashMap;
import java.util.Map;

import app.core.BluetoothHelper;
import app.core.BooleanCallback;
import app.core.LocalBroadcastHelper;
import app.core.Logger;
import app.core.NotificationUtil;

import app.location.BleStartError;
import app.location.ForegroundServiceBase;
import app.location.GeotaggingLiveData;
import app.location.LocationError;
import app.location.LocationUtils;
import app.location.ServiceBinder;
import app.location.ServiceState;

import tracking.BleScanner;
import app.callback.LocationCallback;

public class BleLocationService extends ForegroundServiceBase {

    private static final String TAG = "BleLocationService";

    public static final String ACTION_LOCATION_UPDATE = "BleLocationService.action.LOCATION_UPDATE";
    public static final String ACTION_STATE_CHANGED = "BleLocationService.action.STATE_CHANGED";

    public static final String EXTRA_BLUETOOTH_ERROR = ".extra.BLUETOOTH_ERROR";
    public static final String EXTRA_LOCATION = ".extra.LOCATION";
    public static final String EXTRA_LOCATION_ERROR = ".extra.LOCATION_ERROR";
    public static final String EXTRA_STATE = ".extra.STATE";

    /**
     * Set on the notification's turn-off action and read back in onStartCommand.
     */
    private static final String EXTRA_STOP_GEOTAGGING = "BleLocationService.extra.STOP_GEOTAGGING";
    /**
     * Returned by getNotificationId and reused when updateNotificationText reposts the
     * notification.
     */
    private static final int NOTIFY_ID = 2;

    private final IBinder binder = new LocalBinder();

    private Advertiser advertiser;
    /**
     * The last errors passed to setState; they are compared there so that unchanged states are not
     * broadcast again.
     */
    private BleStartError bluetoothError;
    private LocationError locationError;

    private Handler handler;
    private LocalBroadcastHelper broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private BluetoothHelper bluetoothHelper;
    private LocationHelper locationHelper;
    private BleScanner bleScanner;

    private final BooleanCallback bluetoothStateListener = this::onBluetoothStateChanged;
    /**
     * Each location, including null, is broadcast first and then given to the advertiser; null
     * clears the advertised location.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationUpdated(Location location) {
            Logger.d(TAG, "LocationCallback.onLocationUpdated: " + location);
            broadcastLocation(location);
            if (location != null) {
                advertiser.updateLocation(location.getLatitude(), location.getLongitude());
            }
            else {
                advertiser.clearLocation();
            }
        }

        @Override
        public void onError(LocationError error) {
            // Errors are acted on only while running: scanning and advertising stop, ERROR is
            // recorded with this location error and no Bluetooth error, and the foreground
            // notification is removed.
            if (isInAnyState(ServiceState.STARTED, ServiceState.CONNECTED)) {
                stopServices();
                setState(ServiceState.ERROR, BleStartError.NONE, error);
                stopForeground(true);
            }
            else {
                Logger.w(TAG, "Ignoring onError(" + error + ") in state " + state);
            }
        }
    };
    private final Advertiser.ConnectionCallback connectionCallback = new Advertiser.ConnectionCallback() {
        @Override
        public void onConnectionStateChange(boolean isConnected) {
            Logger.d(TAG, "onConnectionStateChange(" + isConnected + ")");
            // Only two transitions are accepted: a connection while STARTED, or a disconnection
            // while CONNECTED. Anything else, such as a connection in ERROR, is logged and leaves
            // the notification unchanged.
            if (BleLocationService.this.isInAnyState(ServiceState.STARTED) && isConnected) {
                setConnectedState();
            }
            else if (BleLocationService.this.isInAnyState(ServiceState.CONNECTED) && !isConnected) {
                BleLocationService.this.setStartedState();
            }
            else {
                Logger.w(TAG, "Ignoring onConnectionStateChange(" + isConnected + ") in state " + state);
                return;
            }
            updateNotificationText();
        }

        @Override
        public void onError(BleStartError error) {
            if (isInAnyState(ServiceState.STARTED, ServiceState.CONNECTED)) {
                stopServices();
                // Mirrors the location error path, but records the Bluetooth error with no
                // location error.
                setState(ServiceState.ERROR, error, LocationError.NONE);
                stopForeground(true);
            }
            else {
                Logger.w(TAG, "Ignoring onError(" + error + ") in state " + state);
            }
        }
    };
    private final LocationHelper.StateListener locationStateListener = this::onLocationManagerStateChanged;
    private final Observer<Boolean> geotaggingObserver = this::onGeotaggingEnabledChanged;

    /**
     * Null until the first setState, so isInAnyState matches nothing and the service counts as not
     * running.
     */
    private ServiceState state;

    public interface PreconditionCheck {
        boolean isSatisfied();
    }

    @Override
    protected void prepareForeground() {
        // Dropping the builder makes createNotification build a fresh one with the current text.
        notificationBuilder = null;
    }

    @Override
    protected IBinder getBinder() {
        return binder;
    }

    @Override
    protected Notification createNotification() {
        if (notificationBuilder == null) {
            notificationBuilder = createNotificationBuilder();
        }
        return notificationBuilder.build();
    }

    @Override
    protected int getNotificationId() {
        return NOTIFY_ID;
    }

    @Override
    protected Intent getServiceIntent() {
        return new Intent(getApplicationContext(), BleLocationService.class);
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected int getForegroundType() {
        return ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
    }

    @Override
    protected boolean shouldRunForeground() {
        // The base class is told to keep the foreground only while scanning and advertising run.
        return isInAnyState(ServiceState.STARTED, ServiceState.CONNECTED);
    }

    public class LocalBinder extends ServiceBinder {
        @Override
        public BleLocationService getService() {
            return BleLocationService.this;
        }
    }

    @Override
    public void onCreate() {
        Logger.d(TAG, "onCreate()");
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastHelper.getInstance(this);
        bluetoothHelper = new BluetoothHelper(this);
        bluetoothHelper.start(bluetoothStateListener, true);
        if (bleScanner == null) {
            bleScanner = new BleScanner(this);
        }
        if (advertiser == null) {
            advertiser = new Advertiser(this);
        }
        locationHelper = new LocationHelper(this);
        locationHelper.start(locationStateListener);
        GeotaggingLiveData.observeEnabled(this, geotaggingObserver);
    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy()");
        // Removes the service's two broadcast actions before tearing down helpers and the scanner
        // and advertiser.
        broadcastManager.remove(ACTION_STATE_CHANGED, ACTION_LOCATION_UPDATE);
        handler.removeCallbacksAndMessages(null);
        locationHelper.stop();
        advertiser.stopAdvertising();
        bleScanner.stop();
        bluetoothHelper.stop();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Only the notification's turn-off action carries this extra; a null intent counts as not
        // turned off. Turning geotagging off reaches geotaggingObserver, whose check moves the
        // service to DISABLED.
        boolean wasTurnedOff = (intent != null) && intent.getBooleanExtra(EXTRA_STOP_GEOTAGGING, false);
        if (wasTurnedOff) {
            stopForeground(true);
            GeotaggingLiveData.setEnabled(false);
        }
        return START_NOT_STICKY;
    }

    private void broadcastLocation(Location location) {
        Intent intent = new Intent(ACTION_LOCATION_UPDATE).putExtra(EXTRA_LOCATION, location);
        broadcastManager.sendSticky(intent);
    }

    /**
     * Used in running states, where both errors are NONE, so no error extras are added.
     */
    private void broadcastState(ServiceState state) {
        Intent intent = new Intent(ACTION_STATE_CHANGED)
                .putExtra(BleLocationService.EXTRA_STATE, state);
        broadcastManager.sendSticky(intent);
    }

    private void broadcastStateWithErrors(ServiceState state, BleStartError bluetoothError, LocationError locationError) {
        Intent intent = new Intent(ACTION_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state)
                .putExtra(EXTRA_BLUETOOTH_ERROR, bluetoothError)
                .putExtra(EXTRA_LOCATION_ERROR, locationError);
        broadcastManager.sendSticky(intent);
    }

    private BleStartError getBluetoothError() {
        // The first failing check in map order wins. For example, with Bluetooth off and no
        // advertising support, BLUETOOTH_DISABLED is returned.
        for (Map.Entry<PreconditionCheck, BleStartError> entry : getBluetoothErrorMap().entrySet()) {
            if (!entry.getKey().isSatisfied()) {
                return entry.getValue();
            }
        }
        return BleStartError.NONE;
    }

    private LocationError getLocationError() {
        for (Map.Entry<PreconditionCheck, LocationError> entry : getLocationErrorMap().entrySet()) {
            if (!entry.getKey().isSatisfied()) {
                return entry.getValue();
            }
        }
        return LocationError.NONE;
    }

    /**
     * Priority is disabled, then any precondition error, then running. For example, geotagging on
     * with location permission missing stops services and records ERROR with
     * LOCATION_PERMISSION_DENIED.
     */
    private void checkPreconditionsAndUpdateState() {
        Logger.d(TAG, "checkPreconditionsAndUpdateState()");
        BleStartError bluetoothError = getBluetoothError();
        LocationError locationError = getLocationError();
        ServiceState state;
        if (!GeotaggingLiveData.isEnabled()) {
            stopServices();
            state = ServiceState.DISABLED;
        }
        else if ((bluetoothError != BleStartError.NONE) || (locationError != LocationError.NONE)) {
            stopServices();
            state = ServiceState.ERROR;
        }
        else {
            // Services start only when not already running, so repeated triggers don't restart
            // them. STARTED is set before startServices because connectionCallback accepts a
            // connection only in STARTED.
            if (!isInAnyState(ServiceState.STARTED, ServiceState.CONNECTED)) {
                setStartedState();
                startServices();
            }
            // A running service keeps its current STARTED or CONNECTED state; setState and
            // stopForeground are skipped.
            return;
        }
        setState(state, bluetoothError, locationError);
        // Both DISABLED and ERROR drop the foreground and remove its notification.
        stopForeground(true);
    }

    private NotificationCompat.Builder createNotificationBuilder() {
        PendingIntent stopAction = createStopPendingIntent();
        return new NotificationCompat.Builder(this, getChannelId())
                .setSmallIcon(R.drawable.c_icon_notification_geotagging_on)
                .setContentTitle(getString(R.string.geotagging))
                .setContentText(getString(getNotificationText()))
                .setContentIntent(HomeScreenActivity.createHomeScreenPendingIntent(this))
                .addAction(new NotificationCompat.Action(
                        R.drawable.close,
                        getString(R.string.notification_action_turn_off_geotagging),
                        stopAction
                ))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true);
    }

    private PendingIntent createStopPendingIntent() {
        Intent serviceIntent = getServiceIntent().putExtra(EXTRA_STOP_GEOTAGGING, true);
        // FLAG_UPDATE_CURRENT refreshes the extras of the existing PendingIntent with request code
        // 0; from Android M on, the intent is also made immutable.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getService(this, 0, serviceIntent, flags);
    }

    /**
     * A new LinkedHashMap is built on each call, and its insertion order sets which Bluetooth
     * error is reported first.
     */
    private Map<PreconditionCheck, BleStartError> getBluetoothErrorMap() {
        Map<PreconditionCheck, BleStartError> errors = new LinkedHashMap<>();
        errors.put(new BleNotSupportedCheck(), BleStartError.BLE_NOT_SUPPORTED);
        errors.put(new BluetoothPermissionCheck(), BleStartError.BLUETOOTH_PERMISSION_DENIED);
        errors.put(new BluetoothDisabledCheck(), BleStartError.BLUETOOTH_DISABLED);
        errors.put(new BleMultiAdvCheck(), BleStartError.BLE_MULTI_ADV_NOT_SUPPORTED);
        return errors;
    }
    private Map<PreconditionCheck, LocationError> getLocationErrorMap() {
        Map<PreconditionCheck, LocationError> errors = new LinkedHashMap<>();
        errors.put(new LocationPermissionCheck(), LocationError.LOCATION_PERMISSION_DENIED);
        errors.put(new LocationServicesCheck(), LocationError.LOCATION_SERVICES_DISABLED);
        return errors;
    }

    /**
     * Shows the sending text only while CONNECTED; STARTED shows the no-camera text.
     */
    private int getNotificationText() {
        return isInAnyState(ServiceState.CONNECTED) ?
                R.string.location_sending :
                R.string.home_bt_on_no_camera;
    }

    private boolean isInAnyState(ServiceState... states) {
        for (ServiceState expectedState : states) {
            // Calling equals on the expected value keeps this safe while state is still null.
            if (expectedState.equals(state)) {
                return true;
            }
        }
        return false;
    }

    private void onBluetoothStateChanged(boolean enabled) {
        checkPreconditionsAndUpdateState();
    }

    private void onLocationManagerStateChanged(boolean enabled) {
        Logger.d(TAG, "onLocationManagerStateChanged(" + enabled + ")");
        checkPreconditionsAndUpdateState();
    }

    private void onGeotaggingEnabledChanged(Boolean enabled) {
        Logger.d(TAG, "onGeotaggingEnabledChange(" + enabled + ")");
        checkPreconditionsAndUpdateState();
    }

    /**
     * Broadcasts only when the state or either error differs from what was stored. Running states
     * are broadcast without error extras; the others include both errors.
     */
    private void setState(ServiceState state, BleStartError serviceError, LocationError locationError) {
        if (!state.equals(this.state)
                || !serviceError.equals(bluetoothError)
                || !locationError.equals(this.locationError)) {
            this.state = state;
            this.bluetoothError = serviceError;
            this.locationError = locationError;
            if (isInAnyState(ServiceState.STARTED, ServiceState.CONNECTED)) {
                Logger.d(TAG, "setState(" + state + ")");
                broadcastState(state);
            }
            else {
                Logger.d(TAG, "setState(" + state + ", " + serviceError + ", " + locationError + ")");
                broadcastStateWithErrors(state, serviceError, locationError);
            }
        }
    }

    private void setConnectedState() {
        setState(ServiceState.CONNECTED, BleStartError.NONE, LocationError.NONE);
    }

    private void setStartedState() {
        setState(ServiceState.STARTED, BleStartError.NONE, LocationError.NONE);
    }

    private void startServices() {
        Logger.d(TAG, "startServices()");
        bleScanner.start(locationCallback);
        advertiser.startAdvertising(connectionCallback);
    }

    private void stopServices() {
        Logger.d(TAG, "stopServices()");
        bleScanner.stop();
        advertiser.stopAdvertising();
    }

    private void updateNotificationText() {
        // The builder exists only after createNotification has run, so the text is reposted only
        // while the notification is shown.
        if (notificationBuilder != null) {
            notificationBuilder.setContentText(getString(getNotificationText()));
            NotificationUtil.postNotification(this, NOTIFY_ID, notificationBuilder.build());
        }
    }

    /**
     * Called from outside after the Bluetooth permission is granted, so the preconditions are
     * checked again.
     */
    public void onBluetoothPermissionGranted() {
        Logger.d(TAG, "onBluetoothPermissionGranted()");
        checkPreconditionsAndUpdateState();
    }

    public void onLocationPermissionGranted() {
        Logger.d(TAG, "onLocationPermissionGranted()");
        checkPreconditionsAndUpdateState();
    }

    public void onLocationSettingsOk() {
        Logger.d(TAG, "onLocationSettingsOk()");
        checkPreconditionsAndUpdateState();
    }

    /**
     * Each check wraps one helper query; a false result maps to its paired error in
     * getBluetoothErrorMap or getLocationErrorMap.
     */
    private class BleNotSupportedCheck implements PreconditionCheck {
        @Override
        public boolean isSatisfied() {
            return bluetoothHelper.hasBleFeature();
        }
    }

    private class BluetoothPermissionCheck implements PreconditionCheck {
        @Override
        public boolean isSatisfied() {
            return bluetoothHelper.hasBluetoothPermission();
        }
    }

    private class BluetoothDisabledCheck implements PreconditionCheck {
        @Override
        public boolean isSatisfied() {
            return bluetoothHelper.isEnabled();
        }
    }

    private class BleMultiAdvCheck implements PreconditionCheck {
        @Override
        public boolean isSatisfied() {
            return bluetoothHelper.supportsAdvertising();
        }
    }

    /**
     * Location checks use LocationUtils with the service as context; permission is checked before
     * the location setting.
     */
    private class LocationPermissionCheck implements PreconditionCheck {
        @Override
        public boolean isSatisfied() {
            return LocationUtils.hasLocationPermission(BleLocationService.this);
        }
    }

    private class LocationServicesCheck implements PreconditionCheck {
        @Override
        public boolean isSatisfied() {
            return LocationUtils.isLocationEnabled(BleLocationService.this);
        }
    }
}
