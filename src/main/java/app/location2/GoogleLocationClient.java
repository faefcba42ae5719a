package app.location2;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Looper;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import app.callback.LocationCallback;
import app.callback.SettingsCallback;
import app.core.Logger;
import app.location.LocationError;
import app.location.LocationUtils;

import g1.b_2;
import g1.d_2;
import g1.e_2;
import g1.f_2;
import g1.g_2;

/**
 * Client over Google Play services location. Starting updates first runs a settings check, and
 * updates are requested only once that check succeeds.
 */
class GoogleLocationClient extends app.location2.LocationClient {

    // status codes reported by the location settings check
    private static final int RESOLUTION_REQUIRED = 6;
    private static final int SETTINGS_CHANGE_UNAVAILABLE = 8502;

    private final b_2 fusedClient;

    private boolean updatesStarted;

    private final d_2 updatesCallback = new d_2() {

        @Override
        public void b(LocationResult locationResult) {
            setLocation2(locationResult.a());
        }

        @Override
        public void a(LocationAvailability locationAvailability) {
            var message = "onLocationAvailability(" + locationAvailability.a() + ")";
            Logger.debug("GoogleLocationClient", message);

            // When availability is lost, disabled location services take precedence over a missing
            // permission. With neither, a null location is published instead of an error.
            if (!locationAvailability.a()) {
                if (!LocationUtils.isLocationEnabled(getContext())) {
                    notifyLocationError2(LocationError.LOCATION_SERVICES_DISABLED);
                } else if (!LocationUtils.hasLocationPermission(getContext())) {
                    notifyLocationError2(LocationError.LOCATION_PERMISSION_DENIED);
                } else {
                    setLocation2(null);
                }
            }
        }
    };

    GoogleLocationClient(Context context, LocationCallback listener, SettingsCallback settingsListener) {
        super(context, listener, settingsListener);
        fusedClient = e_2.a(context);
        updatesStarted = false;
    }

    // request used for both the updates and the settings check
    private LocationRequest createLocationRequest() {
        final var request = LocationRequest.a();
        request.p(10000L);
        request.r(1.0f);
        request.q(100);
        return request;
    }

    private f_2 buildSettingsRequest() {
        final var builder = new f_2.a_2();
        builder.a(createLocationRequest());
        return builder.b();
    }

    private j1.g_2 getSettingsClient() {
        return getSettingsClient(getContext());
    }

    private j1.g_2 getSettingsClient(Context context) {
        final var client = e_2.b(context);
        return client.b(buildSettingsRequest());
    }

    private void handleSettingsResult(Activity activity, int requestCode, j1.g_2<?> result) {
        try {
            // Throws when the settings are not satisfied. Returning normally means all of them
            // are.
            result.i(s0.b_2.class);

            // success: all location settings satisfied
            notifySettingsOk();
        } catch (s0.b_2 exception) {
            final var statusCode = exception.b();
            LocationError state;
            switch (statusCode) {
                case RESOLUTION_REQUIRED:
                    state = LocationError.OTHER_ERROR;
                    try {
                        // location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog
                        s0.f_2 resolvable = (s0.f_2) exception;
                        // Show the dialog by calling startResolutionForResult()
                        resolvable.c(
                                activity,
                                requestCode
                        );
                        // No settings callback is sent here. The outcome comes back through the
                        // activity result for requestCode.
                        return;
                    } catch (IntentSender.SendIntentException e) {
                        String message = "startResolutionForResult() failed";
                        Logger.errorWithThrowable("GoogleLocationClient", message, e);
                    } catch (ClassCastException e) {
                        String mesage = "casting failed";
                        Logger.errorWithThrowable("GoogleLocationClient", mesage, e);
                    }
                    // Launching the resolution failed, so the OTHER_ERROR set above is reported.
                    break;
                case  SETTINGS_CHANGE_UNAVAILABLE:
                    // statusCode: SETTINGS_CHANGE_UNAVAILABLE
                    Logger.warning("GoogleLocationClient", "SETTINGS_CHANGE_UNAVAILABLE");
                    state = LocationError.LOCATION_SERVICES_DISABLED;
                    break;
                default:
                    Logger.warning("GoogleLocationClient", "Unexpected status code: " + statusCode);
                    state = LocationError.OTHER_ERROR;
                    break;
            }

            notifySettingsError(state);
        }
    }

    private void onStartUpdatesFailed(Exception exception) {
        updatesStarted = false;
        notifyLocationErrorWithException(LocationError.OTHER_ERROR, exception);
    }

    private void onSettingsSatisfied(g_2 locationSettingsResponse) {
        startFusedUpdates();
    }

    /**
     * Reported as a location error, not a settings error, because this check runs from
     * startUpdates.
     */
    private void onSettingsCheckFailed(Exception exception) {
        notifyLocationErrorWithException(LocationError.OTHER_ERROR, exception);
    }

    private void startFusedUpdates() {
        if (!updatesStarted) {
            Logger.debug("GoogleLocationClient", "startLocationUpdates()");
            try {
                j1.g_2 task = fusedClient.c(
                        createLocationRequest(),
                        updatesCallback,
                        Looper.getMainLooper()
                );

                // Set right after the request is issued, before it completes. A later failure
                // resets it in onStartUpdatesFailed, and a SecurityException leaves it false.
                updatesStarted = true;

                task.d(
                        this::onStartUpdatesFailed
                );
            } catch (SecurityException exception) {
                notifyLocationErrorWithException(LocationError.LOCATION_PERMISSION_DENIED, exception);
            }
        }
    }

    /**
     * Skipped while updates run, so repeated startUpdates calls do not issue another settings
     * check.
     */
    private void ensureLocationSettings() {
        if (!updatesStarted) {
            j1.g_2 task = getSettingsClient();
            task.e(
                    response -> onSettingsSatisfied((g_2) response)
            );
            task.d(
                    this::onSettingsCheckFailed
            );
        }
    }

    private void stopFusedUpdates() {
        if (updatesStarted) {
            Logger.debug("GoogleLocationClient", "stopLocationUpdates()");
            fusedClient.d(updatesCallback);
            updatesStarted = false;
        }
    }

    @Override
    public void stopUpdates() {
        stopFusedUpdates();
    }

    @Override
    public void checkLocationSettings(
            Activity activity,
            int requestCode) {
        Logger.debug("GoogleLocationClient", "Check location settings");
        // Uses the activity as context here, whereas startUpdates uses the client's stored
        // context.
        var task = getSettingsClient(activity);
        task.a(
                activity,
                taskResult -> handleSettingsResult(activity, requestCode, taskResult)
        );
    }

    @Override
    public void startUpdates() {
        ensureLocationSettings();
    }
}
