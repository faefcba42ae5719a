/*
 * Checks that LocationStatusLiveData, while observed, turns the service's sticky state broadcast
 * into a StatusInfo that carries the state and both errors.
 */
package app.core;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.location.BleStartError;
import app.location.LocationError;
import app.location.ServiceState;

@RunWith(RobolectricTestRunner.class)
public class LocationStatusLiveDataTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void followsTheServicesStateBroadcast() {
        LocationStatusLiveData status = new LocationStatusLiveData(context);
        // An empty observer makes the LiveData active for the test.
        status.observeForever(info -> { });

        LocalBroadcastHelper.getInstance(context).sendSticky(new Intent("BleLocationService.action.STATE_CHANGED")
                .putExtra(".extra.STATE", ServiceState.ERROR)
                .putExtra(".extra.BLUETOOTH_ERROR", BleStartError.NONE)
                .putExtra(".extra.LOCATION_ERROR", LocationError.LOCATION_PERMISSION_DENIED));
        // Delivery goes through the main looper, so its queued work is run before the value is
        // read.
        shadowOf(getMainLooper()).idle();

        // Had no broadcast arrived, getValue would return null and the next line would fail.
        StatusInfo info = status.getValue();
        assertEquals(ServiceState.ERROR, info.state);
        assertEquals(LocationError.LOCATION_PERMISSION_DENIED, info.locationError);
        assertEquals(BleStartError.NONE, info.bluetoothError);
    }
}
