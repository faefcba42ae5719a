/*
 * Immutable value describing Wi-Fi: a state, the network's SSID and BSSID, and a LocationError
 * giving the reason details are missing. The shorter constructors fill unused fields with empty
 * strings and LocationError.NONE, so equals and hashCode compare all four fields directly.
 * getMessageResId picks the string resource for each state.
 */
package app.core;

import app.location.LocationError;

import de.melledor.cop.zx1companion.R;

public class WifiStatus {
    public final WifiState state;
    public final String ssid;
    public final String bssid;
    public final LocationError reason;

    public WifiStatus(WifiState state) {
        this(state, "", "");
    }

    public int getMessageResId() {
        switch (state) {
            case OFF:
                return R.string.setup_wifi_off;
            case NO_NETWORK:
                return R.string.setup_wifi_not_connected;
            case CONNECTED:
                return R.string.general_error_text;
            case CONNECTED_TO_UNKNOWN:
                return R.string.setup_wifi_name_unavailable;
            default:
                // Reachable only if a WifiState constant has no case above.
                throw new IllegalArgumentException("Unknown state: " + state);
        }
    }

    public boolean isConnected() {
        // CONNECTED_TO_UNKNOWN counts as connected even though its ssid and bssid are empty.
        return state == WifiState.CONNECTED || state == WifiState.CONNECTED_TO_UNKNOWN;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final WifiStatus that = (WifiStatus)o;
        if (state != that.state) return false;
        if (!ssid.equals(that.ssid)) return false;
        if (!bssid.equals(that.bssid)) return false;
        return reason == that.reason;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, so equal statuses hash alike.
        int result = state.hashCode();
        result = 31 * result + ssid.hashCode();
        result = 31 * result + bssid.hashCode();
        result = 31 * result + reason.hashCode();
        return result;
    }

    public WifiStatus(WifiState state, String ssid, String bssid) {
        this(state, ssid, bssid, LocationError.NONE);
    }

    private WifiStatus(WifiState state, String ssid, String bssid, LocationError reason) {
        this.state = state;
        this.ssid = ssid;
        this.bssid = bssid;
        this.reason = reason;
    }

    public WifiStatus(WifiState state, LocationError reason) {
        this(state, "", "", reason);
    }
}
