package app.callback;

import app.location.LocationError;

/**
 * Receives the outcome of a location settings check.
 */
public interface SettingsCallback {

    void onLocationSettingsOk();

    void onLocationSettingsError(LocationError error);

    void onLocationSettingsResultUnspecified();
}
