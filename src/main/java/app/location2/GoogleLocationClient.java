/*
 * Delivers location fixes through the Google Play Services fused location provider. startUpdates
 * first runs a location-settings check, and only on success registers updatesCallback on the main
 * looper. A failed check or a failed registration is reported as a location error.
 * checkLocationSettings runs the same check for an activity. When the user can fix the settings,
 * it launches the resolution dialog with the caller's request code instead of reporting a result.
 * The updatesStarted flag prevents duplicate registrations and is reset on stop or when the
 * registration task fails.
 */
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

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.Task;

class GoogleLocationClient extends LocationClient {

    /**
     * Created once from the context and used both to register and to remove updatesCallback.
     */
    private final FusedLocationProviderClient fusedClient;

    /**
     * Set as soon as the registration request is issued, not when it succeeds;
     * onStartUpdatesFailed resets it.
     */
    private boolean updatesStarted;

    private final com.google.android.gms.location.LocationCallback updatesCallback = new com.google.android.gms.location.LocationCallback() {

        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Forwards only the newest fix of each result batch.
            setLocation(locationResult.getLastLocation());
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Logger.debug("GoogleLocationClient", "onLocationAvailability(" + locationAvailability.isLocationAvailable() + ")");

            // When fixes become unavailable, the cause is checked in order: location switched off,
            // then missing permission; otherwise a null location is stored and published. An
            // availability of true is only logged.
            if (!locationAvailability.isLocationAvailable()) {
                if (!LocationUtils.isLocationEnabled(getContext())) {
                    notifyLocationError(LocationError.LOCATION_SERVICES_DISABLED);
                } else if (!LocationUtils.hasLocationPermission(getContext())) {
                    notifyLocationError(LocationError.LOCATION_PERMISSION_DENIED);
                } else {
                    setLocation(null);
                }
            }
        }
    };

    GoogleLocationClient(Context context, LocationCallback listener, SettingsCallback settingsListener) {
        super(context, listener, settingsListener);
        fusedClient = LocationServices.getFusedLocationProviderClient(context);
        updatesStarted = false;
    }

    // request used for both the updates and the settings check
    private LocationRequest createLocationRequest() {
        // Ten-second interval, one-metre minimum displacement and high accuracy; the settings
        // check builds its request from this same method, so it tests exactly what the updates ask
        // for.
        final var request = LocationRequest.create();
        request.setInterval(10000L);
        request.setSmallestDisplacement(1.0f);
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return request;
    }

    private LocationSettingsRequest buildSettingsRequest() {
        final var builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(createLocationRequest());
        return builder.build();
    }

    private Task requestSettingsCheck() {
        return requestSettingsCheck(getContext());
    }

    /**
     * Takes an explicit context so checkLocationSettings can pass the activity instead of the
     * stored context.
     */
    private Task requestSettingsCheck(Context context) {
        final var client = LocationServices.getSettingsClient(context);
        return client.checkLocationSettings(buildSettingsRequest());
    }

    private void handleSettingsResult(Activity activity, int requestCode, Task<?> result) {
        try {
            // getResult rethrows a failed check as ApiException, which sends it into the
            // status-code switch below.
            result.getResult(ApiException.class);

            // success: all location settings satisfied
            notifySettingsOk();
        } catch (ApiException exception) {
            final var statusCode = exception.getStatusCode();
            LocationError state;
            switch (statusCode) {
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    // This default is used only when launching the resolution fails and control
                    // falls through to the break.
                    state = LocationError.OTHER_ERROR;
                    try {
                        // location settings are not satisfied, but this can be fixed
                        // by showing the user a dialog
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        // Show the dialog by calling startResolutionForResult()
                        resolvable.startResolutionForResult(
                                activity,
                                requestCode
                        );
                        // Returning skips notifySettingsError; the outcome comes back to the
                        // activity under requestCode.
                        return;
                    } catch (IntentSender.SendIntentException e) {
                        Logger.errorWithThrowable("GoogleLocationClient", "startResolutionForResult() failed", e);
                    } catch (ClassCastException e) {
                        Logger.errorWithThrowable("GoogleLocationClient", "casting failed", e);
                    }
                    break;
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    // statusCode: SETTINGS_CHANGE_UNAVAILABLE
                    Logger.warning("GoogleLocationClient", "SETTINGS_CHANGE_UNAVAILABLE");
                    // Example: when the settings cannot be changed on the device, the status
                    // SETTINGS_CHANGE_UNAVAILABLE is reported as LOCATION_SERVICES_DISABLED.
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

    private void onSettingsSatisfied(LocationSettingsResponse locationSettingsResponse) {
        startFusedUpdates();
    }

    /**
     * Leaves updatesStarted untouched, since it is still false whenever the settings check fails.
     */
    private void onSettingsCheckFailed(Exception exception) {
        notifyLocationErrorWithException(LocationError.OTHER_ERROR, exception);
    }

    private void startFusedUpdates() {
        if (!updatesStarted) {
            Logger.debug("GoogleLocationClient", "startLocationUpdates()");
            try {
                Task task = fusedClient.requestLocationUpdates(
                        createLocationRequest(),
                        updatesCallback,
                        Looper.getMainLooper()
                );

                // Set right after the request is issued, so a second start before the task
                // completes does nothing.
                updatesStarted = true;

                task.addOnFailureListener(
                        this::onStartUpdatesFailed
                );
            } catch (SecurityException exception) {
                // A missing permission throws here synchronously, before updatesStarted is set, so
                // a later start can retry.
                notifyLocationErrorWithException(LocationError.LOCATION_PERMISSION_DENIED, exception);
            }
        }
    }

    /**
     * Skipped while updates run; otherwise the check uses the stored context, and its success
     * starts the fused updates.
     */
    private void ensureLocationSettings() {
        if (!updatesStarted) {
            Task task = requestSettingsCheck();
            task.addOnSuccessListener(
                    response -> onSettingsSatisfied((LocationSettingsResponse) response)
            );
            task.addOnFailureListener(
                    this::onSettingsCheckFailed
            );
        }
    }

    private void stopFusedUpdates() {
        if (updatesStarted) {
            Logger.debug("GoogleLocationClient", "stopLocationUpdates()");
            fusedClient.removeLocationUpdates(updatesCallback);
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
        var task = requestSettingsCheck(activity);
        // Registering with the activity ties the listener to the activity's lifecycle, so the
        // listener is dropped if the activity stops before the check completes.
        task.addOnCompleteListener(
                activity,
                taskResult -> handleSettingsResult(activity, requestCode, taskResult)
        );
    }

    @Override
    public void startUpdates() {
        // Starting always goes through the settings check; registration happens asynchronously
        // once the check succeeds.
        ensureLocationSettings();
    }
}
