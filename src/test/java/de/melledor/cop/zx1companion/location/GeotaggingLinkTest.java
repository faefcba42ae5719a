/*
 * Checks the link from BleScanner to Advertiser with no screen involved; the test wires the two
 * together itself. locationCallback passes each fix to the advertiser, or clears the position on
 * null, and both callbacks record their errors and connection changes in events. setUp grants
 * location and Bluetooth permissions, enables the adapter with multiple advertisement support and
 * creates a fresh Advertiser. One test sends a simulated GPS fix from the scanner to the
 * advertiser and on to a connecting camera. The other two turn off location or advertising support
 * and expect exactly one matching error.
 */
package de.melledor.cop.zx1companion.location;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.util.ArrayList;
import java.util.List;

import app.callback.LocationCallback;
import app.location.BleStartError;
import app.location.LocationError;
import standin.BleCentral;
import standin.CameraStandIn;
import tracking.BleScanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleCentral.Air.class)
public class GeotaggingLinkTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locationManager = app.getSystemService(LocationManager.class);
    /**
     * Filled in arrival order by both callbacks, mixing Boolean connection states with
     * LocationError and BleStartError values, so each test compares it with a single List.of.
     */
    private final List<Object> events = new ArrayList<>();
    private Advertiser advertiser;

    // as BleLocationService wires the scanner to the advertiser
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationUpdated(Location location) {
            // A null location clears the advertised position instead of leaving the last fix in
            // place.
            if (location != null) {
                advertiser.updateLocation(location.getLatitude(), location.getLongitude());
            } else {
                advertiser.clearLocation();
            }
        }

        @Override
        public void onError(LocationError error) {
            events.add(error);
        }
    };

    private final Advertiser.ConnectionCallback connectionCallback = new Advertiser.ConnectionCallback() {
        @Override
        public void onConnectionStateChange(boolean isConnected) {
            events.add(isConnected);
        }

        @Override
        public void onError(BleStartError error) {
            events.add(error);
        }
    };

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE);
        ShadowBluetoothAdapter adapter = shadowOf(app.getSystemService(BluetoothManager.class).getAdapter());
        adapter.setEnabled(true);
        adapter.setIsMultipleAdvertisementSupported(true);
        advertiser = new Advertiser(app);
    }

    @Test
    public void aFixFromTheLocationManagerIsReadByTheCamera() throws Exception {
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        new BleScanner(app).start(locationCallback);
        // The scanner starts before the fix is simulated, so its listener is registered in time to
        // receive it.
        advertiser.startAdvertising(connectionCallback);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.1371234);
        fix.setLongitude(-11.5754321);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        // Runs the main looper so the fix reaches the callback and the advertiser before the
        // camera connects.
        shadowOf(getMainLooper()).idle();

        CameraStandIn camera = CameraStandIn.start(app);
        try {
            assertTrue("the camera finds the phone", camera.ble.connect());
            shadowOf(getMainLooper()).idle();
            assertArrayEquals(new double[]{48.1371234, -11.5754321}, camera.ble.readPosition(), 1e-7);
            // Exactly one true: the camera connected once, and neither callback reported an error.
            assertEquals(List.of(true), events);
        } finally {
            // Stopped in finally because this class has no tearDown that stops the camera.
            camera.stop();
        }
    }

    @Test
    public void withLocationOffTheScannerReportsServicesDisabled() {
        shadowOf(locationManager).setLocationEnabled(false);
        new BleScanner(app).start(locationCallback);
        shadowOf(getMainLooper()).idle();
        // No fix and no connection event arrive; the only entry is the location error.
        assertEquals(List.of(LocationError.LOCATION_SERVICES_DISABLED), events);
    }

    @Test
    public void withoutAdvertisingSupportTheAdvertiserReportsItsError() {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setIsMultipleAdvertisementSupported(false);
        advertiser.startAdvertising(connectionCallback);
        // Checked without idling, so the error must be reported during the startAdvertising call
        // itself.
        assertEquals(List.of(BleStartError.BLE_MULTI_ADV_NOT_SUPPORTED), events);
    }
}
