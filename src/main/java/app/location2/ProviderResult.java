/*
 * Immutable outcome of starting framework updates: an error state, which is NONE on success, plus
 * an optional fix.
 */
package app.location2;

import android.location.Location;

import androidx.annotation.Nullable;

import app.location.LocationError;

public class ProviderResult {
    private final LocationError state;
    private final Location location;

    /**
     * Failure results carry no location.
     */
    ProviderResult(LocationError state) {
        this(state, null);
    }

    LocationError getState() {
        return this.state;
    }

    Location getLocation() {
        return this.location;
    }

    ProviderResult(LocationError state, @Nullable Location location) {
        this.state = state;
        this.location = location;
    }
}
