// A stand-in load scale (a Bluetooth LE device) for running the app under Robolectric; not part of the app.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lanrador.rightweigh.wireless.GattAttributes;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_SINT8;
import static android.bluetooth.BluetoothGattCharacteristic.FORMAT_UINT8;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PERMISSION_WRITE;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ;
import static android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE;
import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for a load scale, a Bluetooth LE device (not part of the app), built on Robolectric's
 * Bluetooth shadows. While on, it advertises its name to the LE scans the adapter holds, accepts
 * GATT connections and serves the weight service of GattAttributes: the user-defined name, six
 * axle names and weights, two air sensors, the calibration pin and two firmware versions. Its
 * answers come later on the main looper, as a radio's would, and hold only what was set on it or
 * written to it. Weights that change are pushed to the links that turned their notifications on.
 */
public class StandInScale {

    private static final int SERVICE_TYPE_PRIMARY = 0;
    private static final String[] AXLE_NAMES = {GattAttributes.AXLE_0_NAME, GattAttributes.AXLE_1_NAME,
            GattAttributes.AXLE_2_NAME, GattAttributes.AXLE_3_NAME, GattAttributes.AXLE_4_NAME, GattAttributes.AXLE_5_NAME};
    private static final String[] AXLE_WEIGHTS = {GattAttributes.AXLE_0_WEIGHT, GattAttributes.AXLE_1_WEIGHT,
            GattAttributes.AXLE_2_WEIGHT, GattAttributes.AXLE_3_WEIGHT, GattAttributes.AXLE_4_WEIGHT, GattAttributes.AXLE_5_WEIGHT};

    private final BluetoothDevice device;
    private final BluetoothGattService weightService;
    private final Handler radio = new Handler(Looper.getMainLooper());
    private final List<BluetoothGatt> links = new ArrayList<>();
    private boolean on;

    private final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            if (!on) {
                return;
            }
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                callback.onLeScan(device, -60, scanRecord());
            }
            radio.postDelayed(this, 100);
        }
    };

    public StandInScale(String address, String advertisedName, String userName) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(advertisedName);
        weightService = new BluetoothGattService(UUID.fromString(GattAttributes.SERVICE_WEIGHT), SERVICE_TYPE_PRIMARY);
        characteristic(GattAttributes.USER_DEFINED_NAME, PROPERTY_READ | PROPERTY_WRITE, false);
        for (int axle = 0; axle < 6; axle++) {
            characteristic(AXLE_NAMES[axle], PROPERTY_READ, false).setValue(0, FORMAT_UINT8, 0);
            characteristic(AXLE_WEIGHTS[axle], PROPERTY_READ | PROPERTY_NOTIFY, true).setValue(weightBytes(0));
        }
        characteristic(GattAttributes.DIAGNOSTIC_AIR_SENSOR_1, PROPERTY_READ | PROPERTY_NOTIFY, true).setValue(weightBytes(0));
        characteristic(GattAttributes.DIAGNOSTIC_AIR_SENSOR_2, PROPERTY_READ | PROPERTY_NOTIFY, true).setValue(weightBytes(0));
        characteristic(GattAttributes.CAL_PIN, PROPERTY_READ, false).setValue(0, FORMAT_SINT8, 0);
        characteristic(GattAttributes.SCALE_FIRMWARE, PROPERTY_READ, false).setValue("");
        characteristic(GattAttributes.BLE_FIRMWARE, PROPERTY_READ, false).setValue("");
        setUserDefinedName(userName);
        shadowOf(device).setGattConnectionInterceptor(this::onNewLink);
    }

    public String getAddress() {
        return device.getAddress();
    }

    /** Powers the scale: it advertises and accepts connections. */
    public void turnOn() {
        on = true;
        radio.removeCallbacks(advertise);
        radio.post(advertise);
    }

    /** Powers the scale off: every link drops and nothing answers until it is turned on again. */
    public void turnOff() {
        on = false;
        for (BluetoothGatt gatt : new ArrayList<>(links)) {
            if (shadowOf(gatt).isConnected()) {
                shadowOf(gatt).notifyDisconnection(device.getAddress());
            }
        }
    }

    /** The name as a user would have set it on the scale, padded to 19 characters. */
    public void setUserDefinedName(String name) {
        StringBuilder padded = new StringBuilder(name);
        while (padded.length() < 19) {
            padded.append(' ');
        }
        get(GattAttributes.USER_DEFINED_NAME).setValue(padded.toString());
    }

    /** The user-defined name the scale now holds, as last set or written. */
    public String getUserDefinedName() {
        return get(GattAttributes.USER_DEFINED_NAME).getStringValue(0).trim();
    }

    /** The axle's name, as the enum of the app's axle name map. */
    public void setAxleName(int axle, int nameEnum) {
        get(AXLE_NAMES[axle]).setValue(nameEnum, FORMAT_UINT8, 0);
    }

    public void setWeight(int axle, int weight) {
        change(get(AXLE_WEIGHTS[axle]), weightBytes(weight));
    }

    /** An air sensor's reading in hundredths of a psi. */
    public void setAirSensor(int sensor, int hundredthsPsi) {
        change(get(sensor == 1 ? GattAttributes.DIAGNOSTIC_AIR_SENSOR_1 : GattAttributes.DIAGNOSTIC_AIR_SENSOR_2), weightBytes(hundredthsPsi));
    }

    /** 1 when the calibration pin locks the scale. */
    public void setCalPin(int state) {
        get(GattAttributes.CAL_PIN).setValue(state, FORMAT_SINT8, 0);
    }

    public void setFirmware(String scaleFirmware, String bleFirmware) {
        get(GattAttributes.SCALE_FIRMWARE).setValue(scaleFirmware);
        get(GattAttributes.BLE_FIRMWARE).setValue(bleFirmware);
    }

    private BluetoothGattCharacteristic characteristic(String uuid, int properties, boolean notifying) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, PERMISSION_READ | PERMISSION_WRITE);
        if (notifying) {
            BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString(GattAttributes.CLIENT_CHAR_CONFIG), PERMISSION_READ | PERMISSION_WRITE);
            config.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            characteristic.addDescriptor(config);
        }
        weightService.addCharacteristic(characteristic);
        return characteristic;
    }

    private BluetoothGattCharacteristic get(String uuid) {
        return weightService.getCharacteristic(UUID.fromString(uuid));
    }

    /** Big-endian, so that the app's Integer.reverseBytes of the little-endian uint32 gives the value. */
    private static byte[] weightBytes(int value) {
        return ByteBuffer.allocate(4).putInt(value).array();
    }

    private byte[] scanRecord() {
        byte[] name = device.getName().getBytes();
        ByteBuffer record = ByteBuffer.allocate(62);
        record.put(new byte[]{2, 0x01, 0x06});
        record.put((byte) (name.length + 1)).put((byte) 0x09).put(name);
        return record.array();
    }

    private void change(BluetoothGattCharacteristic characteristic, byte[] value) {
        characteristic.setValue(value);
        BluetoothGattDescriptor config = characteristic.getDescriptor(UUID.fromString(GattAttributes.CLIENT_CHAR_CONFIG));
        if (!Arrays.equals(config.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
            return;
        }
        for (BluetoothGatt gatt : links) {
            ShadowBluetoothGatt link = shadowOf(gatt);
            if (link.isConnected() && !link.isClosed()) {
                link.getGattCallback().onCharacteristicChanged(gatt, characteristic);
            }
        }
    }

    private void onNewLink(BluetoothGatt gatt) {
        ShadowBluetoothGatt link = shadowOf(gatt);
        link.setGattCallback(new Radio(link.getGattCallback()));
        link.addDiscoverableService(weightService);
        for (BluetoothGattCharacteristic characteristic : weightService.getCharacteristics()) {
            if ((characteristic.getProperties() & PROPERTY_NOTIFY) != 0) {
                link.allowCharacteristicNotification(characteristic);
            }
        }
        links.add(gatt);
        if (on) {
            // A link takes a moment to come up.
            radio.postDelayed(() -> link.notifyConnection(device.getAddress()), 600);
        } else {
            // Nobody answers: the attempt times out as the stack reports it, with status 133.
            radio.postDelayed(() -> link.getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED), 1000);
        }
    }

    /** Whether the phone's Bluetooth manager counts the scale as connected. */
    private void setConnected(boolean connected) {
        List<?> devices = ReflectionHelpers.getStaticField(ShadowBluetoothManager.class, "bleDevices");
        devices.removeIf(entry -> device.equals(ReflectionHelpers.callInstanceMethod(entry, "device")));
        if (connected) {
            BluetoothManager manager = (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
            shadowOf(manager).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
        }
    }

    /**
     * Delivers the link's callbacks later on the main looper, as the Bluetooth stack does, and
     * keeps the phone's connection state in step with the link.
     */
    private class Radio extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Radio(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            boolean refused = newState == BluetoothProfile.STATE_CONNECTED && !on;
            setConnected(newState == BluetoothProfile.STATE_CONNECTED && on);
            radio.post(() -> app.onConnectionStateChange(gatt, refused ? 133 : status, refused ? BluetoothProfile.STATE_DISCONNECTED : newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            radio.post(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            radio.post(() -> app.onCharacteristicRead(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            radio.post(() -> app.onCharacteristicWrite(gatt, characteristic, status));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            radio.post(() -> app.onCharacteristicChanged(gatt, characteristic));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            radio.post(() -> app.onDescriptorWrite(gatt, descriptor, status));
        }
    }
}
