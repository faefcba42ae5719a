/*
 * Drives geotagging end to end under Robolectric, with BleCentral.Air as an extra shadow. setUp
 * gives the phone BLE with multiple advertisement support and location with GPS on, starts a
 * CameraStandIn and opens HomeScreenActivity. activate walks the setup screen in a fixed order and
 * answers each request as granted: Bluetooth permission, the system enable prompt, location
 * permission, then next and finish. The tests then feed GPS fixes through the shadow
 * LocationManager and check three things. The camera connects over BLE and reads the same
 * coordinates, the foreground notification keeps sending after the screen is left, and both the
 * notification action and home's deactivate dialog stop advertising.
 */
package de.melledor.cop.zx1companion.location;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.BLUETOOTH_ADVERTISE;
import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.widget.TextView;

import java.time.Duration;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNotificationManager;

import de.melledor.cop.zx1companion.AppHost;
import de.melledor.cop.zx1companion.HomeScreenActivity;
import de.melledor.cop.zx1companion.R;
import de.melledor.cop.zx1companion.pairing.LocationPairingActivity;

import app.location.GeotaggingLiveData;
import standin.BleCentral;
import standin.CameraStandIn;

/**
 * Geotagging from the home screen: activate, the setup steps, the camera reading the phone's
 * position over BLE, the service in the foreground, and turning it off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BleCentral.Air.class)
public class GeotaggingJobTest {
    /**
     * The helpers share these fields: bluetoothOn changes the adapter's shadow, while activate and
     * geotaggingStatus work on home.
     */
    private AppHost host;
    private CameraStandIn camera;
    private BluetoothAdapter adapter;
    private Activity home;

    @Before
    public void setUp() throws Exception {
        host = new AppHost();
        camera = CameraStandIn.start(host.app);
        // the phone: BLE with advertising, Bluetooth off, location on
        shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The same adapter object is kept so bluetoothOn can later change the state of this exact
        // adapter.
        adapter = host.app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        LocationManager locationManager = host.app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        home = host.start(new Intent(host.app, HomeScreenActivity.class));
    }

    @After
    public void tearDown() {
        // GeotaggingLiveData is switched through a static call, so it is turned off before the
        // camera and host stop; otherwise the next test could start with geotagging enabled.
        GeotaggingLiveData.setEnabled(false);
        camera.stop();
        host.stop();
    }

    /** The user allows what the screen asked for. */
    private void allowRequested(Activity screen) {
        // Reads only the most recent request, so it must run right after the click that caused it.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        shadowOf(host.app).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission comes back granted; the shadow grant above makes later permission
        // checks agree.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[request.requestedPermissions.length]);
        // Runs whatever the screen posts in answer before the next step.
        host.idle();
    }

    private void bluetoothOn() {
        shadowOf(adapter).setEnabled(true);
        // Changing the shadow alone reaches no receiver; this broadcast tells listeners that the
        // state is now on.
        host.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    /** Home's activate, then the setup steps, answered as the user and the system would. */
    private void activate() {
        host.click(home, R.id.geotaggingActivateButton);
        Activity setup = host.next(home);
        assertTrue(setup instanceof LocationPairingActivity);
        host.click(setup, R.id.bluetoothEnableButton);
        allowRequested(setup);
        // the system's prompt to turn Bluetooth on, accepted
        ShadowActivity.IntentForResult prompt = shadowOf(setup).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, prompt.intent.getAction());
        // Bluetooth is on before RESULT_OK is delivered, so the screen finds an enabled adapter
        // when it handles the result.
        bluetoothOn();
        shadowOf(setup).receiveResult(prompt.intent, Activity.RESULT_OK, null);
        host.click(setup, R.id.locationEnableButton);
        allowRequested(setup);
        // next and then finish close the setup, which returns control to home.
        host.click(setup, R.id.nextBtn);
        host.click(setup, R.id.finishBtn);
        assertTrue(setup.isFinishing());
    }

    private void fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        // Both the wall clock and elapsed realtime are set, so the fix carries the current time on
        // both clocks.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(fix);
        host.idle();
    }

    private String geotaggingStatus() {
        return ((TextView) home.findViewById(R.id.geotaggingStatusText)).getText().toString();
    }

    @Test
    public void theCameraReadsThePositionUntilTheNotificationTurnsItOff() {
        activate();
        // These coordinates have seven decimals, and the 1e-7 delta below leaves room for loss
        // only in that last digit.
        fix(48.1371234, -11.5754321);
        assertTrue("the camera finds the phone", camera.ble.connect());
        // Lets the connection's callbacks run before the position is read.
        host.idle();
        assertArrayEquals(new double[]{48.1371234, -11.5754321}, camera.ble.readPosition(), 1e-7);
        assertEquals(host.app.getString(R.string.location_sending), geotaggingStatus());

        // no screen bound any more: the service keeps sending in the foreground
        host.leave();
        ShadowNotificationManager notifications = shadowOf(host.app.getSystemService(NotificationManager.class));
        // The foreground notification is looked up by id 2, and its text must equal the status
        // home showed.
        Notification notification = notifications.getNotification(2);
        assertEquals(host.app.getString(R.string.location_sending),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        host.idleFor(Duration.ofSeconds(10)); // the app asks for a fix every 10 s
        // A second fix after the 10 s wait must replace the first one in what the camera reads.
        fix(48.2, -11.6);
        assertArrayEquals(new double[]{48.2, -11.6}, camera.ble.readPosition(), 1e-7);

        // Sends the notification's first action as a tap would; this must clear the flag, remove
        // notification 2 and stop advertising.
        host.send(notification.actions[0].actionIntent);
        assertFalse(GeotaggingLiveData.isEnabled());
        assertNull(notifications.getNotification(2));
        // The camera drops its link first, so a failed connect shows that advertising stopped, not
        // that a link was already open.
        camera.ble.disconnect();
        assertFalse("the phone stopped advertising", camera.ble.connect());
    }

    @Test
    public void homesDeactivateDialogTurnsItOff() {
        // a phone set up before: activate starts the service at once
        shadowOf(host.app).grantPermissions(ACCESS_FINE_LOCATION, BLUETOOTH_CONNECT, BLUETOOTH_ADVERTISE);
        // With permissions granted and Bluetooth on beforehand, activate needs no setup screen;
        // the connect straight after the click shows that the service is already running.
        bluetoothOn();
        host.click(home, R.id.geotaggingActivateButton);
        assertTrue(camera.ble.connect());
        camera.ble.disconnect();

        host.click(home, R.id.geotaggingDeactivateButton);
        // The dialog is found by its fragment tag and then confirmed with its positive button.
        DialogFragment dialog = (DialogFragment) ((HomeScreenActivity) home).getSupportFragmentManager()
                .findFragmentByTag("deactivate_geotagging_fragment");
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmation's work and the status update run before the checks.
        host.idle();
        assertEquals(host.app.getString(R.string.home_geotagging_off), geotaggingStatus());
        assertFalse("the phone stopped advertising", camera.ble.connect());
    }
}
