/*
 * Finds nearby Bluetooth LE scales whose advertised name contains the PUCK text, reads each one's
 * user-defined name, and lets the user pick scales to hand back to the calling activity. A scan
 * subscription fills foundDevices and reconnectMap; the delayed stopScan runnable ends it and
 * starts a chain where connectDevice reads one device's name into the RecycleAdapter and
 * disconnectDevice drops it from foundDevices and connects the next. The firstScan flag runs a
 * one-second pass and then a ten-second pass. Card clicks record selections, which
 * sendBluetoothDevices writes into the result intent; demo mode shows three placeholder rows
 * instead.
 */
package com.lanrador.rightweigh.wireless;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.Pair;
import android.support.v7.widget.CardView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrador.rightweigh.R;
import com.polidea.rxandroidble.RxBleClient;
import com.polidea.rxandroidble.RxBleDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Scan for Bluetooth LE Devices
 */
public class BleDeviceScanFragment extends Fragment {
    protected static final int REQUEST_ENABLE_BT = 1;
    /**
     * Scan lengths in milliseconds, passed to Handler.postDelayed: the short one while firstScan
     * is true, the long one for the follow-up pass.
     */
    protected static final long SCAN_PERIOD = 1000;
    protected static final long SCAN_PERIOD_LONG = 10000;
    protected static final String TAG = "BleDeviceScanFragment";
    protected static final String SHARED_PREF_LAST_BLE_ADDRESS = "LAST_BLE_ADDRESS";
    /**
     * Read from shared preferences in onCreate; when true no Bluetooth calls are made and rows
     * hold plain Objects rather than BluetoothDevice instances.
     */
    boolean demoMode;
    protected boolean mScanning;
    protected Handler mHandler;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected RecycleAdapter mAdapter;
    protected SharedPreferences mPrefs;
    protected TextView noScalesText;
    protected BluetoothLeService mBluetoothLeService;
    /**
     * True when the hosting intent's Type equals the truck string; the adapter then allows one
     * selection at a time.
     */
    protected boolean choseOne;
    FloatingActionButton addScale;
    BluetoothAdapter.LeScanCallback mLeScanCallback;
    BluetoothLeScanner mLeScanner;
    ProgressBar toolbarProgress;
    Subscription connectionSubscription;
    RxBleClient rxBleClient;
    Subscription scanSubscription;
    /**
     * Ends a scan pass: posted by scanLeDevice, and removed again when a scan is stopped early.
     */
    protected Runnable stopScan;
    private BluetoothAdapter mBluetoothAdapter;
    private MenuItem refresh;
    private Pattern mPattern;
    private List<ScanFilter> filters;
    private ScanSettings settings;
    /**
     * Devices found by the current scan whose names have not yet been read; connectDevice always
     * takes the head entry and disconnectDevice removes it, so the list works as a queue.
     */
    private ArrayList<Pair<BluetoothDevice, Integer>> foundDevices;
    private IntentFilter mIntentFilter;
    private ScanCallback LeScanCallback;
    /**
     * Compiled into mPattern; a scanned name is kept when this text occurs anywhere in it.
     */
    private final String PUCK = "RWLS";
    /**
     * Tells onCreateOptionsMenu whether to show the toolbar progress bar (false) or the refresh
     * item (true).
     */
    protected boolean finishScanning;
    /**
     * Maps each matching address seen since the last refresh to its connection attempt count,
     * starting at 1. Entries survive between passes, so alreadyFoundDevice ignores a device on
     * later scans until refresh clears the map.
     */
    Map<String, Integer> reconnectMap = new HashMap<>();
    Typeface font;
    /**
     * Addresses passed in by the calling activity; scan results with these addresses are never
     * queued.
     */
    ArrayList<String> alreadyAdded = new ArrayList<>();
    boolean firstDevice;
    /**
     * True for the short first pass. After a pass ends with an empty queue, true triggers a long
     * rescan and sets it false; false ends scanning and resets it to true.
     */
    boolean firstScan = true;

    public BleDeviceScanFragment() {

    }

    /**
     * Return the found device with the given address
     *
     * @param address address of device to grab
     * @return bluetooth object and rssi integer of the matching device, or null
     */
    public Pair<BluetoothDevice, Integer> getConnectedDevice(String address) {

        // Returns the first pair with a matching address, so with duplicates the earliest wins.
        for (Pair<BluetoothDevice, Integer> foundDevice : foundDevices) {
            if (foundDevice.first.getAddress().equals(address)) {

                return foundDevice;
            }
        }
        return null;
    }

    /**
     * @param address address of device to delete
     */
    public void deleteDevice(String address) {
        // Removes every pair with this address, not just the first; the iterator's remove is
        // needed to delete while looping.
        Iterator<Pair<BluetoothDevice, Integer>> iter = foundDevices.iterator();
        while (iter.hasNext()) {
            Pair<BluetoothDevice, Integer> foundDevice = iter.next();

            if (foundDevice.first.getAddress().equals(address)) {
                iter.remove();
            }
        }
    }


    public Pair<BluetoothDevice, Integer> getNextDevice() {

        // Returns the head of the queue on the first loop pass, or null when the list is empty.
        for (Pair<BluetoothDevice, Integer> device : foundDevices) {
            return device;
        }
        return null;
    }

    public static BleDeviceScanFragment newInstance(String type) {

        // Stores Type in the fragment arguments, although onCreate reads Type from the hosting
        // activity's intent extras.
        BleDeviceScanFragment temp = new BleDeviceScanFragment();
        Bundle args = new Bundle();
        args.putString("Type", type);
        temp.setArguments(args);
        return temp;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.new_scale_fragment, container, false);
        addScale = (FloatingActionButton) rootView.findViewById(R.id.addscale);
        // Stays disabled until a card is clicked, so the result cannot be sent before any
        // selection.
        addScale.setEnabled(false);
        addScale.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendBluetoothDevices();
            }
        });
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleview_add);
        noScalesText = (TextView) rootView.findViewById(R.id.noscales_found);
        noScalesText.setTypeface(font);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new RecycleAdapter();
        // With a new adapter there are no items, so clear sends no removal notice.
        mAdapter.clear();
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setAddDuration(150);
        mRecyclerView.setItemAnimator(animator);
        mRecyclerView.setAdapter(mAdapter);

        // The adapter and recycler must exist before this scan starts, because scanLeDevice
        // touches mRecyclerView; if Bluetooth is off, onActivityResult starts the scan after the
        // user enables it.
        if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
            scanLeDevice(true);
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        rxBleClient = RxBleClient.create(getContext());

        font = Typeface.createFromAsset(getActivity().getAssets(), "Lato-Regular.ttf");

        init();
        super.onCreate(savedInstanceState);
        // Reads keys alreadyAdded0 upward, one fewer than the number of extras: with three extras
        // it reads alreadyAdded0 and alreadyAdded1. getExtras is assumed non-null.
        for (int i = 0; i < getActivity().getIntent().getExtras().size()-1; i++) {
            alreadyAdded.add(getActivity().getIntent().getExtras().getString("alreadyAdded" + i));
        }
        mPattern = Pattern.compile(PUCK);
        mHandler = new Handler();
        // Runs on the main thread through mHandler, so it may update views directly.
        stopScan = () -> {
            setScanning(false);
            scanSubscription.unsubscribe();
            Log.d(TAG, "PDEVICE " + reconnectMap.size());
            // Shows the no-scales message only after a long pass, and only when no matching device
            // was seen since the last refresh.
            if (reconnectMap.size() == 0 && !firstScan) {

                noScalesText.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                finishScanning = true;
                refresh.setVisible(true);
                toolbarProgress.setVisibility(View.INVISIBLE);
            } else {
                noScalesText.setVisibility(View.GONE);

            }
            // Starts the name-reading chain with the head of the queue; the chain's end in
            // disconnectDevice decides whether to rescan.
            if (foundDevices.size() > 0) {
                Pair<BluetoothDevice, Integer> firstDevice = getNextDevice();
                connectDevice(firstDevice.first);
            } else if (!firstScan && foundDevices.size() == 0) {
                firstScan = true;
                finishScanning = true;
                refresh.setVisible(true);
                toolbarProgress.setVisibility(View.INVISIBLE);

            } else if (firstScan && foundDevices.size() == 0) {
                Log.d(TAG, "No devices found scanning again");
                firstScan = false;
                scanLeDevice(true);
            }

            // The fragment may already be detached when the delayed runnable fires, hence the null
            // check before rebuilding the menu.
            if (getActivity() != null)
                getActivity().invalidateOptionsMenu();
        };

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        demoMode = mPrefs.getBoolean(getString(R.string.pref_demo_key), false);

        foundDevices = new ArrayList<>();

        // getString on the extras returns null when Type is absent, and equals on null throws, so
        // the caller must supply Type.
        if (getActivity().getIntent().getExtras().getString("Type").equals(getString(R.string.truck_string)))
            choseOne = true;
        else
            choseOne = false;

        setHasOptionsMenu(true);

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // In demo mode the scanner and adapter were never used, so lifecycle stops are skipped.
        if (!demoMode) {
            if (!mScanning && mBluetoothAdapter.isEnabled()) {
                scanLeDevice(false);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!demoMode) {
            // scanLeDevice(false) removes the pending stopScan, so the runnable cannot fire after
            // the fragment is destroyed.
            if (mScanning) {
                scanLeDevice(false);
            }
            if (connectionSubscription != null) {
                connectionSubscription.unsubscribe();
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedState) {
        super.onActivityCreated(savedState);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i(TAG, "Was it poked???: ");
        switch (item.getItemId()) {

            case R.id.action_refresh:
                // Refresh resets the adapter, the queue and the seen-address map, so previously
                // discovered devices can be found again.
                mAdapter.clear();
                foundDevices.clear();
                reconnectMap.clear();
                addScale.setEnabled(false);
                noScalesText.setVisibility(View.GONE);
                scanLeDevice(true);
                return super.onOptionsItemSelected(item);

            case android.R.id.home: {
                Log.i(TAG, "RETURNING: ");
                Intent returnIntent = new Intent();
                // Runs once, writing bluetoothdevices0 as None, the same key sendBluetoothDevices
                // uses for its first device.
                for (int i = 0; i < 1; i++) {
                    returnIntent.putExtra("bluetoothdevices" + i, "None");
                }
                returnIntent.putExtra("Type", getActivity().getIntent().getExtras().getString("Type"));
                getActivity().setResult(Activity.RESULT_CANCELED, returnIntent);
                getActivity().finish();
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflator) {


        final Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // These views are looked up in the activity's toolbar and kept in fields because stopScan,
        // disconnectDevice and scanLeDevice toggle them later; each invalidateOptionsMenu call
        // rebuilds them here.
        toolbarProgress = (ProgressBar) toolbar.findViewById(R.id.toolbar_progress_bar);
        toolbarProgress.getIndeterminateDrawable().setColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);

        inflator.inflate(R.menu.menu_add_scale, menu);
        refresh = menu.findItem(R.id.action_refresh);

        if (!finishScanning) {
            toolbarProgress.setVisibility(View.VISIBLE);
            refresh.setVisible(false);
        } else {
            refresh.setActionView(null);
            toolbarProgress.setVisibility(View.INVISIBLE);
        }

        super.onCreateOptionsMenu(menu, inflator);

    }


    protected void sendBluetoothDevices() {

        Intent returnIntent = new Intent();
        if (!demoMode) {
            // Keys are indexed in click order: the first selected device goes to bluetoothdevices0
            // and its read name to bluetoothdevicename0, looked up by address through
            // devicePosition.
            for (int i = 0; i < mAdapter.getSelectedDevices().size(); i++) {
                returnIntent.putExtra("bluetoothdevices" + i, mAdapter.getSelectedDevices().get(i));
                returnIntent.putExtra("bluetoothdevicename" + i, mAdapter.pDevices.get(mAdapter.devicePosition(mAdapter.getSelectedDevices().get(i).getAddress())).setName);
            }
        } else {
            for (int i = 0; i < mAdapter.getSelectedDevicesDemo().size(); i++) {
                returnIntent.putExtra("bluetoothdevices" + i, mAdapter.getSelectedDevicesDemo().get(i));
                // Demo addresses end with the row position, so the last character is parsed back
                // into an index: FF:FF:FF:FF:FF:F2 gives row 2.
                returnIntent.putExtra("bluetoothdevicename" + i, mAdapter.pDevices.get(Integer.parseInt(mAdapter.getSelectedDevicesDemo().get(i).substring(mAdapter.getSelectedDevicesDemo().get(i).length() - 1))).setName);
            }
        }
        returnIntent.putExtra("Type", getActivity().getIntent().getExtras().getString("Type"));


        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();

    }


    protected void init() {
        // Only shows a toast; execution continues to the adapter lookup either way.
        if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }

        final BluetoothManager bluetoothManager =
                (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(getActivity(), R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        } else if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The user's answer comes back through onActivityResult, which starts the scan or
            // closes the activity.
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {


        System.out.println(resultCode);

        // Only resultCode is examined, so any result other than RESULT_OK from any request closes
        // the hosting activity.
        switch (resultCode) {

            case Activity.RESULT_OK:
                scanLeDevice(true);
                break;
            default:
                getActivity().finish();
        }

    }

    protected void setScanning(boolean scanning) {
        Log.i(TAG, "setScanning: " + scanning);
        mScanning = scanning;
    }


    protected void connectDevice(BluetoothDevice btDevice) {
        // Connects to one device at a time; a new call replaces connectionSubscription, which the
        // handlers below unsubscribe to end the connection.
        RxBleDevice device = rxBleClient.getBleDevice(btDevice.getAddress());


        // The false argument asks for a direct connection rather than an automatic one.
        connectionSubscription = device.establishConnection(getContext(), false)
                .doOnError(throwable -> {
                    Log.d(TAG, "ERROR WAS AS FOLLOWS123 " + throwable);
                    connectionSubscription.unsubscribe();
                    if (reconnectMap.get(device.getBluetoothDevice().getAddress()) != null) {
                        if (reconnectMap.get(device.getBluetoothDevice().getAddress()) < 5) {
                            reconnectMap.put(device.getBluetoothDevice().getAddress(), reconnectMap.get(device.getBluetoothDevice().getAddress()) + 1);
                            connectDevice(device.getBluetoothDevice());
                        } else
                            disconnectDevice(device);
                    }
                })
                .flatMap(rxBleConnection -> rxBleConnection.readCharacteristic(UUID.fromString(GattAttributes.USER_DEFINED_NAME)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        bytes -> {
                            Log.i(TAG, "Value::  " + new String(bytes).trim());
                            // addDevice ignores a device already in the list, so repeat reads only
                            // rename the existing row.
                            mAdapter.addDevice(btDevice, 0);
                            mAdapter.setName(mAdapter.devicePosition(device.getMacAddress()), new String(bytes).trim());
                            connectionSubscription.unsubscribe();
                            mAdapter.notifyDataSetChanged();
                            disconnectDevice(device);
                        },
                        throwable -> {
                            Log.d(TAG, "ERROR WAS AS FOLLOWS " + throwable);
                            // When the read fails, the row falls back to the advertised name,
                            // which the scan filter required to be non-null.
                            mAdapter.addDevice(btDevice, 0);
                            mAdapter.setName(mAdapter.devicePosition(device.getMacAddress()), device.getName().trim());
                            connectionSubscription.unsubscribe();
                            mAdapter.notifyDataSetChanged();
                            disconnectDevice(device);
                        }
                );
    }

    protected void disconnectDevice(RxBleDevice device) {
        Log.d(TAG, "Deleting " + device.getMacAddress());
        // Dequeues the device whatever the outcome, then either reads the next queued device,
        // starts a long rescan, or ends scanning.
        deleteDevice(device.getMacAddress());
        if (foundDevices.size() != 0) {
            Log.d(TAG, "connecting123 ");
            Pair<BluetoothDevice, Integer> nextDevice = getNextDevice();
            connectDevice(nextDevice.first);
        } else if (firstScan && foundDevices.size() == 0) {

            Log.d(TAG, "SCAN AGAIN");
            firstScan = false;
            scanLeDevice(true);
        } else {
            firstScan = true;
            Log.d(TAG, "Stopping refresh progress ");
            // End of the long pass: firstScan resets so the next refresh starts with a short pass
            // again.
            finishScanning = true;
            refresh.setVisible(true);
            toolbarProgress.setVisibility(View.INVISIBLE);
        }
    }

    protected void saveLastDevice(BluetoothDevice device) {
        // A null device still writes the key, with no address.
        String address = "";
        if (device != null)
            address = device.getAddress();

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(SHARED_PREF_LAST_BLE_ADDRESS, address);
        editor.apply();
    }

    private void scanLeDevice(final boolean enable) {
        if (!demoMode) {
            if (enable) {
                if (firstScan) {
                    // stopScan is scheduled before subscribing, so every started pass ends on its
                    // own after one or ten seconds.
                    mHandler.postDelayed(stopScan, SCAN_PERIOD);
                } else
                    mHandler.postDelayed(stopScan, SCAN_PERIOD_LONG);
                setScanning(true);
                finishScanning = false;
                // Unused by the scan callback; only stored.
                firstDevice = true;
                scanSubscription = rxBleClient.scanBleDevices().subscribe(rxBleScanResult -> {
                    // Unnamed devices are skipped, since the pattern needs a name to match.
                    if (rxBleScanResult.getBleDevice().getName() != null)
                        if ((mPattern.matcher(rxBleScanResult.getBleDevice().getName()).find() && !alreadyFoundDevice(rxBleScanResult.getBleDevice().getMacAddress()))) {
                            if (!alreadyAddedDevice(rxBleScanResult.getBleDevice().getMacAddress())) {
                                Log.i(TAG, "adding device " + rxBleScanResult.getBleDevice().getMacAddress());
                                foundDevices.add(new Pair<>(rxBleScanResult.getBleDevice().getBluetoothDevice(), rxBleScanResult.getRssi()));
                                // Recording the address makes alreadyFoundDevice reject later
                                // sightings of it, including on rescans, and seeds the attempt
                                // count used by connectDevice.
                                reconnectMap.put(rxBleScanResult.getBleDevice().getMacAddress(), 1);
                            }
                        }
                }, throwable -> Log.w(TAG, "Scan failed: " + throwable.getMessage()));
                // Brings the list back after a pass that showed the no-scales message and hid the
                // list.
                mRecyclerView.setVisibility(View.VISIBLE);
            } else {
                setScanning(false);
                // Removing the pending runnable stops it from firing later on a finished scan.
                mHandler.removeCallbacks(stopScan);
                scanSubscription.unsubscribe();
            }
        } else { // THIS IS FOR DEMO ONLY

            // The same placeholder object fills three rows; demo addressing and names depend on
            // row position, not on the object.
            final Object device = new Object();
            mAdapter.addDevice(device, 0);
            mAdapter.addDevice(device, 0);
            mAdapter.addDevice(device, 0);
            firstScan = true;
            Log.d(TAG, "Stopping refreshprogress ");
            finishScanning = true;
            // The delay defers the toolbar change, presumably so the menu rebuilt by
            // invalidateOptionsMenu below exists, though this is not shown; refresh must already
            // be set by onCreateOptionsMenu.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refresh.setVisible(true);
                    toolbarProgress.setVisibility(View.INVISIBLE);
                }
            }, 500);
            setScanning(false);
        }
        getActivity().invalidateOptionsMenu();


    }

    public boolean alreadyFoundDevice(String deviceaddress) {
        // Compares each key in turn, giving the same answer as reconnectMap.containsKey.
        for (Map.Entry<String, Integer> currentDevice : reconnectMap.entrySet()) {
            if (currentDevice.getKey().equals(deviceaddress))
                return true;
        }
        return false;
    }

    public boolean alreadyAddedDevice(String deviceaddress) {
        for (String added : alreadyAdded) {
            if (added.equals(deviceaddress))
                return true;
        }
        return false;
    }

    public class RecycleAdapter extends RecyclerView.Adapter<RecycleAdapter.ViewHolder> {
        private static final String TAG = "CustomAdapter";
        /**
         * Rows shown in the list, in the order they were added; row positions index this list.
         */
        protected ArrayList<DataClass> pDevices = new ArrayList<>();
        /**
         * Row positions in the order the user selected them; the order sets result keys and
         * trailer numbers.
         */
        protected ArrayList<Integer> selecteddevices = new ArrayList<>();

        public ArrayList<BluetoothDevice> getSelectedDevices() {
            ArrayList<BluetoothDevice> listofbluetoothdevices = new ArrayList<>();
            for (int i = 0; i < selecteddevices.size(); i++) {
                // Casts each stored device, so this is only valid outside demo mode.
                listofbluetoothdevices.add((BluetoothDevice) pDevices.get(selecteddevices.get(i)).device);
            }
            return listofbluetoothdevices;
        }

        public ArrayList<String> getSelectedDevicesDemo() {
            ArrayList<String> listofbluetoothdevices = new ArrayList<>();
            for (int i = 0; i < selecteddevices.size(); i++) {
                // Rebuilds the fake address shown for each selected row in demo mode, with the row
                // position as the last character.
                listofbluetoothdevices.add("FF:FF:FF:FF:FF:F" + String.valueOf(selecteddevices.get(i)));
            }
            return listofbluetoothdevices;
        }

        /**
         * Index of the first row with this address, or -1 when none matches; casts rows to
         * BluetoothDevice, so it is not for demo mode.
         */
        public int devicePosition(String deviceAddress) {
            int i = 0;
            for (DataClass device : pDevices) {
                BluetoothDevice btDevice = (BluetoothDevice) device.device;
                if (btDevice.getAddress().equals(deviceAddress))
                    return i;
                i++;
            }
            return -1;
        }

        public BluetoothDevice getDevice(String deviceAddress) {
            // Keeps the last matching index; with no match position stays 0 and the first row is
            // returned, and with no rows the get throws.
            int i = 0, position = 0;
            for (DataClass device : pDevices) {
                BluetoothDevice btDevice = (BluetoothDevice) device.device;
                if (btDevice.getAddress().equals(deviceAddress))
                    position = i;
                i++;
            }
            return (BluetoothDevice) pDevices.get(position).device;
        }

        public void setAlltoUnclicked() {
            for (int i = 0; i < pDevices.size(); i++) {
                pDevices.get(i).clicked = false;
            }
        }

        public void setName(int position, String name) {

            pDevices.get(position).setName = name;
        }

        /**
         * Outside demo mode duplicates are skipped by equality and the caller notifies the
         * adapter; in demo mode every call appends a row and notifies.
         */
        public void addDevice(Object device, int rssi) {

            if (!demoMode) {
                BluetoothDevice btDevice = (BluetoothDevice) device;
                if (!containsDevice(btDevice)) {
                    Log.i(TAG, "Adding device: " + btDevice.getAddress());
                    DataClass currentDevice = new DataClass(btDevice, rssi, false, btDevice.getName());
                    pDevices.add(currentDevice);
                }
            } else {
                DataClass currentDevice = new DataClass(device, rssi, false, getString(R.string.demo_test));
                pDevices.add(currentDevice);
                mAdapter.notifyDataSetChanged();
            }
        }

        public boolean containsDevice(BluetoothDevice device) {
            for (DataClass currentDevice : pDevices) {
                if (currentDevice.device.equals(device))
                    return true;
            }
            return false;
        }

        public void clear() {
            // The removal notice is sent while getItemCount still reports the old size, before the
            // lists are emptied.
            if (getItemCount() > 0) {
                notifyItemRangeRemoved(0, getItemCount());
            }
            pDevices.clear();
            selecteddevices.clear();
        }

        /**
         * Provide a reference to the type of views you're using (custom ViewHolder)
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            CardView cardview;
            TextView deviceName;
            TextView deviceAddress;
            TextView deviceRssi;
            ImageView checkbutton;
            TextView trailerCount;

            public ViewHolder(View v) {
                super(v);
                deviceName = (TextView) v.findViewById(R.id.device_name);
                deviceAddress = (TextView) v.findViewById(R.id.device_address);
                deviceRssi = (TextView) v.findViewById(R.id.device_rssi);
                cardview = (CardView) v.findViewById(R.id.card_view);
                checkbutton = (ImageView) v.findViewById(R.id.selector);
                trailerCount = (TextView) v.findViewById(R.id.trailercount);

            }
        }

        // Create new views (invoked by the layout manager)
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // Create a new view, which defines the UI of the list item
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.new_scale_card_device, viewGroup, false);
            CardView cardview = (CardView) v.findViewById(R.id.card_view);
            cardview.setCardBackgroundColor(getResources().getColor(R.color.colorPrimaryLight));

            return new ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int position) {
            // Get element from your dataset at this position and replace the contents of the view with that element
            viewHolder.cardview.setCardBackgroundColor(pDevices.get(position).clicked ? getResources().getColor(R.color.colorPrimary) : getResources().getColor(R.color.colorPrimaryLight));
            // Truck mode shows a check mark; otherwise a circle with the row's selection number,
            // such as 2 for the second scale picked.
            if (choseOne) {
                viewHolder.checkbutton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle_check));
            } else {
                viewHolder.checkbutton.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.circle));
                viewHolder.trailerCount.setVisibility(pDevices.get(position).clicked ? View.VISIBLE : View.INVISIBLE);
                viewHolder.trailerCount.setText(String.valueOf(selectedPosition(position)));
                viewHolder.trailerCount.setTypeface(font);
            }

            viewHolder.checkbutton.setVisibility(pDevices.get(position).clicked ? View.VISIBLE : View.INVISIBLE);
            viewHolder.cardview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addScale.setEnabled(true);
                    if (pDevices.get(position).clicked) {
                        // The cast to Integer removes the stored value rather than the element at
                        // index position.
                        selecteddevices.remove((Integer) position);
                        pDevices.get(position).clicked = false;

                        notifyDataSetChanged();
                    } else {
                        /// Uncheck all other scales since its truck selection
                        if (choseOne) {
                            // Single selection: all rows are cleared before this one is marked.
                            setAlltoUnclicked();
                            notifyDataSetChanged();
                            selecteddevices.clear();
                        }
                        selecteddevices.add(position);
                        pDevices.get(position).clicked = true;
                    }
                    // position is the value captured when the row was bound, so a click acts on
                    // that row.
                    notifyItemChanged(position);
                }
            });
            viewHolder.deviceName.setText(pDevices.get(position).setName);
            viewHolder.deviceName.setTypeface(font);
            if (!demoMode) {
                BluetoothDevice currentDevice = (BluetoothDevice) pDevices.get(position).device;
                viewHolder.deviceAddress.setText(currentDevice.getAddress());
            } else
                viewHolder.deviceAddress.setText("FF:FF:FF:FF:FF:F" + String.valueOf(position));
            viewHolder.deviceAddress.setTypeface(font);
            viewHolder.deviceRssi.setVisibility(View.GONE);
        }

        public int selectedPosition(int position) {

            // Numbers selections from 1 in click order: with selecteddevices [4, 1], row 1 returns
            // 2; an unselected row returns -1.
            int i = 1;
            for (Integer count : selecteddevices) {

                if (count == position) {
                    Log.i(TAG, "Position of last one clicked: " + i);
                    return i;
                }
                i++;

            }
            return -1;
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return pDevices.size();
        }
    }


    /**
     * One list row: the device (a BluetoothDevice, or a placeholder in demo mode), the RSSI given
     * when it was added, whether it is selected, and the name shown on the card.
     */
    private static class DataClass {
        protected Object device;
        protected int rssi;
        public boolean clicked;
        int reconnectCount;
        /**
         * Starts as the advertised or demo name; connectDevice replaces it through setName with
         * the characteristic value or the trimmed advertised name.
         */
        String setName;

        DataClass(Object device, int rssi, boolean clicked, String setName) {
            this.device = device;
            this.rssi = rssi;
            this.clicked = clicked;
            this.setName = setName;
            reconnectCount = 0;
        }
    }
}
