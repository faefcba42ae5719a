package app.callback;

import android.location.Location;

import app.location.LocationError;

/**
 * Receives the results of location updates. The location may be null when no fix is available.
 */
public interface LocationCallback {

    void onLocationUpdated(Location location);

    void onError(LocationError error);
}
