/*
 * Immutable snapshot of a service state, with a title, a subtitle, one Bluetooth error and one
 * location error. It maps those errors to the message resource and view visibility that a status
 * display uses. Constructors without errors set both to NONE, and constructors without text use
 * empty strings. The Bluetooth-disabled and location-services-disabled cases get an empty message
 * and GONE visibility, yet they still count in hasError and in the matching problem checks.
 */
package app.core;

import android.view.View;

import app.location.BleStartError;
import app.location.LocationError;
import app.location.ServiceState;
import de.melledor.cop.zx1companion.R;

/**
 * Service state with optional localized status message.
 */
public class StatusInfo
{
    public final ServiceState state;
    public final String title;
    public final String subtitle;

    public final BleStartError bluetoothError;
    public final LocationError locationError;

    public StatusInfo(ServiceState state)
    {
        this(state, "", "");
    }

    public StatusInfo(ServiceState state, BleStartError bluetoothError, LocationError locationError)
    {
        this(state, "", "", bluetoothError, locationError);
    }

    public StatusInfo(ServiceState state, String title, String subtitle)
    {
        this(state, title, subtitle, BleStartError.NONE, LocationError.NONE);
    }

    public StatusInfo(ServiceState state, String title, String subtitle, BleStartError bleStartError, LocationError locationError)
    {
        this.state = state;
        this.title = title;
        this.subtitle = subtitle;
        this.bluetoothError = bleStartError;
        this.locationError = locationError;
    }

    public int getBluetoothMessageRes()
    {
        switch(bluetoothError)
        {
            case NONE:
            case BLUETOOTH_DISABLED:
                return R.string.empty;
            case BLE_NOT_SUPPORTED:
            case BLE_MULTI_ADV_NOT_SUPPORTED:
                return R.string.geotagging_not_supported;
            case BLUETOOTH_PERMISSION_DENIED:
                return R.string.bluetooth_permission_missing;
            case OTHER_ERROR:
                return R.string.general_error_text;
            default:
                // Any BleStartError constant not listed above throws.
                throw new IllegalArgumentException(bluetoothError.toString());
        }
    }

    public int getBluetoothVisibility()
    {
        switch(bluetoothError)
        {
            case BLE_NOT_SUPPORTED:
            case BLE_MULTI_ADV_NOT_SUPPORTED:
            case BLUETOOTH_PERMISSION_DENIED:
            case OTHER_ERROR:
                return View.VISIBLE;
            default:
                // NONE and BLUETOOTH_DISABLED fall here, matching their empty message in
                // getBluetoothMessageRes.
                return View.GONE;
        }
    }

    public int getLocationMessageRes()
    {
        switch (locationError) {
            case NONE:
            case LOCATION_SERVICES_DISABLED:
                return R.string.empty;
            case LOCATION_PERMISSION_DENIED:
                return R.string.location_permission_missing;
            case OTHER_ERROR:
                return R.string.general_error_text;
        }
        // Reached only for a constant missing from the switch, since every listed case returns.
        throw new IllegalArgumentException(locationError.toString());
    }

    public int getLocationVisibility()
    {
        if (locationError == LocationError.NONE || locationError == LocationError.LOCATION_SERVICES_DISABLED)
            return View.GONE;
        else
            return View.VISIBLE;
    }

    public boolean hasError()
    {
        // True for any error other than NONE, including the disabled states that show no message.
        return (bluetoothError != BleStartError.NONE || locationError != LocationError.NONE);
    }

    public boolean isBluetoothProblem()
    {
        // Disabled Bluetooth counts here even though its message is empty; unsupported BLE and
        // other errors do not count.
        return bluetoothError == BleStartError.BLUETOOTH_PERMISSION_DENIED || bluetoothError == BleStartError.BLUETOOTH_DISABLED;
    }

    public boolean isLocationProblem()
    {
        return locationError == LocationError.LOCATION_PERMISSION_DENIED || locationError == LocationError.LOCATION_SERVICES_DISABLED;
    }

}
