/*
 * The camera stand-in's Bluetooth LE side (stubs/camera). The camera is a BLE central: it looks
 * for the phone's advertisement of the geotagging service, connects to the phone's GATT server
 * and reads the location characteristic, whose 9 bytes it decodes as the app's Advertiser header
 * documents (flags, then latitude and longitude as little-endian int32 in 1e-7 degrees).
 * Robolectric's Bluetooth shadows have no radio between a central and a peripheral in one
 * process, so this class plays it: Air, a shadow of BluetoothManager that a test enables with
 * @Config(shadows = BleCentral.Air.class), keeps the GATT servers the app opens; connect() checks
 * the advertisement, finds the open server that holds the service and delivers a connection from
 * the camera's address to it; readPosition() delivers a read request and decodes the server's
 * response.
 */
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.content.Context;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleCentral {
    // the geotagging service and its location characteristic, as the camera knows them
    public static final UUID SERVICE = UUID.fromString("0a8ec7b3-165e-48ca-9757-f752b4478354");
    public static final UUID LOCATION = UUID.fromString("a8017f1e-7e5b-4e48-b4ad-6fe33884977c");
    public static final String CAMERA_ADDRESS = "02:43:41:4D:45:52";

    /**
     * The radio: every GATT server the app opens, in order.
     */
    @Implements(BluetoothManager.class)
    public static class Air extends ShadowBluetoothManager {
        private static final List<BluetoothGattServer> servers = new ArrayList<>();

        @Implementation
        @Override
        protected BluetoothGattServer openGattServer(Context context, BluetoothGattServerCallback callback, int transport) {
            BluetoothGattServer server = super.openGattServer(context, callback, transport);
            servers.add(server);
            return server;
        }

        @Resetter
        public static void resetAir() {
            servers.clear();
            ShadowBluetoothManager.reset();
        }
    }

    private final Context context;
    private BluetoothDevice camera;
    private BluetoothGattServer server;
    private int requestId;

    public BleCentral(Context context) {
        this.context = context;
    }

    private boolean isAdvertised() {
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        if (adapter.getBluetoothLeAdvertiser() == null) {
            return false;
        }
        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(adapter.getBluetoothLeAdvertiser());
        AdvertiseData data = advertiser.getLastAdvertisingData();
        return data != null && data.getServiceUuids().contains(new ParcelUuid(SERVICE));
    }

    /**
     * Connects to the phone when it advertises the service and an open GATT server holds it.
     */
    public boolean connect() {
        if (!isAdvertised()) {
            return false;
        }
        camera = context.getSystemService(BluetoothManager.class).getAdapter().getRemoteDevice(CAMERA_ADDRESS);
        for (int i = Air.servers.size() - 1; i >= 0; i--) {
            BluetoothGattServer candidate = Air.servers.get(i);
            ShadowBluetoothGattServer shadow = Shadow.extract(candidate);
            if (!shadow.isClosed() && candidate.getService(SERVICE) != null) {
                server = candidate;
                shadow.notifyConnection(camera);
                return true;
            }
        }
        return false;
    }

    public void disconnect() {
        if (server != null) {
            ((ShadowBluetoothGattServer) Shadow.extract(server)).notifyDisconnection(camera);
            server = null;
        }
    }

    /**
     * Reads the location characteristic: {latitude, longitude} in degrees, or null when the phone
     * has no position.
     */
    public double[] readPosition() {
        ShadowBluetoothGattServer shadow = Shadow.extract(server);
        if (shadow.isClosed()) {
            throw new IllegalStateException("the phone closed its GATT server");
        }
        BluetoothGattService service = server.getService(SERVICE);
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(LOCATION);
        int before = shadow.getResponses().size();
        shadow.getGattServerCallback().onCharacteristicReadRequest(camera, ++requestId, 0, characteristic);
        List<byte[]> responses = shadow.getResponses();
        if (responses.size() == before || responses.get(responses.size() - 1) == null) {
            throw new IllegalStateException("no value in the read response");
        }
        ByteBuffer value = ByteBuffer.wrap(responses.get(responses.size() - 1)).order(ByteOrder.LITTLE_ENDIAN);
        if ((value.get(0) & 1) == 0) {
            return null;
        }
        return new double[]{value.getInt(1) / 1e7, value.getInt(5) / 1e7};
    }
}
