/*
 * Base for location clients. It holds the context, the location and settings callbacks and the
 * last published location. Its notify helpers route every error, settings result and fix through
 * one place. Subclasses implement starting, stopping and the settings check.
 */
package app.location2;

import android.app.Activity;
import android.content.Context;
import android.location.Location;

import app.callback.LocationCallback;
import app.callback.SettingsCallback;
import app.core.Logger;
import app.location.LocationError;

public abstract class LocationClient {

    private final Context context;
    private final LocationCallback listener;
    private final SettingsCallback settingsListener;
    /**
     * Last fix passed to setLocation; set to null by clearLocation and by both location-error
     * notifications.
     */
    private Location lastLocation;

    LocationClient(Context context, LocationCallback listener, SettingsCallback settingsListener) {
        this.context = context;

        this.listener = listener;
        this.settingsListener = settingsListener;
    }

    public abstract void stopUpdates();

    public abstract void checkLocationSettings(Activity activity, int requestCode);

    public abstract void startUpdates();

    public void clearLocation() {
        lastLocation = null;
    }

    Context getContext() {
        return context;
    }

    /**
     * Errors drop the stored fix before the listener hears about them.
     */
    void notifyLocationError(LocationError error) {
        Logger.warning("LocationProviderClient", "notifyLocationError(" + error + ")");
        clearLocation();
        listener.onError(error);
    }

    void notifyLocationErrorWithException(LocationError error, Throwable throwable) {
        Logger.errorWithThrowable("LocationProviderClient", "notifyLocationError(" + error + ")", throwable);
        clearLocation();
        listener.onError(error);
    }

    /**
     * Settings results go to the separate settings callback and leave the stored location
     * untouched.
     */
    void notifySettingsError(LocationError error) {
        Logger.warning("LocationProviderClient", "notifyLocationSettingsError(" + error + ")");
        settingsListener.onLocationSettingsError(error);
    }

    void notifySettingsOk() {
        Logger.debug("LocationProviderClient", "notifyLocationSettingsOk()");
        settingsListener.onLocationSettingsOk();
    }

    void notifySettingsUnspecified() {
        Logger.debug("LocationProviderClient", "notifyLocationSettingsResultUnspecified()");
        settingsListener.onLocationSettingsResultUnspecified();
    }

    /**
     * A null location is stored and passed on as given.
     */
    void setLocation(Location location) {
        Logger.debug("LocationProviderClient", "setLocation(" + location + ")");

        lastLocation = location;
        listener.onLocationUpdated(location);
    }
}
