/*
 * Tracks whether the Bluetooth adapter is on and reports each change to one listener. start seeds
 * the cached state from the adapter and registers a receiver for adapter state broadcasts. The
 * receiver maps each state to enabled or disabled and passes it through setEnabledState, which
 * calls the listener only when the value differs from the cached one. stop unregisters the
 * receiver and clears the cache, after which isEnabled queries the adapter directly. Separate
 * helpers answer permission and BLE feature questions.
 */
package app.core;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

public class BluetoothHelper {
    private final Context context;
    /**
     * Null when the system Bluetooth service or its adapter is unavailable; both methods that use
     * the adapter check for null first.
     */
    private final BluetoothAdapter adapter;
    private BooleanCallback listener;
    /**
     * Boxed so that null can mean not tracking: it is seeded on start and cleared on stop.
     */
    private Boolean lastEnabled;
    // When set, the transitional TURNING_ON / TURNING_OFF states are ignored
    private boolean ignoreTransitions;
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.d("BluetoothHelper", "onReceive(): " + action);
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) && intent.hasExtra(BluetoothAdapter.EXTRA_STATE)) {
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                // STATE_OFF, and STATE_TURNING_OFF when ignoreTransitions is false, break out to
                // the disabled report below. Every other case returns early.
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (!ignoreTransitions) {
                            setEnabledState(true);
                        }
                        return;
                    case BluetoothAdapter.STATE_ON:
                        setEnabledState(true);
                        return;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        // Without ignoreTransitions, disabled is reported as soon as turning off
                        // begins, before STATE_OFF arrives.
                        if (!ignoreTransitions) {
                            break;
                        }
                        return;
                    default:
                        Logger.e("BluetoothHelper", "Unknown Bluetooth adapter state: " + state);
                        return;
                }
                // Reached only through a break, that is for STATE_OFF or an unignored
                // STATE_TURNING_OFF.
                setEnabledState(false);
            }
        }
    };

    public BluetoothHelper(Context context) {
        this.context = context;
        BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
    }

    private PackageManager getPackageManager() {
        return context.getPackageManager();
    }

    private static boolean isAdapterEnabled(BluetoothAdapter adapter) {
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isBlePermission(String permission) {
        return Manifest.permission.BLUETOOTH_CONNECT.equals(permission) ||
            Manifest.permission.BLUETOOTH_ADVERTISE.equals(permission);
    }

    private void notifyListener(boolean enabled) {
        if (listener != null) {
            listener.onResult(enabled);
        }
    }

    private void setEnabledState(boolean enabled) {
        // Example: the cache is true and ignoreTransitions is false, then TURNING_OFF and OFF
        // arrive. The first broadcast reports false to the listener; the second matches the cache
        // and is dropped, so the listener hears only one change.
        if (lastEnabled == null || enabled != lastEnabled) {
            Logger.d("BluetoothHelper", "setBluetoothEnabled(" + enabled + ")");
            lastEnabled = enabled;
            notifyListener(enabled);
        }
    }

    public void start(BooleanCallback bluetoothEnabledCallback, boolean ignoreTransitions) {
        // A second start while running is ignored, including its callback and ignoreTransitions value.
        if (listener == null) {
            listener = bluetoothEnabledCallback;
            this.ignoreTransitions = ignoreTransitions;
            // Seeding from the adapter means the first broadcast notifies the listener only if it
            // is an actual change.
            lastEnabled = isAdapterEnabled(adapter);
            context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    public void stop() {
        if (listener != null) {
            listener = null;
            lastEnabled = null;
            // Unregistering is done only while started, because Android throws
            // IllegalArgumentException for a receiver that is not registered.
            context.unregisterReceiver(stateReceiver);
        }
    }

    public boolean hasBluetoothPermission() {
        return PermissionUtil.hasBluetoothPermissions(context);
    }

    public boolean hasBleFeature() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean isEnabled() {
        // While started, returns the broadcast-derived value, which can already read true during
        // TURNING_ON when transitions are not ignored. Otherwise it asks the adapter.
        return lastEnabled != null ? lastEnabled : isAdapterEnabled(adapter);
    }

    public boolean supportsAdvertising() {
        // Needs both the BLE system feature and an adapter that reports multiple-advertisement
        // support; returns false without an adapter.
        return hasBleFeature() && adapter != null && adapter.isMultipleAdvertisementSupported();
    }
}
