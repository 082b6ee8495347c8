// Stand-in for the token devices (a device is not rebuilt): it plays them on Robolectric's
// Bluetooth shadows so that the app's own BleManager and GattCallbackHandler run unchanged.
// The devices are those of the payments stand-in's data file (stubs/server/data.json). Register
// TokenDevices.Adapter and TokenDevices.Gatt as shadows and call install() before the app runs.
package standin;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public final class TokenDevices {
    static final UUID SERVICE = UUID.fromString("C9CAB9B8-3ABF-4043-A5AF-9AD00C6074D5");
    static final UUID CHARACTERISTIC = UUID.fromString("D5DEE9B5-456F-4BAA-AD5C-A3F14FD2653C");
    static final UUID NOTIFICATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final Map<String, List<byte[]>> received = new HashMap<>();
    private static final Set<String> refusing = new HashSet<>();
    private static final Set<String> dropping = new HashSet<>();

    private TokenDevices() {
    }

    /** Bluetooth on, a phone with BLE, and the permissions a target-30 app holds through BLUETOOTH. */
    public static void install(Application app) {
        received.clear();
        refusing.clear();
        dropping.clear();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** Everything written to this device, oldest first. */
    public static List<byte[]> received(String name) {
        return received.getOrDefault(name, new ArrayList<>());
    }

    /** A test's own call: the device answers each write with a failure. */
    public static void refuseWrites(String name) {
        refusing.add(name);
    }

    /** A test's own call: the device drops each connection as it is made. */
    public static void dropConnections(String name) {
        dropping.add(name);
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** The reply notification to a write, computed from the written bytes. */
    static byte[] reply(String name, JSONObject device, byte[] written) {
        boolean display = device.optString("Type").equals("X") && written.length > 0 && written[0] >= 0x20;
        if (refusing.contains(name) || written.length < 3 || (written[0] != 0x40 && !display)) {
            return new byte[]{0x4E, written.length > 1 ? written[1] : 0, 0x00};
        }
        if (written[1] == 0x05 && written[2] == 0x09) {
            // the coin audit: coins counted so far and the keys taken, three bytes each
            int keys = 0;
            for (byte[] bytes : received(name)) if (bytes[0] == 0x40 && bytes[1] == 0x01) keys++;
            int coins = 100 + 4 * keys;
            return new byte[]{0x52, 0x05, 0x09, (byte) (coins >> 16), (byte) (coins >> 8), (byte) coins,
                    (byte) (keys >> 16), (byte) (keys >> 8), (byte) keys};
        }
        return new byte[]{0x52, written[1], 0x01};
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @RealObject
        BluetoothAdapter real;

        /** A running scan is told of every device of the data file that offers the service asked for. */
        @Implementation
        @Override
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(serviceUuids, callback);
            if (serviceUuids != null && !java.util.Arrays.asList(serviceUuids).contains(SERVICE)) return started;
            try {
                JSONObject devices = PaymentsServer.devices();
                int index = 0;
                for (String name : devices.keySet()) {
                    String address = devices.getJSONObject(name).optString("Address",
                            String.format("00:11:22:33:44:%02X", index++));
                    BluetoothDevice device = real.getRemoteDevice(address);
                    ShadowBluetoothDevice shadow = Shadow.extract(device);
                    shadow.setName(name);
                    shadow.setGattConnectionInterceptor(gatt -> connect(name, gatt));
                    post(() -> {
                        // Every device of the data file is reported at once, with an RSSI of -60
                        // and an empty scan record, and only while the callback is still
                        // registered. On Android, only devices that are advertising are reported,
                        // and their advertisement bytes come with them.
                        if (getLeScanCallbacks().contains(callback)) callback.onLeScan(device, -60, new byte[0]);
                    });
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return started;
        }

        private static void connect(String name, BluetoothGatt gatt) {
            ShadowBluetoothGatt shadow = Shadow.extract(gatt);
            BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            characteristic.addDescriptor(new BluetoothGattDescriptor(NOTIFICATION, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
            shadow.addDiscoverableService(service);
            post(() -> {
                if (dropping.contains(name)) {
                    // A dropped device never reaches the connected state here; the app's callback
                    // sees the disconnect as soon as the looper runs.
                    shadow.getGattCallback().onConnectionStateChange(gatt, 8, BluetoothProfile.STATE_DISCONNECTED);
                } else {
                    shadow.notifyConnection(gatt.getDevice().getAddress());
                }
            });
        }
    }

    @Implements(BluetoothGatt.class)
    public static class Gatt extends ShadowBluetoothGatt {
        @RealObject
        BluetoothGatt real;

        /** The device keeps what it was sent and answers with a notification. */
        @Implementation
        @Override
        protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
            byte[] written = characteristic.getValue().clone();
            boolean accepted = super.writeCharacteristic(characteristic);
            String name = real.getDevice().getName();
            received.computeIfAbsent(name, n -> new ArrayList<>()).add(written);
            try {
                byte[] reply = reply(name, PaymentsServer.device(name), written);
                post(() -> {
                    // The reply reaches onCharacteristicChanged whether or not the app enabled
                    // notifications, and it overwrites the written characteristic's value. On
                    // Android, notifications arrive only after setCharacteristicNotification.
                    characteristic.setValue(reply);
                    getGattCallback().onCharacteristicChanged(real, characteristic);
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return accepted;
        }
    }
}
