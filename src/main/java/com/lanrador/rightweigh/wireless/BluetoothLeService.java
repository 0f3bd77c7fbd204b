/*
 * Runs as a bound Android service that holds one GATT connection per Bluetooth LE device address
 * and turns characteristic values read from those devices into local broadcasts. Callers connect,
 * look up characteristics and request reads, writes and notification changes. These requests share
 * one busy flag, so an operation that finds another in flight, or fails to start, waits in a queue
 * that each GATT completion callback drains one item at a time. Decoded axle weights are also
 * cached in the service's list of Scale objects, which other components fill and empty through
 * SAVE_SCALE and REMOVE_SCALE broadcasts. A SAVE_TOTAL broadcast writes a combined total row and
 * one row per connected scale through the content provider, stamped with the last GPS fix the
 * location listener received.
 */
package com.lanrador.rightweigh.wireless;

import android.Manifest;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.util.Log;

import com.lanrador.rightweigh.R;
import com.lanrador.rightweigh.data.ScaleContract;
import com.lanrador.rightweigh.main.Scale;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Service for managing connection and data communication with a GATT server hosted
 * on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Fetched once by initialize and then kept; getConnectionState also uses it to ask the system
     * for each device's live GATT state.
     */
    private BluetoothManager mBluetoothManager;
    /**
     * Fetched again on every initialize call, including after each disconnect; while null,
     * isBluetoothStillActive returns false, which blocks connect, disconnect and every read and
     * write.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * One GATT connection per device address. connect adds entries and close removes them; every
     * other method treats a missing entry as an unknown or disconnected device.
     */
    private HashMap<String, BluetoothGatt> mBluetoothGattMap;
    /**
     * Characteristic reads that found the service busy, were refused at start or completed with a
     * failure status; handleNextInQueue serves this queue last, after both write queues.
     */
    private volatile ConcurrentLinkedQueue<Pair<BluetoothGatt, BluetoothGattCharacteristic>> mCharReadQueue = new ConcurrentLinkedQueue<>();
    /**
     * Characteristic writes waiting their turn; served after pending descriptor writes and before
     * pending reads.
     */
    private volatile ConcurrentLinkedQueue<Pair<BluetoothGatt, BluetoothGattCharacteristic>> mCharWriteQueue = new ConcurrentLinkedQueue<>();
    /**
     * Descriptor reads that completed with a failure status are added here by onDescriptorRead.
     */
    private volatile ConcurrentLinkedQueue<Pair<BluetoothGatt, BluetoothGattDescriptor>> mDescReadQueue = new ConcurrentLinkedQueue<>();
    /**
     * Descriptor writes, including the client configuration writes from
     * setCharacteristicNotification; handleNextInQueue serves this queue before the others.
     */
    private volatile ConcurrentLinkedQueue<Pair<BluetoothGatt, BluetoothGattDescriptor>> mDescWriteQueue = new ConcurrentLinkedQueue<>();
    /**
     * True from the moment a read or write starts until a completion callback clears it. The flag
     * is shared by all devices, so an operation in flight on one device holds back queued
     * operations for every other device.
     */
    private boolean isBusy = false;

    /**
     * Local broadcast actions. Every intent sent by this service carries the device address under
     * ADDRESS_DATA, and value broadcasts add the decoded value under EXTRA_DATA.
     */
    public final static String ACTION_GATT_CONNECTED =
            "right.weigh.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED =
            "right.weigh.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED =
            "right.weigh.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE =
            "right.weigh.ACTION_DATA_AVAILABLE";
    public final static String ACTION_CHARACTERISTIC_CHANGED =
            "right.weigh.ACTION_CHARACTERISTIC_CHANGED";
    public final static String EXTRA_DATA =
            "right.weigh.EXTRA_DATA";
    public final static String ADDRESS_DATA =
            "right.weigh.ADDRESS_DATA";
    public final static String EXTRAS_DEVICE_ADDRESS =
            "DEVICE_ADDRESS";
    /**
     * Axle weight broadcasts carry an int in EXTRA_DATA, decoded from a four-byte value with its
     * bytes reversed.
     */
    public final static String ACTION_AXLE_WEIGHT_0 =
            "right.weigh.ACTION_AXLE_WEIGHT_0";
    public final static String ACTION_AXLE_WEIGHT_1 =
            "right.weigh.ACTION_AXLE_WEIGHT_1";
    public final static String ACTION_AXLE_WEIGHT_2 =
            "right.weigh.ACTION_AXLE_WEIGHT_2";
    public final static String ACTION_AXLE_WEIGHT_3 =
            "right.weigh.ACTION_AXLE_WEIGHT_3";
    public final static String ACTION_AXLE_WEIGHT_4 =
            "right.weigh.ACTION_AXLE_WEIGHT_4";
    public final static String ACTION_AXLE_WEIGHT_5 =
            "right.weigh.ACTION_AXLE_WEIGHT_5";
    /**
     * Axle name broadcasts carry a one-byte unsigned code in EXTRA_DATA, not text.
     */
    public final static String ACTION_AXLE_NAME_0 =
            "right.weigh.ACTION_AXLE_NAME_0";
    public final static String ACTION_AXLE_NAME_1 =
            "right.weigh.ACTION_AXLE_NAME_1";
    public final static String ACTION_AXLE_NAME_2 =
            "right.weigh.ACTION_AXLE_NAME_2";
    public final static String ACTION_AXLE_NAME_3 =
            "right.weigh.ACTION_AXLE_NAME_3";
    public final static String ACTION_AXLE_NAME_4 =
            "right.weigh.ACTION_AXLE_NAME_4";
    public final static String ACTION_AXLE_NAME_5 =
            "right.weigh.ACTION_AXLE_NAME_5";
    /**
     * These three carry a String in EXTRA_DATA.
     */
    public final static String ACTION_USER_DEFINED_NAME =
            "right.weigh.ACTION_USER_DEFINED_NAME";
    public final static String ACTION_SCALE_FIRMWARE =
            "right.weigh.ACTION_SCALE_FIRMWARE";
    public final static String ACTION_BLE_FIRMWARE =
            "right.weigh.ACTION_BLE_FIRMWARE";
    /**
     * Carries a signed one-byte value in EXTRA_DATA.
     */
    public final static String ACTION_CAL_PIN =
            "right.weigh.ACTION_CAL_PIN";
    /**
     * Diagnostic broadcasts carry a byte-reversed four-byte int in EXTRA_DATA, like the axle
     * weights.
     */
    public final static String ACTION_DIAGNOSTIC_AIR_SENSOR_1 =
            "right.weigh.ACTION_DIAGNOSTIC_AIR_SENSOR_1";
    public final static String ACTION_DIAGNOSTIC_AIR_SENSOR_2 =
            "right.weigh.ACTION_DIAGNOSTIC_AIR_SENSOR_2";
    /**
     * Sent by connect whenever it returns false, with the requested address, which may be null,
     * under ADDRESS_DATA.
     */
    public final static String ACTION_FAILED_CONNECTION =
            "right.weight.FAILED_CONNECTION";


    // Status codes for Bluetooth connections
    public static final int STATE_DISCONNECTED = 0;
    /**
     * These values match BluetoothProfile's disconnected and connected constants, so they can be
     * compared directly with the states BluetoothManager reports in getConnectionState.
     */
    public static final int STATE_CONNECTED = 2;

    /**
     * Parsed once when the class loads.
     */
    public static final UUID UUID_SERVICE = UUID.fromString(GattAttributes.SERVICE_WEIGHT);

    /**
     * The service's own list of Scale objects. Within this class, entries are added and removed
     * only by the SAVE_SCALE and REMOVE_SCALE broadcasts, weight reads update them, and addData
     * and addTotalData read them.
     */
    ArrayList<Scale> scales;

    boolean demoMode;

    // GPS variables.
    LocationManager lm;
    /**
     * Written by mLocationListener and stamped onto every stored row; both stay 0.0 until the
     * first fix arrives.
     */
    double curLatitude;
    double curLongitude;

    // Receiver for save and remove requests.
    // When SAVE_TOTAL is received, service updates DB with total weight and corresponding IDs.
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the three actions added to the filter in onCreate can reach this receiver; each
            // is handled by its own branch.
            String action = intent.getAction();
            // The total row is inserted before the per-scale rows. Both read the same cached
            // weights and coordinates, but each calls System.currentTimeMillis separately, so
            // their time columns can differ.
            if (action.equals("SAVE_TOTAL")) {
                // Updates DB with data from scales (individual Scale weights from BluetoothLeService)
                addTotalData();
                addData();
            } else if (action.equals("SAVE_SCALE")) {
                Log.v(TAG, "Adding Scale to scale list in service arrayList");
                // Duplicates are not checked. Adding the same address twice leaves two entries,
                // and scalePosition and REMOVE_SCALE act only on the first.
                Scale newScale = (Scale) intent.getSerializableExtra("Scale");
                scales.add(newScale);
            } else if (action.equals("REMOVE_SCALE")) {
                // Removes only the first Scale with this address; an unknown address yields -1 and
                // leaves the list unchanged.
                int scalePos = scalePosition(intent.getStringExtra("address"));
                if (scalePos != -1) {
                    scales.remove(scalePos);
                }
            }
        }
    };

    // Returns the position in the scale array of the scale found with the same address
    public int scalePosition(String address) {
        // Linear scan that returns the first match. With scales at addresses A, B, B, a lookup of
        // B gives 1. Callers must check for -1 before indexing.
        int count = 0;
        for (Scale s: scales) {
            if (s.deviceAddress.equals(address)) {
                return count;
            }
            count += 1;
        }
        return -1;
    }

    // Adds data for individual scales to the database
    public void addData() {
        // Writes one data row for each Scale whose status is true. A scale whose address has no
        // row in the scale table is logged and skipped, so nothing is inserted for it.
        Cursor scaleCursor;
        ContentValues dataValues;
        // Used in getting ID for corresponding Scale in DB
        int scaleColumnIndex;

        // Add values to db
        if (scales.size() > 0) {
            for (int i = 0; i < scales.size(); i++) {
                // Scales with status false are skipped without any database query.
                if (scales.get(i).status) {
                    // Find the Scale ID in the DB
                    scaleCursor = this.getApplicationContext().getContentResolver().query(
                            ScaleContract.ScaleEntry.CONTENT_URI,
                            new String[]{"_id"},
                            "device_address = ?",
                            new String[]{scales.get(i).deviceAddress},
                            null);
                    // moveToFirst fails on an empty result, so an address missing from the scale
                    // table takes the warning branch; if several rows match, the first row's _id
                    // is used.
                    if (scaleCursor != null && scaleCursor.moveToFirst()) {
                        dataValues = new ContentValues();
                        scaleColumnIndex = scaleCursor.getColumnIndex("_id");
                        // Put the value of the id (ScaleID) into dataValues for scale_id
                        dataValues.put("scale_id", scaleCursor.getLong(scaleColumnIndex));
                        // All six axle slots are stored as cached. Unlike addTotalData, no axle
                        // name or calibration filter applies here, so slots marked not configured
                        // are stored too.
                        dataValues.put("axle_weight_0", scales.get(i).axle_weight[0]);
                        dataValues.put("axle_weight_1", scales.get(i).axle_weight[1]);
                        dataValues.put("axle_weight_2", scales.get(i).axle_weight[2]);
                        dataValues.put("axle_weight_3", scales.get(i).axle_weight[3]);
                        dataValues.put("axle_weight_4", scales.get(i).axle_weight[4]);
                        dataValues.put("axle_weight_5", scales.get(i).axle_weight[5]);
                        // Coordinates are whatever the location listener last wrote, or 0.0 if no
                        // fix has arrived or the location permissions were missing in onCreate.
                        dataValues.put("coord_lat", curLatitude);
                        dataValues.put("coord_long", curLongitude);
                        dataValues.put("time", System.currentTimeMillis());

                        // Insert data into database
                        this.getApplicationContext().getContentResolver().insert(
                                ScaleContract.DataEntry.CONTENT_URI, dataValues);
                    } else {
                        Log.w(TAG, "Failed to find Scale in DB with address: " + scales.get(i).deviceAddress);
                    }
                    // The cursor is closed in both branches, including when it was returned empty.
                    if (scaleCursor != null) {
                        scaleCursor.close();
                    }
                }
            }
        }
    }

    // Stores the total weight of the connected scales, if it is non-zero
    public void addTotalData() {
        // Adds up the filtered axle weights of every connected scale that has a row in the scale
        // table, then inserts one total row holding that sum and the scale ids.
        Cursor scaleCursor;
        int scaleColumnIndex;

        // Only a non-zero sum leads to an insert, so scales whose weights are all zero or all
        // filtered out store nothing.
        int totalWeight = 0;

        // Indexed in step with scales, so the entry for a scale with status false or with no
        // matching scale row stays 0.
        long[] scaleId = new long[scales.size()];

        // Add values to db
        if (scales.size() > 0) {
            for (int i = 0; i < scales.size(); i++) {
                // Check status for each scale (status true if connected)
                if (scales.get(i).status) {
                    // Find the Scale ID in the DB
                    scaleCursor = this.getApplicationContext().getContentResolver().query(
                            ScaleContract.ScaleEntry.CONTENT_URI,
                            new String[]{"_id"},
                            "device_address = ?",
                            new String[]{scales.get(i).deviceAddress},
                            null);
                    if (scaleCursor != null && scaleCursor.moveToFirst()) {
                        scaleColumnIndex = scaleCursor.getColumnIndex("_id");
                        // Store the scale ID
                        scaleId[i] = scaleCursor.getLong(scaleColumnIndex);

                        // j walks axle_name in step with the for-each over axle_weight, so
                        // axle_name needs at least as many entries as axle_weight.
                        int j = 0;
                        int scaleWeight = 0;
                        for (int w : scales.get(i).axle_weight) {
                            // Axles named with the not_config string are left out. An axle named
                            // with one of the two calibration configuration strings counts only
                            // when the scale's calConfig is that same string, and any other name
                            // counts. Example: weights 1000, 300, 400, 50 named Front,
                            // cal_config_1, cal_config_2, not_config with calConfig cal_config_1
                            // give 1000 + 300 = 1300.
                            if (!scales.get(i).axle_name[j].equals(getString(R.string.not_config))) {
                                if (scales.get(i).axle_name[j].equals(getString(R.string.cal_config_1))) {
                                    if (scales.get(i).calConfig.equals(getString(R.string.cal_config_1))) {
                                        scaleWeight += w;
                                    }
                                } else if (scales.get(i).axle_name[j].equals(getString(R.string.cal_config_2))) {
                                    if (scales.get(i).calConfig.equals(getString(R.string.cal_config_2))) {
                                        scaleWeight += w;
                                    }
                                } else {
                                    scaleWeight += w;
                                }
                            }
                            j += 1;
                        }
                        totalWeight += scaleWeight;
                    } else {
                        Log.w(TAG, "Failed to find Scale in DB with address: " + scales.get(i).deviceAddress);
                    }
                    if (scaleCursor != null) {
                        scaleCursor.close();
                    }
                }
            }
            // Example: three scales, two connected with sums 1300 and 900 and the third not
            // connected. The total is 2200; scale_1 and scale_2 get their ids and scale_3 gets 0.
            if (totalWeight != 0) {
                ContentValues totalValues = new ContentValues();
                // Only the first eight ids have columns, scale_1 to scale_8. With fewer scales,
                // puts stop at scaleId.length and the remaining columns are left out of the row.
                for (int l = 0; l < 8; l++) {
                    if (l < scaleId.length) {
                        totalValues.put("scale_" + (l + 1), scaleId[l]);
                    }
                }
                totalValues.put("total_weight", totalWeight);
                totalValues.put("time", System.currentTimeMillis());
                totalValues.put("coord_lat", curLatitude);
                totalValues.put("coord_long", curLongitude);
                // Insert data into database
                this.getApplicationContext().getContentResolver().insert(
                        ScaleContract.TotalEntry.CONTENT_URI, totalValues);
            }
        }
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // This callback behaves differently depending upon what the previous state of the device was

            Log.d(TAG, "Connection State Change: " + status + ", " + newState);
            // Status 133 is checked in every branch. A 133 with any newState, even connected,
            // falls through to the third branch and is torn down as a lost connection.
            if (newState == BluetoothProfile.STATE_CONNECTED && status != 133) {
                // Connected to a device and connection successful
                String intentAction = ACTION_GATT_CONNECTED;
                // Listeners hear of the connection before discovery starts;
                // ACTION_GATT_SERVICES_DISCOVERED follows from onServicesDiscovered, and
                // getCharacteristic finds nothing until then.
                broadcastUpdate(intentAction, gatt.getDevice().getAddress());
                // discoverServices is called inside the next log statement, so removing that
                // statement would also stop discovery. Its result is only logged, and it does not
                // set isBusy.
                Log.i(TAG, "Connected successfully: " + gatt.getDevice().getAddress());
                // Attempts to discover services after successful connection.
                Log.i(TAG, "Starting service discovery:" +
                        gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && status != 133) {
                // Disconnected from device
                initialize();
                // initialize refreshes the adapter reference first, so the isBluetoothStillActive
                // checks that follow see the current adapter. The state logged next is read before
                // close, while the map still holds this device's connection.
                Log.w(TAG, "Disconnected from: " + gatt.getDevice().getAddress());
                Log.w(TAG, "Status for " + gatt.getDevice().getAddress() +
                    " is now " + getConnectionState(gatt.getDevice().getAddress()));
                String intentAction = ACTION_GATT_DISCONNECTED;
                // close drops the map entry before listeners hear of the disconnect, so any
                // connect they call in response creates a new connection through connectGatt
                // instead of reusing this closed one.
                close(gatt.getDevice().getAddress());
                broadcastUpdate(intentAction, gatt.getDevice().getAddress());
            } else if (status == 133) {
                // Lost connection
                initialize();
                String intentAction = ACTION_GATT_DISCONNECTED;
                Log.i(TAG, "Disconnected from device: " + gatt.getDevice().getAddress());
                Log.w(TAG, "(133) Status for " + gatt.getDevice().getAddress() +
                        " is now " + getConnectionState(gatt.getDevice().getAddress()));
                // Same teardown order as a normal disconnect: close first, then broadcast.
                close(gatt.getDevice().getAddress());
                broadcastUpdate(intentAction, gatt.getDevice().getAddress());
            } else {
                // Something else happened
                Log.i(TAG, "Bluetooth State change. Status: " + status + " and newState: " + newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is only logged. No broadcast is sent, so listeners waiting for
            // ACTION_GATT_SERVICES_DISCOVERED are not told.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
            } else {
                Log.w(TAG, "### onServicesDiscovered: " + status + " on device " + gatt.getDevice().getAddress());
            }
            // Clears the shared busy flag and starts the next queued operation, if any, now that
            // discovery has finished.
            isBusy = false;
            // Check next queue
            handleNextInQueue();
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            // A successful read is decoded and broadcast by the three-argument broadcastUpdate,
            // which also updates the cached axle weight when the device is in scales.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Characteristic read succeeded: " + characteristic.getUuid().toString() + " on device " + gatt.getDevice().getAddress());
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt.getDevice().getAddress());
            } else {
                // The re-queued read runs only when handleNextInQueue reaches it and the device is
                // still connected; otherwise it is dropped with a disconnect broadcast.
                Log.w(TAG, "Characteristic read failed on device " + gatt.getDevice().getAddress());
                // Don't try twice, add to queue and try later
                mCharReadQueue.add(
                        new Pair<>(gatt, characteristic)
                );
            }
            // Each completion callback clears isBusy before draining. Without this, the next
            // queued operation would be queued again instead of started.
            isBusy = false;
            // Check next queue
            handleNextInQueue();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Successful writes broadcast nothing; only a failure has an effect, by re-queuing the
            // write.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Characteristic write succeeded - " + characteristic.getUuid().toString() + " on device " + gatt.getDevice().getAddress());
            } else {
                Log.w(TAG, "Characteristic write failed - " + characteristic.getUuid().toString() + " on device " + gatt.getDevice().getAddress());
                // Don't try twice, add to queue and try later
                mCharWriteQueue.add(
                        new Pair<>(gatt, characteristic)
                );
            }
            isBusy = false;
            // Check next queue
            handleNextInQueue();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Notifications bypass the busy flag and the queues. They are decoded exactly like a
            // read result, but the default action, kept when no UUID matches, is
            // ACTION_CHARACTERISTIC_CHANGED.
            broadcastUpdate(ACTION_CHARACTERISTIC_CHANGED, characteristic, gatt.getDevice().getAddress());
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor,
                                     int status) {
            // A successful descriptor read is only logged; nothing is broadcast.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Descriptor read succeeded on device " + gatt.getDevice().getAddress());
            } else {
                Log.w(TAG, "Descriptor read failed with status:  on device " + gatt.getDevice().getAddress());
                mDescReadQueue.add(
                        new Pair<>(gatt, descriptor)
                );
            }
            isBusy = false;
            handleNextInQueue();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor,
                                      int status) {
            // Both outcomes are logged at info level. A failure re-queues the descriptor, so
            // handleNextInQueue writes it again ahead of any other queued operation.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i(TAG, "Descriptor write succeeded : " + descriptor.getCharacteristic().getUuid().toString() + " on device " + gatt.getDevice().getAddress());
            } else {
                Log.i(TAG, "Failed to write descriptor: " + descriptor.getCharacteristic().getUuid().toString() + " on device " + gatt.getDevice().getAddress());
                // Don't try twice, add to queue and try later
                mDescWriteQueue.add(
                        new Pair<>(gatt, descriptor)
                );
            }
            isBusy = false;
            handleNextInQueue();
        }
    };

    /**
     * Starts at most one queued operation per call, picking from the descriptor write queue, then
     * the characteristic write queue, then the characteristic read queue. The item is removed
     * first; if its device is no longer connected it is dropped and ACTION_GATT_DISCONNECTED is
     * broadcast instead. The read and write methods called here check isBusy again, so a replayed
     * operation that fails to start goes back to its queue.
     */
    protected void handleNextInQueue() {
        Log.i(TAG, "Checking for next in queue");
        Log.i(TAG, "WriteDesc: " + mDescWriteQueue.size() + "; WriteChar: " + mCharWriteQueue.size() + "; ReadChar: " + mCharReadQueue.size());
        // Only one queue is touched per call, so a backlog of writes delays every pending read
        // until all of those writes have completed.
        if (!mDescWriteQueue.isEmpty()) {
            Pair<BluetoothGatt, BluetoothGattDescriptor> item = mDescWriteQueue.remove();
            if (getConnectionState(item.first.getDevice().getAddress()) == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Writing descriptor from queue.");
                // The address comes from the stored connection, so the replay targets the same
                // device; writeDescriptor then looks the connection up in the map again.
                writeDescriptor(item.first.getDevice().getAddress(), item.second);
            } else {
                Log.w(TAG, "Device disconnected. Removing descriptor from queue.");
                String intentAction = ACTION_GATT_DISCONNECTED;
                broadcastUpdate(intentAction, item.first.getDevice().getAddress());
            }
        } else if (!mCharWriteQueue.isEmpty()) {
            Pair<BluetoothGatt, BluetoothGattCharacteristic> item = mCharWriteQueue.remove();
            if (getConnectionState(item.first.getDevice().getAddress()) == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Writing char from queue.");
                writeCharacteristic(item.first.getDevice().getAddress(), item.second);
            } else {
                Log.w(TAG, "Device disconnected. Removing characteristic from queue.");
                String intentAction = ACTION_GATT_DISCONNECTED;
                broadcastUpdate(intentAction, item.first.getDevice().getAddress());
            }
        } else if (!mCharReadQueue.isEmpty()) {
            Pair<BluetoothGatt, BluetoothGattCharacteristic> item = mCharReadQueue.remove();
            if (getConnectionState(item.first.getDevice().getAddress()) == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Reading char from queue.");
                readCharacteristic(item.first.getDevice().getAddress(), item.second);
            } else {
                Log.w(TAG, "Device disconnected. Removing characteristic from queue.");
                String intentAction = ACTION_GATT_DISCONNECTED;
                broadcastUpdate(intentAction, item.first.getDevice().getAddress());
            }
        }
    }

    /**
     * Plain event broadcast: the intent holds only the action and the device address under
     * ADDRESS_DATA, and LocalBroadcastManager delivers it only inside this app's process.
     */
    protected void broadcastUpdate(final String action, String deviceAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra(ADDRESS_DATA, deviceAddress);
        Log.i(TAG, "Broadcasting update: " + action);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    // Called on characteristic reads and changes.
    protected void broadcastUpdate(final String action,
        final BluetoothGattCharacteristic characteristic, String deviceAddress) {

        // The passed action is only a default. A recognised UUID replaces it below; for an
        // unrecognised UUID the intent goes out with that default and no EXTRA_DATA.
        final Intent intent = new Intent(action);
        intent.putExtra(ADDRESS_DATA, deviceAddress);

        /* Checks UUID of current characteristic for the correct action parameter.
           See GattAttributes for parameter values. */
        if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_0_WEIGHT)) {
            // UUIDs are compared as strings, so GattAttributes values must use the lowercase form
            // that UUID.toString produces.
            intent.setAction(ACTION_AXLE_WEIGHT_0);
            // getIntValue reads UINT32 little-endian and reverseBytes flips it, so the four bytes
            // are taken most significant first. Example: bytes 00 00 01 F4 read as 0xF4010000, and
            // reversed give 0x000001F4, which is 500.
            intent.putExtra(EXTRA_DATA, Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)));
            // scalePosition runs twice per update. A device missing from scales still gets its
            // broadcast, but no cached weight.
            if (scalePosition(deviceAddress) != -1) {
                scales.get(scalePosition(deviceAddress)).axle_weight[0] = Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
            }
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_0_NAME)) {
            intent.setAction(ACTION_AXLE_NAME_0);
            // The axle name arrives as a single unsigned byte, 0 to 255, and is passed on
            // undecoded for the receiver to interpret.
            intent.putExtra(EXTRA_DATA, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_1_WEIGHT)) {
            intent.setAction(ACTION_AXLE_WEIGHT_1);
            intent.putExtra(EXTRA_DATA, Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)));
            if (scalePosition(deviceAddress) != -1) {
                scales.get(scalePosition(deviceAddress)).axle_weight[1] = Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
            }
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_1_NAME)) {
            intent.setAction(ACTION_AXLE_NAME_1);
            intent.putExtra(EXTRA_DATA, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_2_WEIGHT)) {
            intent.setAction(ACTION_AXLE_WEIGHT_2);
            intent.putExtra(EXTRA_DATA, Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)));
            if (scalePosition(deviceAddress) != -1) {
                scales.get(scalePosition(deviceAddress)).axle_weight[2] = Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
            }
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_2_NAME)) {
            intent.setAction(ACTION_AXLE_NAME_2);
            intent.putExtra(EXTRA_DATA, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_3_WEIGHT)) {
            intent.setAction(ACTION_AXLE_WEIGHT_3);
            intent.putExtra(EXTRA_DATA, Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)));
            if (scalePosition(deviceAddress) != -1) {
                scales.get(scalePosition(deviceAddress)).axle_weight[3] = Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
            }
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_3_NAME)) {
            intent.setAction(ACTION_AXLE_NAME_3);
            intent.putExtra(EXTRA_DATA, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_4_WEIGHT)) {
            intent.setAction(ACTION_AXLE_WEIGHT_4);
            intent.putExtra(EXTRA_DATA, Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)));
            if (scalePosition(deviceAddress) != -1) {
                scales.get(scalePosition(deviceAddress)).axle_weight[4] = Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
            }
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_4_NAME)) {
            intent.setAction(ACTION_AXLE_NAME_4);
            intent.putExtra(EXTRA_DATA, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_5_WEIGHT)) {
            intent.setAction(ACTION_AXLE_WEIGHT_5);
            intent.putExtra(EXTRA_DATA, Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)));
            if (scalePosition(deviceAddress) != -1) {
                scales.get(scalePosition(deviceAddress)).axle_weight[5] = Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0));
            }
        } else if (characteristic.getUuid().toString().equals(GattAttributes.AXLE_5_NAME)) {
            intent.setAction(ACTION_AXLE_NAME_5);
            intent.putExtra(EXTRA_DATA, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.USER_DEFINED_NAME)) {
            intent.setAction(ACTION_USER_DEFINED_NAME);
            // The whole value from offset 0 is decoded as a string by getStringValue.
            intent.putExtra(EXTRA_DATA, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.SCALE_FIRMWARE)) {
            intent.setAction(ACTION_SCALE_FIRMWARE);
            intent.putExtra(EXTRA_DATA, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.BLE_FIRMWARE)) {
            intent.setAction(ACTION_BLE_FIRMWARE);
            intent.putExtra(EXTRA_DATA, characteristic.getStringValue(0));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.CAL_PIN)) {
            intent.setAction(ACTION_CAL_PIN);
            // Read as a signed byte, so a raw 0xFF arrives as -1.
            intent.putExtra(EXTRA_DATA, characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT8, 0));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.DIAGNOSTIC_AIR_SENSOR_1)) {
            intent.setAction(ACTION_DIAGNOSTIC_AIR_SENSOR_1);
            // Decoded with the same byte reversal as the axle weights, but not cached in any
            // Scale.
            intent.putExtra(EXTRA_DATA, Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)));
        } else if (characteristic.getUuid().toString().equals(GattAttributes.DIAGNOSTIC_AIR_SENSOR_2)) {
            intent.setAction(ACTION_DIAGNOSTIC_AIR_SENSOR_2);
            intent.putExtra(EXTRA_DATA, Integer.reverseBytes(characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 0)));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Returned by onBind. A client in the same process casts the IBinder to this class and calls
     * getService to reach the service's methods directly.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public void onCreate() {
        Log.d("BLE SERVICE ", this.toString());

        // The list and map must exist before the receiver is registered below, because a
        // SAVE_SCALE broadcast adds to scales.
        scales = new ArrayList<>();

        mBluetoothGattMap = new HashMap<>();

        // A failed initialize is only logged. The service still starts, and later operations fail
        // the isBluetoothStillActive check.
        initialize();

        // Get demo mode setting from SharedPreferences and store in demoMode
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Read once here; a preference change made after creation does not reach this instance.
        demoMode = sharedPrefs.getBoolean(getString(R.string.pref_demo_key), false);

        // Setup Receiver filters
        IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("SAVE_TOTAL");
        mIntentFilter.addAction("SAVE_SCALE");
        mIntentFilter.addAction("REMOVE_SCALE");

        // Registered with the local broadcast manager, so only broadcasts sent within this app
        // reach the receiver; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mIntentFilter);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Both permissions must already be granted when the service is created. Otherwise no
        // updates are requested and the stored coordinates stay 0.0 for the life of the service.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Requests GPS-only updates no more often than every 2000 ms, and only after at least
            // 50 m of movement.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 50, mLocationListener);
        }
    }

    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            // Overwritten on each fix, so rows written between fixes carry the last known
            // position.
            curLatitude = loc.getLatitude();
            curLongitude = loc.getLongitude();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onDestroy() {
        // Unregisters the receiver and stops the location updates requested in onCreate, so
        // neither touches the service after it is destroyed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
        lm.removeUpdates(mLocationListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same LocalBinder instance.
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Defers to Service's default, which returns false, so onRebind is not called for later
        // binds.
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // Get a reference to BluetoothAdapter through BluetoothManager.
        Log.i(TAG, "Initializing Bluetooth Manager");
        // The manager is fetched only once; later calls reuse it and only fetch the adapter again.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        // Returns false when the device has no Bluetooth adapter; mBluetoothAdapter is then null,
        // and every operation guarded by isBluetoothStillActive refuses to run.
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Returns true only when an adapter exists and its state is none of off, turning off or
     * turning on, as with STATE_ON. A missing adapter is logged and answered false.
     */
    public boolean isBluetoothStillActive() {
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Bluetooth Adapter not initialized.");
        } else {
            // The adapter counts as active unless it is off, turning off or turning on
            int mState = mBluetoothAdapter.getState();
            if ((mState == BluetoothAdapter.STATE_OFF) ||
                    (mState == BluetoothAdapter.STATE_TURNING_OFF) ||
                    (mState == BluetoothAdapter.STATE_TURNING_ON)) {
                Log.e(TAG, "Bluetooth Adapter is not on");
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Connects to the GATT server hosted on the Bluetooth LE device.
     *
     * @param address The device address of the destination device.
     *
     * @return Return true if the connection is initiated successfully. The connection result
     *         is reported asynchronously through the
     *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     *         callback.
     */
    public boolean connect(final String address) {
        // A true result only means the attempt started; the outcome arrives later in
        // onConnectionStateChange.
        boolean rCode = true;
        // A null address or an inactive adapter counts as failure and is reported through
        // ACTION_FAILED_CONNECTION below.
        if (!isBluetoothStillActive() || address == null) {
            rCode = false;
        } else {
            // Previously connected device.  Try to reconnect.
            if (mBluetoothGattMap.containsKey(address)) {
                // This will call onConnectionStateChanged
                if (!mBluetoothGattMap.get(address).connect()) {
                    // A refused reconnect keeps the existing map entry; only close removes it.
                    rCode = false;
                    Log.w(TAG, "Failed to connect.");
                }
            } else {
                // A new device gets a fresh connection stored under its address, which every later
                // call uses to find it.
                final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
                if (device == null) {
                    Log.w(TAG, "Device not found. Unable to connect to: " + address);
                    rCode = false;
                } else {
                    Log.d(TAG, "Starting connection to: " + address);
                    // We want to directly connect to the device, so we are setting the autoConnect parameter to false.
                    mBluetoothGattMap.put(address, device.connectGatt(this, false, mGattCallback));
                }
            }
        }
        // Every failure path leads here, so a caller gets both the false return and the broadcast.
        if (!rCode) {
            String intentAction = ACTION_FAILED_CONNECTION;
            broadcastUpdate(intentAction, address);
        }
        return rCode;
    }

    /**
     * Disconnects an existing connection or cancel a pending connection. The disconnection result
     * is reported asynchronously through the
     * {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
     * callback.
     */
    public void disconnect(String address) {
        // Only a known address with an active adapter is disconnected. The map entry stays until
        // onConnectionStateChange closes it.
        if (isBluetoothStillActive() && mBluetoothGattMap.containsKey(address)) {
            Log.i(TAG, "Disconnecting from gatt");
            mBluetoothGattMap.get(address).disconnect();
        } else {
            Log.w(TAG, "BluetoothAdapter not initialized");
        }
    }

    /**
     * After using a given BLE device, the app must call this method to ensure resources are
     * released properly.
     */
    public void close(String address) {
        // Releases the connection and forgets the address, so a later connect for it goes through
        // connectGatt again. Unknown addresses are ignored.
        if (mBluetoothGattMap.containsKey(address)) {
            Log.i(TAG, "Closing bluetooth connection to: " + address);
            mBluetoothGattMap.get(address).close();
            mBluetoothGattMap.remove(address);
        }
    }

    /**
     * Returns STATE_DISCONNECTED for an inactive adapter or an address with no map entry.
     * Otherwise it returns the system's GATT state, which can also be the connecting or
     * disconnecting value.
     */
    public int getConnectionState(String address) {
        int rCode;
        Log.i(TAG, "Getting connection state for " + address);
        if (!isBluetoothStillActive()) {
            rCode = STATE_DISCONNECTED;
        } else {
            BluetoothGatt gatt = mBluetoothGattMap.get(address);
            if (gatt == null) {
                rCode = STATE_DISCONNECTED;
            } else {
                // The live state comes from BluetoothManager, not from this class's own records.
                int connectionState = mBluetoothManager.getConnectionState(gatt.getDevice(), BluetoothGatt.GATT);
                rCode = connectionState;
            }
        }
        return rCode;
    }

    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     * @param characteristic The characteristic to read from.
     *
     */
    public void readCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        // When the device is not connected, including when the address is unknown, the read is
        // dropped rather than queued, and ACTION_GATT_DISCONNECTED is broadcast.
        if (getConnectionState(address) != BluetoothProfile.STATE_CONNECTED) {
            Log.w(TAG, "Device not connected, cancelling char read: " + address);
            String intentAction = ACTION_GATT_DISCONNECTED;
            broadcastUpdate(intentAction, address);
        } else if (!isBluetoothStillActive() || !mBluetoothGattMap.containsKey(address)) {
            return;
        } else {
            // While another operation is in flight, the read waits in mCharReadQueue. It runs when
            // a callback calls handleNextInQueue, after all queued writes.
            if (isBusy) {
                Log.w(TAG, "Busy - adding to queue.");
                mCharReadQueue.add(
                        new Pair<>(mBluetoothGattMap.get(address), characteristic)
                );
            } else {
                Log.w(TAG, "Reading char: " + characteristic.getUuid().toString());
                // A false return means the read did not start. It is then queued and isBusy stays
                // false, so the queue moves on only at the next completion callback.
                boolean success = mBluetoothGattMap.get(address).readCharacteristic(characteristic);
                if (!success) {
                    Log.w(TAG, "Read char failed: " + characteristic.getUuid().toString());
                    mCharReadQueue.add(
                            new Pair<>(mBluetoothGattMap.get(address), characteristic)
                    );
                    isBusy = false;
                } else {
                    // Set only after a successful start, and cleared by the matching
                    // onCharacteristicRead.
                    isBusy = true;
                }
            }
        }
    }

    /**
     * Same gating as readCharacteristic: when not connected, the write is dropped and
     * ACTION_GATT_DISCONNECTED is broadcast; when busy or refused at start, it is queued in
     * mCharWriteQueue. The value sent is whatever the caller set on the characteristic beforehand.
     */
    public void writeCharacteristic(String address, BluetoothGattCharacteristic characteristic) {
        if (getConnectionState(address) != BluetoothProfile.STATE_CONNECTED) {
            Log.w(TAG, "Device not connected, cancelling char read: " + address);
            String intentAction = ACTION_GATT_DISCONNECTED;
            broadcastUpdate(intentAction, address);
        } else if (!isBluetoothStillActive() || !mBluetoothGattMap.containsKey(address)) {
            return;
        } else {
            if (isBusy) {
                Log.w(TAG, "Busy - adding to queue.");
                mCharWriteQueue.add(
                        new Pair<>(mBluetoothGattMap.get(address), characteristic)
                );
            } else {
                Log.w(TAG, "Write char: " + characteristic.getUuid().toString());
                boolean success = mBluetoothGattMap.get(address).writeCharacteristic(characteristic);
                if (!success) {
                    Log.w(TAG, "Write char failed: " + characteristic.getUuid().toString());
                    mCharWriteQueue.add(
                            new Pair<>(mBluetoothGattMap.get(address), characteristic)
                    );
                    isBusy = false;
                } else {
                    isBusy = true;
                }
            }
        }
    }

    /**
     * Same gating again, using mDescWriteQueue, whose entries handleNextInQueue serves before all
     * others. The descriptor must already hold the value to send.
     */
    public void writeDescriptor(String address, BluetoothGattDescriptor descriptor) {
        if (getConnectionState(address) != BluetoothProfile.STATE_CONNECTED) {
            Log.w(TAG, "Device not connected, cancelling char read: " + address);
            String intentAction = ACTION_GATT_DISCONNECTED;
            broadcastUpdate(intentAction, address);
        } else if (!isBluetoothStillActive() || !mBluetoothGattMap.containsKey(address)) {
            return;
        } else {
            if (isBusy) {
                Log.w(TAG, "Busy - adding to queue.");
                mDescWriteQueue.add(
                        new Pair<>(mBluetoothGattMap.get(address), descriptor)
                );
            } else {
                Log.w(TAG, "Write desc: " + descriptor.getCharacteristic().getUuid().toString());
                boolean success = mBluetoothGattMap.get(address).writeDescriptor(descriptor);
                if (!success) {
                    Log.w(TAG, "Write desc failed: " + descriptor.getCharacteristic().getUuid().toString());
                    mDescWriteQueue.add(
                            new Pair<>(mBluetoothGattMap.get(address), descriptor)
                    );
                    isBusy = false;
                } else {
                    isBusy = true;
                }
            }
        }
    }

    /**
     * Searches every discovered service and returns the first characteristic whose UUID equals
     * charUuid. Returns null when the address is unknown, when the device is not connected (which
     * also broadcasts ACTION_GATT_DISCONNECTED) or when no service has a match.
     */
    public BluetoothGattCharacteristic getCharacteristic(String address, UUID charUuid) {
        BluetoothGattCharacteristic rCode = null;
        if (!mBluetoothGattMap.containsKey(address)) {
            Log.i(TAG, "Device address " + address + " not found");
        } else {
            if (getConnectionState(address) == BluetoothProfile.STATE_CONNECTED) {
                // getServices stays empty until discovery has succeeded, so a call made before
                // ACTION_GATT_SERVICES_DISCOVERED returns null.
                List<BluetoothGattService> gattList = mBluetoothGattMap.get(address).getServices();
                for (BluetoothGattService s : gattList) {
                    List<BluetoothGattCharacteristic> charList = s.getCharacteristics();
                    for (BluetoothGattCharacteristic c : charList) {
                        if (c.getUuid().equals(charUuid)) {
                            rCode = c;
                            return rCode;
                        }
                    }
                }
                if (rCode == null) {
                    Log.i(TAG, "Characteristic not found. UUID: " + charUuid.toString());
                }
            } else {
                Log.i(TAG, "Could not get services -- device is not connected.");
                String intentAction = ACTION_GATT_DISCONNECTED;
                broadcastUpdate(intentAction, address);
            }
        }
        return rCode;
    }

    /**
     * Enables or disables notification on a give characteristic, then writes the matching
     * value to its client configuration descriptor.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(String address, BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        boolean status;
        // For an unknown address or an inactive adapter the local enable is skipped, but the
        // descriptor step below still runs; writeDescriptor then rejects it and broadcasts
        // ACTION_GATT_DISCONNECTED.
        if (isBluetoothStillActive() && mBluetoothGattMap.containsKey(address)) {
            mBluetoothGattMap.get(address).setCharacteristicNotification(characteristic, enabled);
        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString(GattAttributes.CLIENT_CHAR_CONFIG));
        // A characteristic without the client configuration descriptor gets only the local change;
        // nothing is written to the device.
        if (descriptor != null) {
            // The result of setValue is only logged; the write goes ahead whatever it returns.
            status = descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            Log.i(TAG, "Submitting notification change: " + status);
            // Goes through the busy flag like any other write, so enabling several characteristics
            // in a row queues all but the first until each earlier write completes.
            writeDescriptor(address, descriptor);
        }
    }
}
