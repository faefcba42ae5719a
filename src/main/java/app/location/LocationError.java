/*
 * Enumerates location setup failures, with NONE meaning no error.
 */
package app.location;

public enum LocationError {
    NONE,
    LOCATION_PERMISSION_DENIED,
    LOCATION_SERVICES_DISABLED,
    OTHER_ERROR,
}
