package app.core;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Reads the Wi-Fi connection the phone is on.
 */
public final class WifiUtils {
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private WifiUtils() {
    }

    /**
     * The current connection, or null when the radio is associated with no network.
     */
    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
        return wifiInfo == null || wifiInfo.getBSSID() == null ? null : wifiInfo;
    }

    /**
     * The network of a connection, or null when its SSID can't be read (no location permission,
     * location off).
     */
    public static WifiNetwork getWifiNetwork(WifiInfo wifiInfo) {
        String ssid = wifiInfo.getSSID();
        if (ssid == null || ssid.isEmpty() || UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        return new WifiNetwork(ssid, wifiInfo.getBSSID());
    }
}
