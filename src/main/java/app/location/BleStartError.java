/*
 * Enumerates the possible outcomes of starting Bluetooth LE, with NONE meaning success.
 */
package app.location;

public enum BleStartError {
    NONE,
    BLE_NOT_SUPPORTED,
    BLUETOOTH_DISABLED,
    BLE_MULTI_ADV_NOT_SUPPORTED,
    BLUETOOTH_PERMISSION_DENIED,
    OTHER_ERROR,
}
