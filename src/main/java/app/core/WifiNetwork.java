package app.core;

import java.util.Objects;

/**
 * A Wi-Fi network as the app stores it: its SSID and one second value, which the paired list keeps
 * as the password and the connection status reads as the BSSID.
 */
public class WifiNetwork {
    public final String ssid;
    public final String password;
    public final String bssid;
    public final String name;

    public WifiNetwork(String ssid, String second) {
        this.ssid = ssid;
        this.password = second;
        this.bssid = second;
        this.name = ssid;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WifiNetwork)) return false;
        WifiNetwork that = (WifiNetwork) o;
        return Objects.equals(ssid, that.ssid) && Objects.equals(password, that.password);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ssid, password);
    }
}
