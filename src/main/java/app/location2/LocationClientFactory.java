/*
 * Decides which location client to build. It uses the API named in the location_provider_api
 * string resource. When that resource is empty or unrecognised, it builds the Google client if
 * Play Services is available and the framework client otherwise.
 */
package app.location2;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;

import de.melledor.cop.zx1companion.R;

import com.google.android.gms.common.GoogleApiAvailability;

import app.core.Logger;
import app.callback.LocationCallback;
import app.callback.SettingsCallback;

public class LocationClientFactory {

    private final Context context;
    private final ProviderApi preferredApi;
    /**
     * Checked once in the constructor, so later changes in Play Services availability do not
     * affect clients this factory creates.
     */
    private final boolean googlePlayAvailable;

    public LocationClientFactory(Context context) {
        this.context = context;

        // Must run before any client is created, since getPreferredApi reads it.
        googlePlayAvailable = checkGooglePlayServices();

        preferredApi = ProviderApi.parseApi(
                context.getString(R.string.location_provider_api)
        );
    }

    private ProviderApi getPreferredApi() {
        // Example: a resource of google_api gives GOOGLE even when Play Services is unavailable,
        // while an empty resource on a device without Play Services gives ANDROID_FRAMEWORK.
        ProviderApi api = preferredApi;

        // choose provider API:
        // returns null if:
        //   - api is not specified
        //   - api is specified, but it's not a valid value
        if (api == null) {
            if (googlePlayAvailable) {
                api = ProviderApi.GOOGLE;
            } else {
                api = ProviderApi.ANDROID_FRAMEWORK;
            }
        }

        return api;
    }

    private boolean checkGooglePlayServices() {
        var googleApi = GoogleApiAvailability.getInstance();
        int result = googleApi.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS counts as unavailable, including states the user could
        // resolve.
        boolean available = result == ConnectionResult.SUCCESS;
        if (!available) {
            Logger.warning("LocationClientFactory", "Google Play Services not available: result=" + result);
        }
        return available;
    }

    public LocationClient createClient(LocationCallback listener, SettingsCallback settingsListener) {
        var api = getPreferredApi();

        Logger.debug("LocationClientFactory", "Preferred provider API: " + api);
        switch (api) {
            case GOOGLE:
                return new GoogleLocationClient(context, listener, settingsListener);
            case ANDROID_FRAMEWORK:
                return new FrameworkLocationClient(context, listener, settingsListener);
            default:
                throw new RuntimeException("Unsupported location provider api: " + api);
        }
    }
}
