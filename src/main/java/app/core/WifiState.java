/*
 * Four Wi-Fi states; CONNECTED_TO_UNKNOWN means connected without network details.
 */
package app.core;

public enum WifiState {
    OFF,
    NO_NETWORK,
    CONNECTED,
    CONNECTED_TO_UNKNOWN;
}
