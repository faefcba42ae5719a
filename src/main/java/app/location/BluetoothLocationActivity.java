/*
 * Base activity that walks the user through Bluetooth and location permissions and settings, and
 * passes each grant and settings outcome to the BLE location service reached through
 * serviceClient. A Bluetooth check asks for permissions first and tries to switch Bluetooth on
 * only once they are held. A location check requests permissions or goes straight to the settings
 * check. Permission grants arrive in onPermissionsGranted, which resumes the matching flow. The
 * settings result comes back through onActivityResult under request code 2. onCreate must run
 * before any check, because it creates the helpers and the service client that every flow uses.
 */
package app.location;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;

import de.melledor.cop.zx1companion.NsdHelperService;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.common.ServiceClient;
import de.melledor.cop.zx1companion.filetransfer.FileTransferService;
import de.melledor.cop.zx1companion.location.BleLocationService;

import java.util.List;

import app.core.BluetoothHelper;
import app.core.Logger;
import app.callback.SettingsCallback;
import app.settings.LocationSettingsChecker;

public abstract class BluetoothLocationActivity extends PermissionAwareActivity implements SettingsCallback {

    protected ServiceClient serviceClient;

    private static final String[] locationPermissions = new String[]{
            ACCESS_COARSE_LOCATION,
            ACCESS_FINE_LOCATION
    };

    /**
     * This callback only logs the result code. A refused request is not retried here, and a later
     * check would launch it again.
     */
    private final ActivityResultCallback<ActivityResult> bluetoothEnableCallback =
            result -> onBluetoothEnableResult(result);

    /**
     * Registered in a field initializer, so registration happens while the activity is being
     * constructed, before it is started, as AndroidX requires for result launchers.
     */
    private final ActivityResultLauncher<Intent> bluetoothEnableLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), bluetoothEnableCallback);

    private void onBluetoothEnableResult(ActivityResult result) {
        Logger.debug(getLogTag(), "Bluetooth enable callback: resultCode=" + result.getResultCode());
    }


    private LocationSettingsChecker locationSettingsChecker;

    private BluetoothHelper bluetoothHelper;

    /**
     * Three cases. If Bluetooth is already on, nothing happens. If the permission is held, the
     * system enable dialog is launched. Without the permission it only logs, because the
     * permission request is left to ensureBluetoothPermissions.
     */
    private void ensureBluetoothEnabled() {
        if (bluetoothHelper.isEnabled()) {
            Logger.debug(getLogTag(), "checkBluetoothSettings(): Bluetooth enabled");

        } else if (bluetoothHelper.hasBluetoothPermission()) {
            Logger.debug(getLogTag(), "checkBluetoothSettings(): Try to enable Bluetooth");

            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            bluetoothEnableLauncher.launch(enableBtIntent, null);

        } else {
            Logger.info(getLogTag(), "checkBluetoothSettings(): No permissions to enable Bluetooth");
        }
    }

    /**
     * Returns true only when the permissions are already held. Otherwise it starts a request and
     * returns false so the caller stops, and the flow resumes in onPermissionsGranted via
     * enableBluetoothServices.
     */
    private boolean ensureBluetoothPermissions() {
        if (bluetoothHelper.hasBluetoothPermission()) {
            Logger.debug(getLogTag(), "checkBluetoothPermissions(): permissions granted");
            return true;

        } else {
            Logger.debug(getLogTag(), "checkBluetoothPermissions(): request permissions");
            requestPermissionsWithRationale(getBluetoothRationale(), bluetoothPermissions);
            return false;
        }
    }

    private static final String[] bluetoothPermissions = new String[]{
            BLUETOOTH_CONNECT,
            BLUETOOTH_ADVERTISE
    };

    /**
     * super runs first so the pending-request flag is cleared. Location takes precedence: if a
     * grant list holds both location and Bluetooth permissions, only the location flow continues.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> permissions) {
        super.onPermissionsGranted(requestCode, permissions);
        if (permissions.contains(ACCESS_COARSE_LOCATION) || permissions.contains(ACCESS_FINE_LOCATION)) {
            enableLocationServices();

        } else if (permissions.contains(BLUETOOTH_CONNECT) || permissions.contains(BLUETOOTH_ADVERTISE)) {
            enableBluetoothServices();
        }
    }

    @Override
    public void onLocationSettingsResultUnspecified() {
        Logger.debug(getLogTag(), "onLocationSettingsResultUnspecified()");
    }

    @Override
    public void onLocationSettingsOk() {
        Logger.debug(getLogTag(), "onLocationSettingsOk()");
        // If findService yields null, for example before the service is bound, the settings event
        // is dropped rather than queued.
        BleLocationService service = (BleLocationService) serviceClient.findService(BleLocationService.class);
        if (service != null) {
            service.onLocationSettingsOk();
        }
    }

    @Override
    public void onLocationSettingsError(LocationError error) {
        Logger.debug(getLogTag(), "onLocationSettingsError(" + error + ")");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Code 2 matches the request code passed to checkSettings in checkLocationSettings. Any
        // result other than RESULT_OK, cancellation included, is reported as
        // LOCATION_SERVICES_DISABLED.
        if (requestCode == 2) {
            if (resultCode == RESULT_OK) {
                onLocationSettingsOk();

            } else {
                onLocationSettingsError(LocationError.LOCATION_SERVICES_DISABLED);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean isPermanentlyDenied(String permission) {
        boolean result = super.isPermanentlyDenied(permission);

        // Fine location is not treated as permanently denied when the activity was paused during
        // the request and more than 500 ms passed. In that case onPermissionsDenied shows no
        // app-settings dialog for it. Coarse location and the Bluetooth permissions are not
        // affected.
        if (result && ACCESS_FINE_LOCATION.equals(permission) && isDeniedAfterDelay()) {
            result = false;
        }
        return result;
    }

    public void checkBluetoothPermissionsAndSettings() {
        Logger.debug(getLogTag(), "checkBluetoothPermissionsAndSettings()");
        if (ensureBluetoothPermissions()) {
            ensureBluetoothEnabled();
        }
    }

    /**
     * Fine location always suffices. Coarse alone suffices only when checkCoarseLocation is false.
     * For example, with only coarse granted, false goes on to the settings check, while true
     * requests both permissions again.
     */
    public void checkLocationPermissionsAndSettings(boolean checkCoarseLocation) {
        Logger.debug(getLogTag(), "checkLocationPermissionsAndSettings()");

        if (hasPermissions(ACCESS_FINE_LOCATION)
                || (hasPermissions(ACCESS_COARSE_LOCATION) && !checkCoarseLocation)) {
            checkLocationSettings();

        } else {
            requestPermissionsWithRationale(getLocationRationale(), locationPermissions);
        }
    }

    protected void checkLocationSettings() {
        Logger.debug(getLogTag(), "checkLocationSettings()");
        // The activity serves as both the host and the SettingsCallback, so the outcome returns
        // through onActivityResult or the callback methods above.
        locationSettingsChecker.checkSettings(this, 2, this);
    }

    private String getBluetoothRationale() {
        return getString(R.string.bluetooth_permission_request_rationale);
    }

    private String getLocationRationale() {
        final int rationaleId;
        // From API 28 the rationale text depends on the global geotagging flag. Older versions
        // always use the geotagging text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) rationaleId = GeotaggingLiveData.isEnabled() ?
                R.string.location_permission_request_rationale_geotagging_and_network_name :
                R.string.location_permission_request_rationale_network_name;
        else rationaleId = R.string.location_permission_request_rationale_geotagging;
        return getString(rationaleId);
    }

    /**
     * The service is told about the grant before the settings check starts, so it already knows
     * the permission state when onLocationSettingsOk arrives.
     */
    public void enableLocationServices() {
        // inform the ble service about the granted permissions
        BleLocationService service = (BleLocationService) serviceClient.findService(BleLocationService.class);
        if (service != null) service.onLocationPermissionGranted();

        checkLocationSettings();
    }

    private void enableBluetoothServices() {
        // inform the ble service about the granted permissions
        BleLocationService service = (BleLocationService) serviceClient.findService(BleLocationService.class);
        if (service != null) service.onBluetoothPermissionGranted();

        ensureBluetoothEnabled();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // These helpers are created here and not in field initializers, because they take the
        // activity as a Context.
        locationSettingsChecker = new LocationSettingsChecker(this);
        bluetoothHelper = new BluetoothHelper(this);

        // No ServiceCallback is passed, so this class finds services on demand with findService
        // rather than being told when they are ready.
        serviceClient = new ServiceClient(this, getLifecycle(), null,
                BleLocationService.class,
                NsdHelperService.class,
                FileTransferService.class
        );
    }
}
