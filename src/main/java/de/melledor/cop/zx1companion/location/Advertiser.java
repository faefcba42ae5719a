package de.melledor.cop.zx1companion.location;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import app.core.Logger;
import app.location.BleStartError;

/**
 * Carries the phone's last position to the camera over Bluetooth LE. startAdvertising opens a GATT
 * server with one service and advertises that service, connectable; the camera connects as a
 * central and reads the location characteristic whenever it needs the position.
 * updateLocation/clearLocation change the value at any time, also while stopped, so a fix that
 * arrives before advertising starts is served from the start.
 *
 * <pre>
 * Service        0a8ec7b3-165e-48ca-9757-f752b4478354  (primary, advertised)
 * Characteristic a8017f1e-7e5b-4e48-b4ad-6fe33884977c  (read)
 *
 * Characteristic value, 9 bytes, little-endian:
 *   byte 0     flags: bit 0 set = the position below is valid; 0 = no position (none yet, or
 *              cleared), latitude and longitude are then 0
 *   bytes 1-4  latitude, signed 32-bit integer, in 1e-7 degrees (-900000000 .. 900000000)
 *   bytes 5-8  longitude, signed 32-bit integer, in 1e-7 degrees (-1800000000 .. 1800000000)
 * </pre>
 * The value fits one ATT read at the default MTU; a read at an offset returns the bytes from it.
 *
 * ConnectionCallback hears, on the main thread, when the first camera connects (true) and the last
 * one disconnects (false), and why advertising could not start (BleStartError): start checks
 * report synchronously from startAdvertising, a failure of the advertising itself later.
 */
public class Advertiser {

    private static final String TAG = "Advertiser";

    public static final UUID SERVICE_UUID = UUID.fromString("0a8ec7b3-165e-48ca-9757-f752b4478354");
    public static final UUID LOCATION_UUID = UUID.fromString("a8017f1e-7e5b-4e48-b4ad-6fe33884977c");

    static final int VALUE_LENGTH = 9;

    public interface ConnectionCallback {
        void onConnectionStateChange(boolean isConnected);

        void onError(BleStartError error);
    }

    private final Context context;
    private final BluetoothManager bluetoothManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // touched on the main thread only
    private final Set<BluetoothDevice> connectedDevices = new HashSet<>();

    private ConnectionCallback callback;
    private BluetoothLeAdvertiser leAdvertiser;
    private volatile BluetoothGattServer gattServer;
    private volatile byte[] value = encode(false, 0, 0);

    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Logger.d(TAG, "Advertising started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Logger.w(TAG, "Advertising failed: " + errorCode);
            if (errorCode == ADVERTISE_FAILED_ALREADY_STARTED) {
                return;
            }
            ConnectionCallback failedCallback = callback;
            if (failedCallback != null) {
                stopAdvertising();
                failedCallback.onError(errorCode == ADVERTISE_FAILED_FEATURE_UNSUPPORTED
                        ? BleStartError.BLE_MULTI_ADV_NOT_SUPPORTED
                        : BleStartError.OTHER_ERROR);
            }
        }
    };

    // GATT server callbacks come on a binder thread.
    private final BluetoothGattServerCallback gattCallback = new BluetoothGattServerCallback() {
        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            boolean connected = newState == BluetoothProfile.STATE_CONNECTED;
            mainHandler.post(() -> onDeviceConnectionChanged(device, connected));
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset,
                                                BluetoothGattCharacteristic characteristic) {
            BluetoothGattServer server = gattServer;
            if (server == null) {
                return;
            }
            byte[] current = value;
            if (!LOCATION_UUID.equals(characteristic.getUuid())) {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_READ_NOT_PERMITTED, offset, null);
            } else if (offset > current.length) {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_INVALID_OFFSET, offset, null);
            } else {
                server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset,
                        Arrays.copyOfRange(current, offset, current.length));
            }
        }
    };

    public Advertiser(Context context) {
        this.context = context;
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    static byte[] encode(boolean valid, double latitude, double longitude) {
        return ByteBuffer.allocate(VALUE_LENGTH).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) (valid ? 1 : 0))
                .putInt(valid ? (int) Math.round(latitude * 1e7) : 0)
                .putInt(valid ? (int) Math.round(longitude * 1e7) : 0)
                .array();
    }

    private static BluetoothGattService createService() {
        BluetoothGattService service = new BluetoothGattService(SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(LOCATION_UUID,
                BluetoothGattCharacteristic.PROPERTY_READ,
                BluetoothGattCharacteristic.PERMISSION_READ));
        return service;
    }

    private void onDeviceConnectionChanged(BluetoothDevice device, boolean connected) {
        if (callback == null) {
            return;
        }
        boolean wasConnected = !connectedDevices.isEmpty();
        if (connected) {
            connectedDevices.add(device);
        } else {
            connectedDevices.remove(device);
        }
        boolean isConnected = !connectedDevices.isEmpty();
        if (isConnected != wasConnected) {
            callback.onConnectionStateChange(isConnected);
        }
    }

    private BleStartError checkAdapter(BluetoothAdapter adapter) {
        if (adapter == null) {
            return BleStartError.BLE_NOT_SUPPORTED;
        } else if (!adapter.isEnabled()) {
            return BleStartError.BLUETOOTH_DISABLED;
        } else if (!adapter.isMultipleAdvertisementSupported() || adapter.getBluetoothLeAdvertiser() == null) {
            return BleStartError.BLE_MULTI_ADV_NOT_SUPPORTED;
        }
        return BleStartError.NONE;
    }

    /**
     * Does nothing while already started.
     */
    public void startAdvertising(ConnectionCallback connectionCallback) {
        if (callback != null) {
            return;
        }
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        BleStartError error = checkAdapter(adapter);
        if (error != BleStartError.NONE) {
            Logger.w(TAG, "Advertising not started: " + error);
            connectionCallback.onError(error);
            return;
        }

        Logger.d(TAG, "startAdvertising()");
        callback = connectionCallback;
        try {
            gattServer = bluetoothManager.openGattServer(context, gattCallback);
            if (gattServer == null || !gattServer.addService(createService())) {
                error = BleStartError.OTHER_ERROR;
            } else {
                leAdvertiser = adapter.getBluetoothLeAdvertiser();
                AdvertiseSettings settings = new AdvertiseSettings.Builder()
                        .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                        .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                        .setConnectable(true)
                        .setTimeout(0)
                        .build();
                AdvertiseData data = new AdvertiseData.Builder()
                        .setIncludeDeviceName(false)
                        .addServiceUuid(new ParcelUuid(SERVICE_UUID))
                        .build();
                leAdvertiser.startAdvertising(settings, data, advertiseCallback);
            }
        } catch (SecurityException exception) {
            Logger.errorWithThrowable(TAG, "Advertising not started", exception);
            error = BleStartError.BLUETOOTH_PERMISSION_DENIED;
        }
        if (error != BleStartError.NONE) {
            Logger.w(TAG, "Advertising not started: " + error);
            stopAdvertising();
            connectionCallback.onError(error);
        }
    }

    /**
     * Stops advertising and closes the GATT server, which drops connected cameras without a
     * callback. Does nothing while stopped.
     */
    public void stopAdvertising() {
        if (callback == null) {
            return;
        }
        Logger.d(TAG, "stopAdvertising()");
        callback = null;
        connectedDevices.clear();
        try {
            if (leAdvertiser != null) {
                leAdvertiser.stopAdvertising(advertiseCallback);
            }
        } catch (SecurityException | IllegalStateException exception) {
            // IllegalStateException: the adapter is already off, which ends advertising anyway
            Logger.warningWithThrowable(TAG, "stopAdvertising() failed", exception);
        }
        leAdvertiser = null;
        if (gattServer != null) {
            gattServer.close();
            gattServer = null;
        }
    }

    public void updateLocation(double latitude, double longitude) {
        value = encode(true, latitude, longitude);
    }

    public void clearLocation() {
        value = encode(false, 0, 0);
    }
}
