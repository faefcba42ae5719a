/*
 * Chooses a platform location provider and manages the LocationManager registration for one
 * listener. startUpdates checks the manager, the permission and the location switch, and picks a
 * provider when none is given. It then registers the listener. On success the result carries a
 * fresh last-known fix from that provider. activeProvider records the provider of the current
 * registration; every startUpdates call and every removeUpdates call clears it. Two resources
 * drive the choice: a configured provider name, and whether the passive provider may be used.
 */
package app.location2;

import android.content.Context;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import app.core.Logger;
import app.location.LocationError;
import app.location.LocationUtils;

import de.melledor.cop.zx1companion.R;

import java.util.Arrays;
import java.util.List;

class ProviderSelector {

    /**
     * Provider name read from resources; consulted only when more than one provider is enabled.
     */
    private final String configuredProvider;
    /**
     * When false, the passive provider is never chosen, whether from the enabled list or as the
     * framework's best pick.
     */
    private final boolean passiveSupported;
    private final Context context;
    private final LocationManager locationManager;
    private final LocationListener listener;

    /**
     * Set only after a registration succeeds, and null otherwise.
     */
    private String activeProvider;

    ProviderSelector(Context context, LocationListener listener) {
        activeProvider = null;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.context = context;
        this.listener = listener;

        final Resources resources = context.getResources();
        this.configuredProvider = resources.getString(R.string.location_provider_type);
        this.passiveSupported = resources.getBoolean(R.bool.passive_location_provider_supported);
    }

    /**
     * Asks the framework for the best enabled provider with fine accuracy. On Android 14 and later
     * this step is skipped and returns null, leaving the later fallbacks to decide.
     */
    private @Nullable
    String selectFrameworkProvider(LocationManager manager) {
        String provider = null;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            final var criteria = createCriteria();
            // Passing true limits the answer to providers that are currently enabled.
            provider = manager.getBestProvider(criteria, true);
            if (!passiveSupported) {
                // reject PASSIVE_PROVIDER as best provider
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                    Logger.debug("LocationManagerHelper", "Failed to get best provider: PASSIVE_PROVIDER not supported");
                    provider = null;
                }
            }
        }

        return provider;
    }

    private Criteria createCriteria() {
        final Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        return criteria;
    }

    private List getEnabledProviders(LocationManager manager) {
        // Holds only enabled providers; when passive is not supported, its entry is removed from
        // this same list.
        List<String> providerList = manager.getProviders(true);
        if (!passiveSupported) {
            // remove PASSIVE_PROVIDER from enabled provider list
            if (providerList.remove(LocationManager.PASSIVE_PROVIDER)) {
                Logger.debug("LocationManagerHelper", "PASSIVE_PROVIDER removed from enabled provider list");
            }
        }
        return providerList;
    }

    /**
     * Returns the provider's cached fix only when LocationUtils.isFreshFix accepts it. A stale or
     * missing fix, a missing manager or a permission failure each give null.
     */
    private @Nullable
    Location getLastKnownLocation(String provider) {
        if (locationManager != null) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (LocationUtils.isFreshFix(location)) {
                    Logger.debug("LocationManagerHelper", "Last known location: " + location);
                    return location;
                }
                Logger.debug("LocationManagerHelper", "Last known location is not valid: " + location);
            } catch (SecurityException exception) {
                Logger.error("LocationManagerHelper", "Failed to get last known location: " + exception.getMessage());
            }
        }

        return null;
    }

    private ProviderResult requestUpdates(LocationManager manager, String provider) {
        ProviderResult result;
        try {
            Logger.debug("LocationManagerHelper", "Request location updates from '" + provider + "' provider");
            // Asks for updates every ten seconds or one metre of movement, delivered on the main
            // looper. Registering the same listener again replaces its earlier request.
            manager.requestLocationUpdates(
                    provider,
                    10000L,
                    1.0f,
                    this.listener,
                    Looper.getMainLooper()
            );

            // Recorded only after registration succeeds, so a failed request leaves activeProvider
            // null.
            activeProvider = provider;
            result = new ProviderResult(LocationError.NONE, getLastKnownLocation(provider));
        } catch (SecurityException exception) {
            Logger.error("LocationManagerHelper", "Failed to request location updates: no permission");
            result = new ProviderResult(LocationError.LOCATION_PERMISSION_DENIED);
        } catch (IllegalArgumentException exception) {
            Logger.warningWithThrowable("LocationManagerHelper", "Failed to request location updates", exception);
            result = new ProviderResult(LocationError.OTHER_ERROR);
        }

        return result;
    }

    String getActiveProvider() {
        return activeProvider;
    }

    /**
     * Tries, in order: the only enabled provider, the configured one, fused on Android 12 and
     * later, the framework's best pick, gps, network, then the first enabled provider. Example: on
     * Android 14 with gps and network enabled, no configured provider and no fused, the framework
     * step returns null and gps is picked.
     */
    @Nullable
    String choosePreferredProvider() {
        Logger.debug("LocationManagerHelper", "Choose preferred provider (config='" + configuredProvider + "')");

        String provider = null;

        if (locationManager != null) {
            List<String> enabledProviders = getEnabledProviders(locationManager);
            if (Logger.isDebugEnabled()) {
                if (enabledProviders.size() > 0) {
                    String enabledProvidersStr = Arrays.toString(enabledProviders.toArray(new String[0]));
                    Logger.debug("LocationManagerHelper", "Enabled providers: " + enabledProvidersStr);
                }
            }

            if (enabledProviders.size() != 0) {
                // A single enabled provider wins outright, even over a different configured
                // provider.
                if (enabledProviders.size() == 1) {
                    // Return the only enabled provider
                    provider = enabledProviders.get(0);
                    Logger.debug("LocationManagerHelper", "Selected provider: '" + provider + "'");
                } else {
                    // provider from app configuration
                    if (!TextUtils.isEmpty(configuredProvider)) {
                        // The configured name counts only if that provider is currently enabled.
                        if (enabledProviders.contains(configuredProvider)) {
                            provider = configuredProvider;
                            Logger.debug("LocationManagerHelper", "Provider selected from config: '" + provider + "'");
                        }
                    }

                    // fused provider
                    if (provider == null) {
                        if (enabledProviders.contains(LocationManager.FUSED_PROVIDER)) {
                            // An enabled fused provider below Android 12 is logged and skipped.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                provider = LocationManager.FUSED_PROVIDER;
                                Logger.debug("LocationManagerHelper", "FUSED_PROVIDER selected");
                            } else {
                                Logger.warning("LocationManagerHelper", "FUSED_PROVIDER enabled in invalid SDK version");
                            }
                        }
                    }

                    // provider selected by framework
                    if (provider == null) {
                        provider = selectFrameworkProvider(locationManager);
                        if (!TextUtils.isEmpty(provider)) {
                            Logger.debug("LocationManagerHelper", "Best provider selected by framework: '" + provider + "'");
                        } else {
                            // An empty name from the framework is treated the same as none.
                            provider = null;
                        }
                    }

                    // gps provider
                    if (provider == null) {
                        if (enabledProviders.contains(LocationManager.GPS_PROVIDER)) {
                            provider = LocationManager.GPS_PROVIDER;
                            Logger.debug("LocationManagerHelper", "GPS_PROVIDER selected");
                        }
                    }

                    // network provider
                    if (provider == null) {
                        if (enabledProviders.contains(LocationManager.NETWORK_PROVIDER)) {
                            provider = LocationManager.NETWORK_PROVIDER;
                            Logger.debug("LocationManagerHelper", "NETWORK_PROVIDER selected");
                        }
                    }

                    if (provider == null) {
                        // otherwise, the first enabled provider in the list
                        provider = enabledProviders.get(0);
                        if (!TextUtils.isEmpty(provider)) {
                            Logger.debug("LocationManagerHelper", "First enabled provider selected: '" + provider + "'");
                        }
                    }

                    if (TextUtils.isEmpty(provider)) {
                        provider = null;
                        Logger.debug("LocationManagerHelper", "Failed to select provider");
                    }
                }
            } else {
                // no enabled providers
                Logger.debug("LocationManagerHelper", "No providers enabled");
            }
        } else {
            // no location manager
            Logger.debug("LocationManagerHelper", "Location manager not available");
        }

        return provider;
    }

    void removeUpdates() {
        // Cleared before unregistering, so the selector reports no active provider even if removal
        // fails.
        activeProvider = null;
        if (locationManager != null) {
            try {
                Logger.debug("LocationManagerHelper", "Remove updates");
                locationManager.removeUpdates(listener);
            } catch (SecurityException exception) {
                Logger.errorWithThrowable("LocationManagerHelper", "Failed to remove updates", exception);
            }
        }
    }

    ProviderResult startUpdates(String provider) {
        // Cleared up front so a failed start never leaves an old provider name behind.
        activeProvider = null;

        ProviderResult result = null;

        if (locationManager != null) {
            if (LocationUtils.hasLocationPermission(context)) {
                if (LocationUtils.isLocationEnabled(context)) {
                    // An explicit provider skips selection; FrameworkLocationClient passes one
                    // when it switches providers.
                    if (provider == null) {
                        provider = choosePreferredProvider();
                    }
                    if (provider != null) {
                        result = requestUpdates(locationManager, provider);
                    } else {
                        // provider == null
                        Logger.warning("LocationManagerHelper", "Location updates not requested: no suitable provider found");
                        // Location is on but no usable provider was found; this is reported the
                        // same way as location being off.
                        result = new ProviderResult(LocationError.LOCATION_SERVICES_DISABLED);
                    }
                } else {
                    // !isLocationEnabled
                    Logger.warning("LocationManagerHelper", "Location updates not requested: permissions missing");
                    result = new ProviderResult(LocationError.LOCATION_SERVICES_DISABLED);
                }
            } else {
                // !hasLocationPermission
                Logger.warning("LocationManagerHelper", "Location updates not requested: permissions missing");
                result = new ProviderResult(LocationError.LOCATION_PERMISSION_DENIED);
            }
        } else {
            // locationManager == null
            Logger.warning("LocationManagerHelper", "Location updates not requested: manager not available");
            result = new ProviderResult(LocationError.OTHER_ERROR);
        }

        return result;
    }
}
