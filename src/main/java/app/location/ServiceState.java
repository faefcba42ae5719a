/*
 * Four service states: DISABLED, ERROR, STARTED and CONNECTED.
 */
package app.location;

public enum ServiceState {
    DISABLED,
    ERROR,
    STARTED,
    CONNECTED,
}
