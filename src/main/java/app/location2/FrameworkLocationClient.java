/*
 * Delivers location fixes through the platform LocationManager, with a ProviderSelector that picks
 * a provider and registers this object as its listener. startUpdates asks the selector to begin
 * updates. A failure state is reported as a location error, while success sets updatesStarted and
 * forwards any cached fresh fix. Provider enable and disable callbacks re-run provider selection
 * and switch registrations when the preferred provider changes. The updatesStarted flag gates
 * incoming fixes, so fixes that arrive after stopUpdates are dropped. checkLocationSettings
 * reports a missing permission directly and, when location is off, shows a dialog that can open
 * the system location settings.
 */
package app.location2;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.location.LocationListenerCompat;

import app.callback.LocationCallback;
import app.callback.SettingsCallback;
import app.core.Logger;
import app.location.LocationError;
import app.location.LocationUtils;

import de.melledor.cop.zx1companion.R;

import java.util.List;

class FrameworkLocationClient extends LocationClient
        implements LocationListenerCompat {

    /**
     * Owns the LocationManager registration; this client is passed in as the listener, so the
     * platform callbacks below arrive through it.
     */
    private final ProviderSelector selector;

    /**
     * True only between a successful start and the next stop; each callback reads it to decide
     * whether to act.
     */
    private boolean updatesStarted;

    FrameworkLocationClient(Context context, LocationCallback listener, SettingsCallback settingsListener) {
        super(context, listener, settingsListener);

        updatesStarted = false;

        selector = new ProviderSelector(context, this);
    }

    /**
     * Returns the system location-settings intent only when some activity resolves it, otherwise
     * null, in which case the dialog offers just an OK button.
     */
    private Intent createSettingsIntent() {
        var packageManager = getContext().getPackageManager();
        if (packageManager != null) {
            var intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            var component = intent.resolveActivity(packageManager);
            if (component != null) {
                Logger.debug("AndroidLocationClient", "Component to handle location settings: " + component.getClassName());
                return intent;
            } else {
                Logger.debug("AndroidLocationClient", "No location settings available");
            }
        }

        return null;
    }

    private static void openLocationSettings(
            Activity activity,
            Intent intent,
            DialogInterface dialog,
            int which) {
        activity.startActivity(intent);
        dialog.dismiss();
    }

    private static void dismissDialogOk(
            DialogInterface dialog,
            int which) {
        dialog.dismiss();
    }

    private static void dismissDialog(
            DialogInterface dialog,
            int which) {
        dialog.dismiss();
    }

    /**
     * Runs on every dismissal, whether after either button or a cancel, so once the dialog closes
     * the settings callback receives an unspecified result.
     */
    private void onLocationDialogDismissed(DialogInterface dialog) {
        notifySettingsUnspecified();
    }

    private void showEnableLocationDialog(Activity activity) {
        Logger.debug("AndroidLocationClient", "Show dialog to enable location");
        var builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.enable_location_title);
        builder.setMessage(R.string.enable_location_message);
        // Cancelable lets back or an outside tap close the dialog, and that path still reaches the
        // dismiss listener.
        builder.setCancelable(true);
        builder.setOnDismissListener(this::onLocationDialogDismissed);
        var settingsIntent = this.createSettingsIntent();
        if (settingsIntent != null) {
            builder.setNegativeButton(
                    R.string.cancel_btn,
                    FrameworkLocationClient::dismissDialog
            );
            builder.setPositiveButton(
                    R.string.enable_location_settings_button,
                    (dialog, which) -> openLocationSettings(
                            activity,
                            settingsIntent,
                            dialog,
                            which
                    )
            );
        } else {
            builder.setPositiveButton(
                    android.R.string.ok,
                    FrameworkLocationClient::dismissDialogOk
            );
        }

        builder.create().show();
    }

    private void requestLocationUpdates() {
        requestLocationUpdatesFrom(null);
    }

    /**
     * A null provider lets the selector choose one. The call does nothing while updates are
     * running, which is why a provider switch must stop first.
     */
    private void requestLocationUpdatesFrom(String provider) {
        if (!updatesStarted) {
            Logger.debug("AndroidLocationClient", "startLocationUpdates(" + provider + ")");

            ProviderResult result = selector.startUpdates(provider);
            var state = result.getState();
            if (state != LocationError.NONE) {
                Logger.warning("AndroidLocationClient", "Location updates not started: " + state);
                notifyLocationError(state);
                updatesStarted = false;
            } else {
                // The flag is set before the cached fix is forwarded, because onLocationChanged
                // drops fixes while it is false.
                updatesStarted = true;
                var location = result.getLocation();
                if (location != null) {
                    onLocationChanged(location);
                }
            }
        }
    }

    private void stopLocationUpdates() {
        if (updatesStarted) {
            Logger.debug("AndroidLocationClient", "stopLocationUpdates()");
            // Clearing the flag first means any fix delivered before removeUpdates completes is
            // ignored.
            updatesStarted = false;

            clearLocation();

            selector.removeUpdates();
        }
    }

    /**
     * Re-evaluates the provider choice. Example: while running on network, if gps becomes enabled
     * and is preferred, the old registration is removed and a new one starts on gps. If the
     * preferred provider equals the current one, nothing changes.
     */
    private void updateProvider() {
        if (updatesStarted) {
            final var preferredProvider = selector.choosePreferredProvider();
            final var currentProvider = selector.getActiveProvider();

            Logger.debug("AndroidLocationClient", "Update provider: preferred='" + preferredProvider
                    + "', current='" + currentProvider + "'");

            if (preferredProvider != null) {
                // switch only if the preferred provider differs from the current one
                if (!preferredProvider.equals(currentProvider)) {
                    stopLocationUpdates();

                    requestLocationUpdatesFrom(preferredProvider);
                }
            } else {
                // preferred provider == null

                Logger.warning("AndroidLocationClient", "Location error: no suitable provider found");
                // The error goes out before stopping; the stop then clears the stored location and
                // unregisters the listener.
                notifyLocationError(LocationError.LOCATION_SERVICES_DISABLED);
                stopLocationUpdates();
            }
        }
    }

    @Override
    public void stopUpdates() {
        stopLocationUpdates();
    }

    @Override
    public void checkLocationSettings(
            Activity activity,
            int requestCode) {
        // check if we have the necessary permissions
        if (LocationUtils.hasLocationPermission(getContext())) {
            // Permission is checked first, so a denied permission is reported even when location
            // is also switched off.
            if (LocationUtils.isLocationEnabled(getContext())) {
                Logger.debug("AndroidLocationClient", "Location settings OK");
                notifySettingsOk();
            } else {
                // No settings result is sent here; it comes from the dialog's dismiss listener.
                showEnableLocationDialog(activity);
            }
        } else {
            Logger.debug("AndroidLocationClient", "Location settings NOK: permissions missing");
            notifySettingsError(LocationError.LOCATION_PERMISSION_DENIED);
        }
    }

    @Override
    public void startUpdates() {
        requestLocationUpdates();
    }

    @Override
    public void onFlushComplete(int requestCode) {
        Logger.debug("AndroidLocationClient", "Flush completed: " + requestCode);
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.debug("AndroidLocationClient", "Location changed: " + location);
        if (updatesStarted) {
            setLocation(location);
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.debug("AndroidLocationClient", "Provider disabled: " + provider);
        if (updatesStarted) {
            updateProvider();
        }
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.debug("AndroidLocationClient", "Provider enabled: " + provider);
        if (updatesStarted) {
            updateProvider();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Defers to the interface's default handling, so status changes never trigger a provider
        // switch.
        LocationListenerCompat.super.onStatusChanged(provider, status, extras);
    }

    @Override
    public void onLocationChanged(List list) {
        // For a batch of fixes, only the last element is forwarded; an empty batch is ignored.
        if (list.size() > 0) {
            onLocationChanged((Location) list.get(list.size() - 1));
        }
    }
}
