/*
 * Produces the name under which this device is advertised, and remembers it in RemoteSettings so
 * it is generated only once. getDeviceName reads the stored name. When that name is empty, it
 * builds one from the Bluetooth adapter name, or from brand and model when the settings are remote
 * or no Bluetooth name is available. It then appends " Companion-" and the Android ID and stores
 * the result.
 */
package app.pairing;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.Objects;

import app.core.PermissionUtil;
import app.core.RemoteSettings;

public class DeviceNameProvider {
    private final Context context;
    private final RemoteSettings deviceNameStore;

    public DeviceNameProvider(Context context) {
        this.context = context;
        this.deviceNameStore = new RemoteSettings(context);
    }

    private String buildDeviceName() {
        String bluetoothName = this.getBluetoothName();
        // For example, a Bluetooth name "Phone" gives "Phone Companion-" followed by the Android
        // ID; an empty or null name falls back to brand and model.
        return !TextUtils.isEmpty(bluetoothName) ? bluetoothName + " Companion-" + getAndroidId(this.context) : this.buildDefaultName();
    }

    private String buildDefaultName() {
        return Build.BRAND + " " + Build.MODEL + " Companion-" + getAndroidId(this.context);
    }

    private static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private String getBluetoothName() {
        // On Android 12 and later, reading the adapter name needs BLUETOOTH_CONNECT; without it
        // null is returned, which leads to the default name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !PermissionUtil.hasPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT)) {
            return null;
        } else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Devices without Bluetooth have no default adapter, which also leads to the default
            // name.
            return adapter != null ? adapter.getName() : null;
        }
    }

    public String getDeviceName() {
        String name = this.deviceNameStore.getNsdServiceName();
        if (TextUtils.isEmpty(name)) {
            // In the remote case the Bluetooth name is skipped and brand and model are always
            // used.
            if (this.deviceNameStore.isRemote()) {
                name = this.buildDefaultName();
            } else {
                name = this.buildDeviceName();
            }

            // Storing the built name means later calls return it unchanged instead of rebuilding
            // it.
            this.deviceNameStore.setNsdServiceName(name);
        }

        Objects.requireNonNull(name);
        return name;
    }
}
