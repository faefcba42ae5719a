/*
 * Checks runtime permissions, treating the Bluetooth connect and advertise permissions as granted
 * on versions before API 31 (S), where they are not runtime permissions.
 */
package app.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public abstract class PermissionUtil
{
    public static boolean hasBluetoothPermissions(Context context) {
        // From S on, both permissions must be granted; below S the result is true without any
        // check.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || (isPermissionGranted(context, Manifest.permission.BLUETOOTH_CONNECT)
                && isPermissionGranted(context, Manifest.permission.BLUETOOTH_ADVERTISE));
    }

    public static boolean hasPermission(Context context, String permission)
    {
        switch (permission)
        {
            case Manifest.permission.BLUETOOTH_CONNECT:
            case Manifest.permission.BLUETOOTH_ADVERTISE:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                    return isPermissionGranted(context, permission);
                // Below S the two Bluetooth cases break out of the switch and reach the
                // unconditional true.
                break;
            default:
                return isPermissionGranted(context, permission);
        }
        return true;
    }

    private static boolean isPermissionGranted(Context context, String permission)
    {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
