package app.settings;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import app.callback.LocationCallback;
import app.callback.SettingsCallback;
import app.core.Logger;
import app.location.LocationError;
import app.location2.LocationClientFactory;

/**
 * Checks the location settings for an activity through the location client that
 * LocationClientFactory picks: Google Play services resolve them with their own dialog (the result
 * comes back to the activity under requestCode), the framework client asks the user to open the
 * location settings. The outcome reaches the given SettingsCallback.
 */
public class LocationSettingsChecker {

    private static final String TAG = "LocationSettingsChecker";

    private final LocationClientFactory clientFactory;

    // A settings check starts no updates, so nothing arrives here but is logged.
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationUpdated(Location location) {
            Logger.d(TAG, "onLocationUpdated(" + location + ")");
        }

        @Override
        public void onError(LocationError error) {
            Logger.w(TAG, "onError(" + error + ")");
        }
    };

    public LocationSettingsChecker(Context context) {
        clientFactory = new LocationClientFactory(context);
    }

    public void checkSettings(Activity activity, int requestCode, SettingsCallback callback) {
        Logger.d(TAG, "checkSettings(" + requestCode + ")");
        clientFactory.createClient(locationCallback, callback).checkLocationSettings(activity, requestCode);
    }
}
