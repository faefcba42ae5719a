/*
 * LiveData holding the current WifiStatus, rebuilt by refreshStatus from fresh system queries
 * whenever something relevant changes. While it has active observers, it listens to Wi-Fi network
 * callbacks, Wi-Fi enable broadcasts and, on Android P and later, location changes. Each of these
 * only triggers refreshStatus. All are torn down in reverse order when the LiveData becomes
 * inactive.
 */
package app.core;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.lifecycle.LiveData;

import app.location.LocationError;
import app.location.LocationUtils;

import de.melledor.cop.zx1companion.location.LocationHelper;

public class WifiStatusLiveData extends LiveData<WifiStatus> {

    private final Context context;
    private LocationHelper locationHelper;
    /**
     * Every network event, including capability changes, leads to a full re-read instead of using
     * the callback's arguments.
     */
    private final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            refreshStatus();
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);
            refreshStatus();
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);
            refreshStatus();
        }

        @Override
        public void onUnavailable() {
            super.onUnavailable();
            refreshStatus();
        }
    };
    private final BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                refreshStatus();
            }
        }
    };

    public WifiStatusLiveData(Context context) {
        // Starts as OFF, so observers see OFF until the first refresh in onActive.
        super(new WifiStatus(WifiState.OFF));
        this.context = context;
    }

    /**
     * Explains why details are missing while connected: a missing fine location permission is
     * checked first, then disabled location services, and OTHER_ERROR is the fallback.
     */
    private LocationError currentErrorReason() {
        if (!PermissionUtil.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            return LocationError.LOCATION_PERMISSION_DENIED;
        }
        if (!LocationUtils.isLocationEnabled(context)) {
            return LocationError.LOCATION_SERVICES_DISABLED;
        }
        return LocationError.OTHER_ERROR;
    }

    private boolean isWifiOn() {
        WifiManager wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /**
     * The enabled flag is not used; the refresh re-reads location state itself through
     * currentErrorReason.
     */
    private void onLocationChanged(boolean enabled) {
        refreshStatus();
    }

    private void startLocationTracking() {
        // Below Android P no helper is created, so location changes do not trigger a refresh
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationHelper = new LocationHelper(context);
            locationHelper.start(this::onLocationChanged);
        }
    }

    private void registerNetworkCallback() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // Restricts callbacks to Wi-Fi transport networks, so changes on other networks do not
            // cause refreshes.
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
            connectivityManager.registerNetworkCallback(networkRequest, networkCallback);
        }
    }

    private void registerWifiReceiver() {
        context.registerReceiver(wifiReceiver, new IntentFilter(
            WifiManager.WIFI_STATE_CHANGED_ACTION));
    }

    private void stopLocationTracking() {
        // The null check covers versions below P, where no helper exists, and repeated stops.
        if (locationHelper != null) {
            locationHelper.stop();
            locationHelper = null;
        }
    }

    private void unregisterNetworkCallback() {
        ConnectivityManager connectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
    }

    private void unregisterWifiReceiver() {
        context.unregisterReceiver(wifiReceiver);
    }

    @Override
    protected void onActive() {
        super.onActive();
        registerNetworkCallback();
        registerWifiReceiver();
        startLocationTracking();
        // Refreshes at once so new observers get the real state without waiting for a callback.
        refreshStatus();
    }

    @Override
    protected void onInactive() {
        stopLocationTracking();
        unregisterWifiReceiver();
        unregisterNetworkCallback();
        super.onInactive();
    }

    @Override
    public WifiStatus getValue() {
        return super.getValue();
    }

    /**
     * Wi-Fi disabled gives OFF. Enabled with no WifiInfo from WifiUtils gives NO_NETWORK. WifiInfo
     * with no derivable WifiNetwork gives CONNECTED_TO_UNKNOWN with a reason from
     * currentErrorReason. Otherwise the result is CONNECTED with the network's SSID and BSSID.
     */
    public void refreshStatus() {
        WifiStatus wifiStatus;
        if (!isWifiOn()) {
            wifiStatus = new WifiStatus(WifiState.OFF);
        } else {
            WifiInfo wifiInfo = WifiUtils.getWifiInfo(context);
            if (wifiInfo == null) {
                wifiStatus = new WifiStatus(WifiState.NO_NETWORK);
            } else {
                WifiNetwork wifiNetwork = WifiUtils.getWifiNetwork(wifiInfo);
                wifiStatus = wifiNetwork == null ?
                    new WifiStatus(WifiState.CONNECTED_TO_UNKNOWN, currentErrorReason()) :
                    new WifiStatus(WifiState.CONNECTED, wifiNetwork.ssid, wifiNetwork.bssid);
            }
        }
        // setValue notifies observers even when the new status equals the previous one.
        setValue(wifiStatus);
    }
}
