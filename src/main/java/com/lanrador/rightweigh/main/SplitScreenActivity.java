/*
 * Shows the scales the user has added, keeps them connected over Bluetooth LE through
 * BluetoothLeService, and turns the service's local broadcasts into per-axle weights, warnings,
 * notifications and a running total. onCreate builds the views, alarms and preference listener;
 * onResume reads preferences, registers mBroadcastReceiver and binds the service, and
 * onServiceConnected then reloads scales marked for reconnect from the content provider.
 * Connections are queued in connectingDevices: connectDevice starts one, its first axle-weight
 * broadcast starts the next, and disconnects go through handleDisconnect's retry counts in
 * reconnectMap. DeviceListAdapter owns the Scale objects that the other methods read and mutate by
 * position or address.
 */
package com.lanrador.rightweigh.main;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.lanrador.rightweigh.R;
import com.lanrador.rightweigh.constants.C;
import com.lanrador.rightweigh.data.ScaleContract.DataEntry;
import com.lanrador.rightweigh.data.ScaleContract.ScaleEntry;
import com.lanrador.rightweigh.data.ScaleContract.TotalEntry;
import com.lanrador.rightweigh.wireless.BleDeviceScanFragment;
import com.lanrador.rightweigh.wireless.BluetoothLeService;
import com.lanrador.rightweigh.wireless.GattAttributes;
import com.lanrador.rightweigh.wireless.NewScaleActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

/**
 * Listens for drawer item selection, button clicks and the tutorial overlay's show and hide
 * events. Its own onSharedPreferenceChanged does nothing, because onCreate registers the separate
 * spChanged listener instead. The connect, read, write and notify helpers call mBluetoothLeService
 * directly, so they rely on the bind from onResume having completed.
 */
public class SplitScreenActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener, OnShowcaseEventListener, SharedPreferences.OnSharedPreferenceChangeListener {

    static final String TAG = "SplitScreenActivity";
    protected static final String SHARED_PREF_LAST_BLE_ADDRESS = "LAST_BLE_ADDRESS";
    TextView demoTitle;
    Toolbar demoToolbar;
    /**
     * Milliseconds between runs of the repeating save alarm, derived in onResume from the
     * save-frequency preference: "15 minutes" gives 60*1000*15 = 900000 and "2 hours" gives
     * 3600*1000*2 = 7200000. It stays 0 until onResume first parses a value.
     */
    int saveInterval;
    /**
     * Repeating alarm that fires AlarmReceiver, which rebroadcasts SAVE_TOTAL locally. It is armed
     * when scales exist and saving is on, and cancelled when the list empties, saving is switched
     * off or the activity is destroyed.
     */
    AlarmManager alarmManager;
    PendingIntent pendingIntent;
    ArrayList<BluetoothDevice> bluetoothDevices;
    /**
     * Tutorial overlay pointing at the add button; it is built only on the first run, so it stays
     * null on later launches.
     */
    ShowcaseView sv;
    TextView totalWeightView;
    /**
     * Set when the bind started in onResume completes and cleared in onServiceDisconnected; the
     * scale list is only filled after it is set.
     */
    BluetoothLeService mBluetoothLeService;
    BleDeviceScanFragment mBleScanFragment;
    /**
     * Address the weight-broadcast handler last took from the queue to connect; "" means none has
     * been taken yet. The queue only advances when a weight arrives from this address or while it
     * is still "".
     */
    String nextAddress;
    private IntentFilter mIntentFilter;
    /**
     * connecting is true while queued connections are pending and blocks both the scale editor and
     * the add menu; alreadyTruck limits the add menu to the trailer entry once a truck is listed;
     * demoMode mirrors the demo preference read in onResume.
     */
    boolean connecting, alreadyTruck, demoMode;
    /**
     * Address handleDisconnect treats as the one currently being retried; "" when none. It is
     * cleared when any device reports a GATT connection and when a device runs out of retries.
     */
    String currentConnectingDevice;
    Typeface font;
    /**
     * Last GPS fix, written by mLocationListener; both stay 0 until the first fix, and for good
     * when location permission was missing at creation. They are stored with every data and total
     * row and put into shared messages.
     */
    double curLatitude, curLongitude;
    /**
     * Daily reminder alarm that fires RemindReceiver; armed in onResume from notifyMe and
     * cancelled when the reminder time preference changes or reminders are off.
     */
    AlarmManager remindMgr;
    PendingIntent remindIntent;

    /**
     * App-wide thresholds parsed from string preferences in onResume, falling back to 0 on bad
     * input; 0 means the threshold is off. checkWarnings uses them only for trailers that have
     * neither per-scale threshold set.
     */
    int warningWeight, overloadWeight;
    /**
     * True means weights are shown as received, labelled lb; false means each shown value is
     * converted to kilograms and rounded to a multiple of 25. It is null until the first onResume,
     * so code that unboxes it must run after that.
     */
    Boolean unitType;
    String emailAddress;

    boolean remindCheck, savingData;
    /**
     * Reminder start time in epoch milliseconds from preferences; 0 disables the daily reminder.
     */
    long notifyMe;
    LocationManager lm;
    /**
     * Save-frequency preference in the form "<count> <unit word>", split on the space in onResume.
     */
    String saveData;

    /**
     * FIFO of addresses waiting to connect, head first. An address leaves it when its first axle
     * weight arrives or when it exhausts retries; connectDevice's one-minute timeout treats an
     * address still here as a failed connection.
     */
    private ArrayList<String> connectingDevices;
    protected RecyclerView mRecyclerView;
    protected DeviceListAdapter dvAdapter;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected TextView emptyView;
    protected SharedPreferences mPrefs;
    private FloatingActionButton fab;
    /**
     * Retry count per address. Only addresses present here are reconnected by handleDisconnect,
     * which retries while the count is below 2; a GATT connection resets it to 0, the connect
     * timeout sets it to 5 to force giving up, and deleting a scale removes its entry.
     */
    Map<String, Integer> reconnectMap = new HashMap<>();
    /**
     * Preference listener registered at the end of onCreate; kept in a field so the activity holds
     * a strong reference to it for its whole lifetime.
     */
    SharedPreferences.OnSharedPreferenceChangeListener spChanged;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG,"Activity created");

        // Loaded from assets before any view exists; the same Typeface is applied to the toolbar
        // titles, the empty-list text and every card's labels.
        font = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        super.onCreate(savedInstanceState);

        bluetoothDevices = new ArrayList<>();
        mBleScanFragment = new BleDeviceScanFragment();

        // Queue state starts empty; "" rather than null is the no-device marker because later
        // checks call equals("") on these strings.
        nextAddress = "";
        connecting = false;
        currentConnectingDevice = "";
        connectingDevices = new ArrayList<>();

        setContentView(R.layout.mainview);

        // Modify header view
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Second toolbar shown only in demo mode; onResume toggles its visibility from the
        // preference.
        demoToolbar = (Toolbar) findViewById(R.id.demo_toolbar);
        if (toolbar != null) {
            TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
            mTitle.setText(R.string.right_weigh);
            mTitle.setTypeface(font);
        }

        if (demoToolbar != null) {
            demoTitle = (TextView) demoToolbar.findViewById(R.id.toolbar_title);
            demoTitle.setText(R.string.demo_mode);
            demoTitle.setTypeface(font);
        }
        setSupportActionBar(toolbar);
        // Clears the default title so only the custom centred TextView set above shows the app
        // name.
        getSupportActionBar().setTitle(null);

        // Start the background Bluetooth LE service
        Intent serviceIntent = new Intent(this,BluetoothLeService.class);
        // Started, not only bound, so the service keeps running after onDestroy unbinds it; a
        // started service lives until it is stopped.
        startService(serviceIntent);

        fab = (FloatingActionButton) findViewById(R.id.fab);
        if (fab != null) {
            fab.setIcon(R.drawable.ic_plus_sign);
        }
        final BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        if (mBluetoothAdapter != null) {
            // Asks the user to switch Bluetooth on when it is off; the answer returns to
            // onActivityResult with request code 1. On a device without a Bluetooth adapter no
            // prompt is shown.
            if (!mBluetoothAdapter.isEnabled()){
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBtIntent, 1);
            }
        }

        // The speed dial menu is driven by SpeedDialAdapter, whose item count depends on
        // alreadyTruck; every place that changes alreadyTruck installs a new adapter so the menu
        // picks up the new count.
        fab.setBackgroundColour(ContextCompat.getColor(getApplicationContext(), R.color.floating_action_button_color));
        fab.setMenuAdapter(new SpeedDialAdapter(getApplicationContext()));
        fab.setOnClickListener(this);
        // Invisible view that serves as the tutorial's target; clicking it or the main button
        // re-shows the tutorial through onClick.
        findViewById(R.id.invis_button).setOnClickListener(this);
        alreadyTruck = false;

        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);

        // Same location service as locationManager; kept in a field so onDestroy can remove
        // mLocationListener.
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

        //noinspection ResourceType
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // GPS updates at most every 2000 ms or every 50 m of movement. They are requested only
            // if both location permissions were already granted at creation; otherwise curLatitude
            // and curLongitude stay 0.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 50, mLocationListener);
        }

        // Actions sent by BluetoothLeService plus SAVE_TOTAL from AlarmReceiver. The per-axle
        // actions end in a digit 0 to 5 that the receiver parses as the axle index, and each
        // string must match what the sender uses exactly, including the spelling of the
        // failed-connection action.
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("right.weigh.ACTION_GATT_CONNECTED");
        mIntentFilter.addAction("right.weigh.ACTION_GATT_DISCONNECTED");
        mIntentFilter.addAction("right.weight.FAILED_CONNECTION");
        mIntentFilter.addAction("right.weigh.ACTION_GATT_SERVICES_DISCOVERED");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_0");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_NAME_0");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_1");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_NAME_1");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_2");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_NAME_2");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_3");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_NAME_3");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_4");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_NAME_4");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_5");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_NAME_5");
        mIntentFilter.addAction("right.weigh.ACTION_USER_DEFINED_NAME");
        mIntentFilter.addAction("right.weigh.ACTION_CAL_PIN");
        mIntentFilter.addAction("SAVE_TOTAL");

        // Both alarms are built once here. AlarmReceiver's PendingIntent uses request code 0 and
        // the same Intent that the weight handler later rebuilds with FLAG_NO_CREATE to test
        // whether the save alarm is already set.
        alarmManager = (AlarmManager) this.getApplicationContext().getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this.getApplicationContext(), AlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);

        remindMgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);

        Intent intent2 = new Intent(this, RemindReceiver.class);
        remindIntent = PendingIntent.getBroadcast(this, 0, intent2, 0);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Hamburger toggle tied to the toolbar; syncState aligns its icon with the drawer's
        // current open state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        if (drawer != null) {
            drawer.addDrawerListener(toggle);
            toggle.syncState();
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null) {
            navigationView.setNavigationItemSelectedListener(this);
        }

        // clear() on the new adapter also resets alreadyTruck, so the add menu starts with both
        // entries.
        mLayoutManager = new LinearLayoutManager(this);
        dvAdapter = new DeviceListAdapter();
        dvAdapter.clear();

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleview_main);
        if (mRecyclerView != null) {
            // Keeps the screen on while the list is shown, so live weights stay visible.
            mRecyclerView.setKeepScreenOn(true);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(dvAdapter);
        }

        mRecyclerView.addOnItemTouchListener(
        new RecyclerItemClickListener(this, mRecyclerView,
        new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions come from RecyclerItemClickListener; the check keeps negative
                // positions away from scales.get.
                if (position >= 0 && position <= dvAdapter.scales.size()) {
                    Log.i(TAG, "Clicked on scale at pos: " + position + "connecting?: " + connecting);
                    // Open the scale editor with the scale's details
                    if (!connecting && !dvAdapter.scales.get(position).reconnecting) {

                        // Reached only while nothing is queued and this scale is not retrying. The
                        // editor gets the scale's fields as extras; its answer returns to
                        // onActivityResult with request code 0, where result codes 10 and 11 read
                        // deviceAddress back from the returned extras.
                        Intent intent = new Intent(SplitScreenActivity.this, EditScaleActivity.class)
                        .putExtra("SetName", dvAdapter.scales.get(position).setName)
                        .putExtra("writeable", dvAdapter.scales.get(position).writeable)
                        .putExtra("type", dvAdapter.scales.get(position).type)
                        .putExtra("deviceAddress", dvAdapter.scales.get(position).deviceAddress)
                        .putExtra("AxleName0", dvAdapter.scales.get(position).axle_name[0])
                        .putExtra("AxleName1", dvAdapter.scales.get(position).axle_name[1])
                        .putExtra("AxleName2", dvAdapter.scales.get(position).axle_name[2])
                        .putExtra("AxleName3", dvAdapter.scales.get(position).axle_name[3])
                        .putExtra("AxleName4", dvAdapter.scales.get(position).axle_name[4])
                        .putExtra("AxleName5", dvAdapter.scales.get(position).axle_name[5])
                        .putExtra("overloadWeight", dvAdapter.scales.get(position).overloadweight)
                        .putExtra("warningWeight", dvAdapter.scales.get(position).warningweight);

                        startActivityForResult(intent, 0);
                    }
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
                // Deleting is offered only while the navigation drawer is closed.
                if (drawer != null && !drawer.isDrawerVisible(GravityCompat.START)) {
                    AlertDialog.Builder deleteDialog = new AlertDialog.Builder(SplitScreenActivity.this);
                    deleteDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    deleteDialog.setMessage(R.string.delete_question);
                    deleteDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            try {
                                // Order matters: the BLE link is dropped, the address leaves
                                // reconnectMap so handleDisconnect will not retry it, the service
                                // is told to forget it with REMOVE_SCALE, and removeAt runs last
                                // because the earlier lines still read scales.get(position). A
                                // stale position throws on the first line, before anything is
                                // changed, and is only logged.
                                disconnectDevice(dvAdapter.getDevice(position));
                                reconnectMap.remove(dvAdapter.getDevice(position));
                                // Removing the truck frees the single truck slot, so the add menu
                                // is rebuilt with both entries.
                                if (dvAdapter.scales.get(position).type.equals(getString(R.string.truck_string))){
                                    alreadyTruck = false;
                                    fab.setMenuAdapter(new SpeedDialAdapter(getApplicationContext()));
                                }

                                Intent removeIntent = new Intent("REMOVE_SCALE");
                                removeIntent.putExtra("address",dvAdapter.scales.get(position).deviceAddress);
                                LocalBroadcastManager.getInstance(SplitScreenActivity.this).sendBroadcast(removeIntent);
                                dvAdapter.removeAt(position);
                            } catch (IndexOutOfBoundsException ex) {
                                Log.e(TAG, "ArrayIndexOutOfBounds in scale click handler");
                            }
                            // With no scales left the save alarm has nothing to record and the
                            // connection queue is considered finished.
                            if (dvAdapter.isEmpty()) {
                                alarmManager.cancel(pendingIntent);
                                connecting = false;
                            }
                            updateTotalWeight();
                        }
                    });
                    deleteDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    });

                    deleteDialog.show();
                }
            }
        }));

        // Re-show the floating action button if it's been hidden
        fab.show();

        // Show/hide the floating action button based on scroll direction
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Direction of the most recent scroll event: false after scrolling down while the
            // button is shown, true after scrolling up or not moving vertically.
            boolean fabVisible = true;
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                // The stored direction is applied whenever the state changes to anything but
                // settling, that is when dragging starts or scrolling stops.
                if (newState != RecyclerView.SCROLL_STATE_SETTLING) {
                    if (fabVisible) fab.show();
                    else fab.hide();
                }
                super.onScrollStateChanged(recyclerView, newState);
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0 && fab.isShown()) {
                    fabVisible = false;
                } else if (dy <= 0) {
                    fabVisible = true;
                }
            }
        });

        totalWeightView = (TextView) findViewById(R.id.totalView);

        SharedPreferences wmbPreference = PreferenceManager.getDefaultSharedPreferences(this);

        // The tutorial appears only on the first launch; the flag is cleared immediately, so a
        // launch that ends before the tutorial is dismissed does not show it again.
        if (wmbPreference.getBoolean("FIRSTRUN", true)) {
            RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                    // Remember that these only sets the width, height, not text size etc.
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Converts a 12 dp margin to pixels for the tutorial's button; on a density of 2.0
            // that gives 24 px.
            int margin = (int) (getResources().getDisplayMetrics().density * 12);
            lps.setMargins(margin, margin, margin, margin);

            ViewTarget target = new ViewTarget(R.id.invis_button, this);

            sv = new ShowcaseView.Builder(this)
                    .withMaterialShowcase()
                    .setTarget(target)
                    .setContentTitle(R.string.add_scale)
                    .setContentText(R.string.please_add)
                    .setStyle(R.style.TutorialTheme)
                    .setShowcaseEventListener(this)
                    .replaceEndButton(R.layout.view_custom_button)
                    .build();
                    sv.setButtonPosition(lps);

            SharedPreferences.Editor editor = wmbPreference.edit();
            editor.putBoolean("FIRSTRUN", false);
            editor.apply();
        }

        spChanged = new
                SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                          String key) {
                        // Any change to the reminder time cancels the current reminder alarm;
                        // onResume arms it again with the new time.
                        if (key.equals(getString(R.string.pref_noti_key))) {
                            remindMgr.cancel(remindIntent);
                        }
                        // Turning saving off cancels the save alarm at once; turning it back on
                        // takes effect when onResume or a weight broadcast arms it again.
                        if (key.equals(getString(R.string.pref_saving_key))
                                && !sharedPreferences.getBoolean(getString(R.string.pref_saving_key),true)) {
                            alarmManager.cancel(pendingIntent);
                        }
                        // When demo mode is switched off, every demo scale is deleted with its
                        // history. Demo scales are recognised by the literal "TEST" in
                        // axle_name_1, which the demo branches write; for each one its data rows
                        // (by scale_id) and total rows (matched on scale_1 only) go first, then
                        // the scale rows themselves, and finally the in-memory list is cleared.
                        if ((key.equals(getString(R.string.pref_demo_key))
                                && !sharedPreferences.getBoolean(getString(R.string.pref_demo_key),true))) {
                            Cursor dCursor =  getApplicationContext().getContentResolver().query(ScaleEntry.CONTENT_URI,
                                    new String[]{"_id", "axle_name_1"},
                                    "axle_name_1 = ?",
                                    new String[]{"TEST"}, null);
                            if (dCursor != null) {
                                int count = dCursor.getCount();
                                // Iterates getCount rows with moveToNext, which starts before the
                                // first row.
                                for(int i = 0; i < count; i++) {
                                    if(dCursor.moveToNext()) {
                                        int scaleIdIndex = dCursor.getColumnIndex("_id");
                                        long currentID = dCursor.getLong(scaleIdIndex);
                                        getApplicationContext().getContentResolver().delete(DataEntry.CONTENT_URI,
                                                "scale_id = ?",
                                                new String[]{String.valueOf(currentID)});
                                        getApplicationContext().getContentResolver().delete(TotalEntry.CONTENT_URI,
                                                "scale_1 = ?",
                                                new String[]{String.valueOf(currentID)});
                                    }
                                }
                                getApplicationContext().getContentResolver().delete(ScaleEntry.CONTENT_URI,
                                        "axle_name_1 = ?",
                                        new String[]{"TEST"});
                                dCursor.close();
                            }

                            // Clearing the adapter drops all scales, real and demo, from the
                            // screen and also resets alreadyTruck.
                            dvAdapter.clear();
                            dvAdapter.notifyDataSetChanged();
                        }
                    }
                };

        PreferenceManager.getDefaultSharedPreferences(this)
                .registerOnSharedPreferenceChangeListener(spChanged);
    }

    /**
     * Called on every axle weight and when a device runs out of retries, but acts only while the
     * address is still queued, so it fires once per queued connection. An address missing from the
     * adapter makes getScalePosition return -1 and scales.get throw IndexOutOfBoundsException,
     * which the weight handler catches.
     */
    public void removeFromConnecting(String address) {
        if (connectingDevices.contains(address)) {
            // Sends the scale with all its information to the BLE service
            // so it can record data for it.
            Intent saveIntent = new Intent("SAVE_SCALE");
            saveIntent.putExtra("Scale",dvAdapter.scales.get(dvAdapter.getScalePosition(address)));
            Log.i(TAG,"Adding scale to service: " + dvAdapter.scales.get(dvAdapter.getScalePosition(address)).deviceAddress);
            LocalBroadcastManager.getInstance(SplitScreenActivity.this).sendBroadcast(saveIntent);
            connectingDevices.remove(address);
        }
    }

    /**
     * Runs when the service reports discovered services and, after non-OK activity results, for
     * scales that are still connected. The eight name-type characteristics are read once, and the
     * receiver's axle-name, user-defined-name and cal-pin branches apply the values; the six
     * weight characteristics get notifications, whose broadcasts update weights and advance the
     * connection queue. Characteristics the device lacks are logged and skipped.
     */
    public void readAllCharacteristics(String deviceAddress) {

        Log.i(TAG,"Reading all characteristics for: " + deviceAddress);
        // Read all of the characteristics (axle names, axle weights, user defined name).

        ArrayList<UUID> nameCharacteristics = new ArrayList<>();
        nameCharacteristics.add(UUID.fromString(GattAttributes.AXLE_0_NAME));
        nameCharacteristics.add(UUID.fromString(GattAttributes.AXLE_1_NAME));
        nameCharacteristics.add(UUID.fromString(GattAttributes.AXLE_2_NAME));
        nameCharacteristics.add(UUID.fromString(GattAttributes.AXLE_3_NAME));
        nameCharacteristics.add(UUID.fromString(GattAttributes.AXLE_4_NAME));
        nameCharacteristics.add(UUID.fromString(GattAttributes.AXLE_5_NAME));
        nameCharacteristics.add(UUID.fromString(GattAttributes.USER_DEFINED_NAME));
        nameCharacteristics.add(UUID.fromString(GattAttributes.CAL_PIN));

        // Loops through all characteristics and initiates a read
        for (UUID characteristic : nameCharacteristics) {

            BluetoothGattCharacteristic tempReadCharacteristic = mBluetoothLeService.getCharacteristic(deviceAddress, characteristic);

            if (tempReadCharacteristic != null) {
                mBluetoothLeService.readCharacteristic(deviceAddress, tempReadCharacteristic);

            } else {
                Log.w(TAG, "Failed to find name characteristic.");
            }
        }

        ArrayList<UUID> weightCharacteristics = new ArrayList<>();
        weightCharacteristics.add(UUID.fromString(GattAttributes.AXLE_0_WEIGHT));
        weightCharacteristics.add(UUID.fromString(GattAttributes.AXLE_1_WEIGHT));
        weightCharacteristics.add(UUID.fromString(GattAttributes.AXLE_2_WEIGHT));
        weightCharacteristics.add(UUID.fromString(GattAttributes.AXLE_3_WEIGHT));
        weightCharacteristics.add(UUID.fromString(GattAttributes.AXLE_4_WEIGHT));
        weightCharacteristics.add(UUID.fromString(GattAttributes.AXLE_5_WEIGHT));

        // Loop through all of the weight characteristics and initiate a notification
        for (UUID characteristic : weightCharacteristics) {

            BluetoothGattCharacteristic tempNCharacteristic;
            tempNCharacteristic = mBluetoothLeService.getCharacteristic(deviceAddress, characteristic);

            if (tempNCharacteristic != null) {
                mBluetoothLeService.setCharacteristicNotification(deviceAddress, tempNCharacteristic, true);
            } else {
                Log.w(TAG, "Failed to find weight characteristic");
            }
        }
    }

    /**
     * Shared path for a disconnect, a failed connection and a scale found disconnected after
     * another screen closes. The scale is marked offline, which makes its card show "-" and zeroes
     * its stored weights on the next bind, and the service's connection for the address is closed
     * before any new attempt. Only addresses in reconnectMap are retried.
     */
    public void handleDisconnect(String address) {

        Log.i(TAG,"Handling device disconnect for: " + address);
        // Handle scale disconnect here
        dvAdapter.updateScaleStatus(address, false);
        dvAdapter.notifyDataSetChanged();
        mBluetoothLeService.close(address);

        if (reconnectMap.get(address) != null) {

            Log.d(TAG, "Reconnecting to: " + address);
            // Retries while the count is below 2. Trace from count 0 with nothing in progress: the
            // first disconnect claims currentConnectingDevice and connects without counting; the
            // next two reconnect and raise the count to 1, then 2; the fourth finds 2 and falls to
            // the give-up branch. While a different device is in progress this one waits in the
            // queue instead.
            if (dvAdapter.containsAddress(address) &&
                    (reconnectMap.get(address) < 2)) {

                Log.d(TAG, "Scale exists in list and has not exceeded retries: " + address);
                if (currentConnectingDevice.equals("")) {
                    Log.d(TAG, "There is no currently connecting device. Setting it to " + address);
                    nextAddress = "";
                    connectDevice(address);
                    currentConnectingDevice = address;
                } else if (currentConnectingDevice.equals(address)) {
                    Log.d(TAG, "Attempting reconnect to: " + address);
                    connectDevice(address);
                    reconnectMap.put(address, reconnectMap.get(address) + 1);
                } else {
                    Log.d(TAG, "Adding address to connectingDevices: " + address);
                    connectingDevices.add(address);
                }

                // The card swaps the reconnect button for a spinner while an attempt is pending.
                dvAdapter.updateReconnectButton(address, false);
                dvAdapter.updateReconnecting(address, true);
            } else if (dvAdapter.containsAddress(address)) {

                // Give-up branch, also reached straight away after the connect timeout has set the
                // count to 5. The next queued device, if any, becomes the current one; with none
                // left the queue is finished, and the reconnect button lets the user start a fresh
                // attempt by hand.
                Log.d(TAG, "This device has retried too many times: " + address);
                currentConnectingDevice = "";
                removeFromConnecting(address);
                if (connectingDevices.size() > 0) {
                    // getNextDevice only peeks, so that device stays queued until its first weight
                    // arrives or it gives up too.
                    String nextDevice = getNextDevice();
                    currentConnectingDevice = nextDevice;
                    Log.d(TAG, "Connecting next device..." + nextDevice);
                    connectDevice(nextDevice);
                } else connecting = false;
                dvAdapter.updateReconnectButton(address, true);
                dvAdapter.updateReconnecting(address, false);
            }
        }
    }

    /**
     * Returns the head of the queue without removing it, or null when the queue is empty.
     */
    public String getNextDevice() {
        if (!connectingDevices.isEmpty()) {
            return connectingDevices.get(0);
        }

        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the registration in onResume; broadcasts sent while the activity is paused are
        // not applied to the list.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Builds an HTML report of the current readings and hands it to any app that accepts
     * ACTION_SEND with text/html. Each scale gets a heading and one line per configured axle; the
     * two alternative calibration rows count only when they match the scale's calConfig, and every
     * listed value is added to the total. The app logo is written as a PNG to the external storage
     * root and attached by file Uri; a failure there throws a RuntimeException.
     */
    public void shareEmailOnePoint(){
        int TotalWeight = 0, axleWeight;
        String unitWeight;
        String line;

        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd-MMMM-yyyy h:mmaa zzz", Locale.ENGLISH);
        Calendar newDate = Calendar.getInstance();

        // Heading with the local date and time and the current coordinates, linked as a map place
        // so the reading's location can be opened.
        String firstLine = "<h4>" + dateTimeFormatter.format(newDate.getTime())
                + " " + getString(R.string.gps_weight_location)
                + "<a href=\"http://www.google.com/maps/place/"
                + String.valueOf(curLatitude) + "," + String.valueOf(curLongitude) + "\">"
                + String.valueOf(curLatitude) + ", " + String.valueOf(curLongitude) + "</a></h4>";
        String scaleLines = "";
        String truckName = "";

        // truckName ends as the name of the last truck-type scale, or "" when there is none, so
        // the subject then starts with "_".
        for (Scale temp : dvAdapter.scales) {

            if (temp.type.equals(getString(R.string.truck_string))) {
                truckName = temp.setName;
            }
            line = "<h3>" + temp.setName + "</h3>";
            for (int j=0; j<6; j++) {
                if(!temp.axle_name[j].equals(getString(R.string.not_config))) {
                    // Metric values are converted per axle and rounded to 25 kg: 1000 lb gives
                    // 453.59 kg, 453.59/25 = 18.14, rounded to 18, times 25 = 450. The total here
                    // is the sum of those rounded axles, while updateTotalWeight converts the
                    // summed pounds once, so the two can differ by multiples of 25.
                    if(!unitType) {
                        axleWeight = (int) (Math.round(
                                (temp.axle_weight[j]*0.45359237)/25))*25;
                    } else {
                        axleWeight = temp.axle_weight[j];
                    }
                    // Rows named after the two calibration configurations are alternatives for the
                    // same weight; only the one picked with the card's radio button, held in
                    // calConfig, is listed and added.
                    if(temp.axle_name[j].equals(getString(R.string.cal_config_1))) {
                        if(temp.calConfig.equals(getString(R.string.cal_config_1))) {
                            line += "<p>" + temp.axle_name[j] + ": "
                                    + axleWeight
                                    + "</p>";
                            TotalWeight += axleWeight;
                        }
                    } else if(temp.axle_name[j].equals(getString(R.string.cal_config_2))) {
                        if(temp.calConfig.equals(getString(R.string.cal_config_2))) {
                            line += "<p>" + temp.axle_name[j] + ": "
                                    + axleWeight
                                    + "</p>";
                            TotalWeight += axleWeight;
                        }
                    } else {
                        line += "<p>" + temp.axle_name[j] + ": "
                                + axleWeight
                                + "</p>";
                        TotalWeight += axleWeight;
                    }
                }
            }
            Log.i(TAG,"HTML each line:" + line);

            scaleLines = scaleLines + line;
        }
        Log.i(TAG,"HTML all lines:" + scaleLines);
        if (!unitType) {
            unitWeight = "kg";
        } else {
            unitWeight = "lb";
        }
        // The unit suffix follows unitType: kg when false, lb when true.
        String weightLine = "<h3>Total Measured Weight: " + TotalWeight + unitWeight + "</h3>";

        Bitmap bm = BitmapFactory.decodeResource(getResources(), R.mipmap.rwls_logo);
        // The logo is rendered to a fixed file name, replacing any earlier copy, and sent as
        // EXTRA_STREAM so the receiving app can attach it.
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        OutputStream outStream;
        File file = new File(extStorageDirectory, "rwls_logo.PNG");
        try {
            outStream = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Uri uri = Uri.fromFile(file);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/html");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, truckName + "_" + getString(R.string.weight) + " " + getString(R.string.readings) +
                "_" + dateTimeFormatter.format(newDate.getTime()));
        sendIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml("<html><body>" + firstLine + scaleLines + weightLine + getString(R.string.disclaimer) + "</body></html>"));
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
        Log.i("PastData", "Email in settings: " + emailAddress);
        // A recipient is filled in only when the email preference holds a non-empty value;
        // emailAddress is read in onResume.
        if(!emailAddress.isEmpty())
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        startActivity(sendIntent);
    }

    /**
     * Plain-text version of the email report: date, coordinates, then one line per counted axle
     * prefixed with "*", then "Total: <n><unit>". The same calibration and unit rules as the email
     * apply, and the text is opened through an sms: Uri with the sms_body extra, leaving the
     * recipient to the user.
     */
    public void shareSMSOnePoint(){
        int TotalWeight = 0, axleWeight;
        String unitWeight;
        String line;

        SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("dd-MMMM-yyyy h:mmaa zzz", Locale.ENGLISH);
        Calendar newDate = Calendar.getInstance();

        // Coordinates get two decimals and a dot separator whatever the device locale: 45.4215
        // becomes "45.42".
        String firstLine = dateTimeFormatter.format(newDate.getTime())
                + "\nLat:" + String.format(Locale.US, "%.2f", curLatitude)
                + " Lon:" + String.format(Locale.US, "%.2f", curLongitude) + "\n";
        String scaleLines = "";

        for (Scale temp : dvAdapter.scales) {
            line = temp.setName + "\n";
            for (int j=0; j<6; j++) {
                if(!temp.axle_name[j].equals(getString(R.string.not_config))) {
                    if(!unitType) {
                        axleWeight = (int) (Math.round(
                                (temp.axle_weight[j]*0.45359237)/25))*25;
                    } else {
                        axleWeight = temp.axle_weight[j];
                    }
                    if(temp.axle_name[j].equals(getString(R.string.cal_config_1))) {
                        if(temp.calConfig.equals(getString(R.string.cal_config_1))) {
                            line += "*" + temp.axle_name[j] + ": " + axleWeight + "\n";
                            TotalWeight += axleWeight;
                        }
                    } else if(temp.axle_name[j].equals(getString(R.string.cal_config_2))) {
                        if(temp.calConfig.equals(getString(R.string.cal_config_2))) {
                            line += "*" + temp.axle_name[j] + ": " + axleWeight + "\n";
                            TotalWeight += axleWeight;
                        }
                    } else {
                        line += "*" + temp.axle_name[j] + ": " + axleWeight + "\n";
                        TotalWeight += axleWeight;
                    }
                }
            }
            Log.i(TAG,"HTML each line:" + line);

            scaleLines = scaleLines + line;
        }
        Log.i(TAG,"HTML all lines:" + scaleLines);
        if (!unitType) {
            unitWeight = "kg";
        } else {
            unitWeight = "lb";
        }
        String weightLine = "Total: " + TotalWeight + unitWeight;

        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        sendIntent.putExtra("sms_body", firstLine + scaleLines + weightLine);
        startActivity(sendIntent);
    }

    /**
     * Reloads every preference-driven value each time the screen returns, since the settings
     * screen may have changed them, then re-registers the receiver and binds the service.
     */
    @Override
    protected void onResume() {
        super.onResume();

        fab.show();

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to true, so a fresh install shows pounds.
        unitType = sharedPrefs.getBoolean(getString(R.string.pref_units_key), true);

        // Threshold preferences are stored as strings; an empty or non-numeric entry becomes 0,
        // which checkWarnings treats as no threshold.
        try {
            warningWeight = Integer.parseInt(sharedPrefs.getString(getString(R.string.pref_warning_key),"0"));
        } catch (NumberFormatException e) {
            warningWeight = 0;
        }
        try {
            overloadWeight = Integer.parseInt(sharedPrefs.getString(getString(R.string.pref_overload_key), "0"));
        } catch (NumberFormatException e) {
            overloadWeight = 0;
        }
        // Default "15 <minutes word>", which the parser below turns into 900000 ms.
        saveData = sharedPrefs.getString(getString(R.string.pref_save_key), "15 " + getString(R.string.minutes));
        savingData = sharedPrefs.getBoolean(getString(R.string.pref_saving_key), true);
        remindCheck = sharedPrefs.getBoolean(getString(R.string.pref_remind_key), false);
        notifyMe = sharedPrefs.getLong(getString(R.string.pref_noti_key), 0);
        emailAddress = sharedPrefs.getString(getString(R.string.pref_email_key), getString(R.string.enter_email));
        demoMode = sharedPrefs.getBoolean(getString(R.string.pref_demo_key), false);

        if (demoMode) demoToolbar.setVisibility(View.VISIBLE);
        else demoToolbar.setVisibility(View.GONE);

        // The reminder repeats daily, inexactly, starting from the stored time; it needs both a
        // set time and the reminder switch on, and otherwise any pending reminder is cancelled.
        if (notifyMe != 0 && remindCheck) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(notifyMe);
            remindMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,
                    calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, remindIntent);
        } else {
            remindMgr.cancel(remindIntent);
        }

        // The receiver is registered before the bind so broadcasts caused by the reconnections
        // started in onServiceConnected are handled.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mIntentFilter);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mBluetoothLeConnection, BIND_AUTO_CREATE);

        // Converting save freq preference to milliseconds
        Scanner scan = new Scanner(saveData);
        // The unit word is compared with localized strings, so the preference values must come
        // from the same resources. Singular units always mean 1 ("1 hour" gives 3600000); plural
        // units multiply the count: "30 minutes" gives 60*1000*30 = 1800000. An unmatched unit
        // leaves saveInterval unchanged.
        String[] line = scan.nextLine().split(" ");
        if (line[1].equals(getString(R.string.hour))) {
            saveInterval = 3600000;
        } else if (line[1].equals(getString(R.string.hours))) {
            saveInterval = 3600*1000*Integer.parseInt(line[0]);
        } else if (line[1].equals(getString(R.string.minute))) {
            saveInterval = 60000;
        } else if (line[1].equals(getString(R.string.minutes))) {
            saveInterval = 60*1000*Integer.parseInt(line[0]);
        }

        emptyView = (TextView) findViewById(R.id.noscales_view);
        if (emptyView != null) {
            emptyView.setTypeface(font);
        }

        // On the first resume the adapter is still empty, because scales are loaded only once the
        // service connects, so this branch runs and onServiceConnected later shows the list and
        // arms the alarm itself.
        if (dvAdapter.isEmpty()) {
            mRecyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            alarmManager.cancel(pendingIntent);
            connecting = false;
        } else {
            mRecyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            Calendar cal = Calendar.getInstance();
            // The save alarm starts now and repeats every saveInterval; setting it again with the
            // same PendingIntent replaces the existing alarm rather than adding one.
            if (savingData) {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                        saveInterval, pendingIntent);
            }
        }
        // Refreshes the total label, since unitType may have changed.
        updateTotalWeight();
    }

    /**
     * Both the main button and the invisible tutorial target show the tutorial; if it is already
     * showing, its style is re-applied instead.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.fab:
                if (sv.isShown()) {
                    sv.setStyle(R.style.TutorialTheme);
                } else {
                    sv.show();
                }
                break;
            case R.id.invis_button:
                if (sv.isShown()) {
                    sv.setStyle(R.style.TutorialTheme);
                } else {
                    sv.show();
                }
                break;
        }
    }

    /**
     * The main button is disabled while the tutorial is on screen and re-enabled when it starts
     * hiding.
     */
    @Override
    public void onShowcaseViewHide(ShowcaseView showcaseView) {
        fab.setEnabled(true);
    }

    @Override
    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

    }

    @Override
    public void onShowcaseViewShow(ShowcaseView showcaseView) {
        fab.setEnabled(false);
    }

    @Override
    public void onShowcaseViewTouchBlocked(MotionEvent motionEvent) {

    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer != null) {
            // Back first closes an open drawer and only otherwise leaves the activity.
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Settings is started for a result with request code 0, so its return also runs the
        // reconnect pass at the end of onActivityResult. The share items fall through to the
        // superclass call.
        switch (id) {
            case R.id.action_settings: {
                Intent intent = new Intent(this, SettingsActivity.class);
                startActivityForResult(intent, 0);
                return true;
            }
            case R.id.menu_email:{
                shareEmailOnePoint();
                break;}
            case R.id.menu_sms:{
                shareSMSOnePoint();
                break;}
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(android.view.MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Past data opens with request code 0 as well; every navigation item closes the drawer.
        if (id == R.id.nav_cal_data) {
            Intent intent = new Intent(this, PastDataActivity.class);
            startActivityForResult(intent, 0);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer != null) {
            drawer.closeDrawer(GravityCompat.START);
        }
        return true;
    }

    /**
     * Every screen started from here returns with request code 0 (1 for the Bluetooth prompt), so
     * the branch is chosen by resultCode and the extras: RESULT_OK brings newly chosen scales, 10
     * carries a new name and thresholds for deviceAddress, 11 removes the scale at deviceAddress.
     * Any non-OK result in normal mode ends with a pass over all listed scales that reconnects or
     * re-reads them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.i(TAG,"Activity result");

        if (data != null) {
            Log.i(TAG,"Result happened: " + data.getExtras().size());

            if (resultCode == RESULT_OK && data.getExtras() != null) {

                String scaleType = data.getExtras().getString("Type");
                // alreadyTruck only ever switches on here; it returns to false only when a truck
                // is deleted or the adapter is cleared.
                if (!alreadyTruck && scaleType != null) {
                    alreadyTruck = (scaleType.equals(getString(R.string.truck_string)));
                }
                fab.setMenuAdapter(new SpeedDialAdapter(getApplicationContext()));
                String defaultName = getResources().getString(R.string.not_config);
                // New scales start with placeholder names and zero weights until the device's
                // characteristics are read. Each Scale below gets clone()d arrays so several
                // devices added in one result do not share them.
                String[] axleName = {defaultName,defaultName,defaultName,defaultName,defaultName,defaultName};
                Integer defaultWeight = 0;
                Integer[] axleWeight = {defaultWeight,defaultWeight,defaultWeight,defaultWeight,defaultWeight,defaultWeight};

                if (!demoMode && data.getExtras() != null) {
                    // A first device extra equal to "None" means there is nothing to connect, and
                    // the whole block is skipped.
                    if (!data.getExtras().getParcelable("bluetoothdevices0").equals("None")) {
                        connecting = true;
                        nextAddress = "";

                        // Deal with all previous devices.
                        for (Scale scale: dvAdapter.scales) {
                            if( mBluetoothLeService.getConnectionState(scale.deviceAddress) == BluetoothLeService.STATE_DISCONNECTED) {
                                Log.i(TAG, "Adding device for connection: " + scale.deviceAddress);
                                connectingDevices.add(scale.deviceAddress);
                            } else {
                                Log.i(TAG, "Device is connected: " + scale.deviceAddress);
                            }
                        }

                        // The extras hold "Type" plus one bluetoothdevices/bluetoothdevicename
                        // pair per device, so (size - 1) / 2 is the device count: 5 extras give (5
                        // - 1) / 2 = 2 devices, indices 0 and 1.
                        for (int i = 0; i < (data.getExtras().size() - 1)/2; i++) {
                            BluetoothDevice device = data.getExtras().getParcelable("bluetoothdevices"+i);
                            String tempName = data.getExtras().getString("bluetoothdevicename"+i);
                            Log.i(TAG,"Found device name: " + tempName);

                            if (device != null) {
                                Log.i(TAG,"Address!: " + device.getAddress());
                                dvAdapter.addScale(
                                        new Scale(device.getAddress(), tempName, scaleType, axleName.clone(), axleWeight.clone(), false, false, true, "None", -1L, unitType, 0, 0, true, getString(R.string.cal_config_1))
                                );

                                // addScaleToDB looks the scale up in the adapter by address, so it
                                // must run after addScale; the returned row id is stored on the
                                // Scale for later updates.
                                dvAdapter.setID(dvAdapter.getScalePosition(device.getAddress()), addScaleToDB(device.getAddress()));
                                // Start with zero retries, close any stale connection the service
                                // still holds for this address, and queue it.
                                reconnectMap.put(device.getAddress(), 0);
                                mBluetoothLeService.close(device.getAddress());
                                connectingDevices.add(device.getAddress());
                            } else {
                               Log.i(TAG,"Device address is null :(");
                            }
                        }
                        // Only the queue head is connected here; each following device is started
                        // by the weight handler once the one before it delivers its first weight.
                        connectDevice(getNextDevice());
                    }
                } else {
                    // Demo mode: device addresses arrive as strings, and each scale gets fixed
                    // contents, 700 on the first axle and "TEST" as the second axle name, the
                    // marker used to hide that row and to delete demo rows later. There is no
                    // connection, so the Scale goes straight to the service with SAVE_SCALE.
                    for (int i = 0; i < (data.getExtras().size() - 1) / 2; i++) {
                        String tempName = data.getExtras().getString("bluetoothdevicename" + i);
                        Log.i(TAG, "deviceaddress: " + data.getExtras().getString("bluetoothdevices"+i));
                        String[] axleNameDEMO = {getResources().getString(R.string.axle_group_1), "TEST",
                                getResources().getString(R.string.not_config), getResources().getString(R.string.not_config),
                                getResources().getString(R.string.not_config), getResources().getString(R.string.not_config)};
                        Integer[] axleWeightDEMO = {700, 0, 0, 0, 0, 0};
                        dvAdapter.addScale(
                                new Scale(data.getExtras().getString("bluetoothdevices"+i), tempName, scaleType, axleNameDEMO, axleWeightDEMO, true, false, false, "None", -1L, unitType, 0, 0, true, getString(R.string.cal_config_1))
                        );
                        dvAdapter.setID(dvAdapter.getScalePosition(data.getExtras().getString("bluetoothdevices"+i)), addScaleToDB(data.getExtras().getString("bluetoothdevices"+i)));
                        Intent saveIntent = new Intent("SAVE_SCALE");
                        saveIntent.putExtra("Scale",dvAdapter.scales.get(dvAdapter.getScalePosition(data.getExtras().getString("bluetoothdevices"+i))));
                        LocalBroadcastManager.getInstance(SplitScreenActivity.this).sendBroadcast(saveIntent);
                    }

                }
            } else if (resultCode == 10 && data.getExtras() != null) {
                Log.i(TAG,"Result Code 10");
                String name = data.getExtras().getString("NewName");
                // NewName "None" means the name was not changed. Otherwise, with a real device,
                // the name is padded with spaces to 19 characters, written to the
                // user-defined-name characteristic and read back for the receiver to apply.
                // Example: "Rig" has 3 characters, the loop runs for i = 19 down to 4, so 16
                // spaces are added; names of 19 or more characters go unpadded.
                if (!name.equals("None")) {
                    if (!demoMode) {
                        UUID newNameUuid = UUID.fromString(GattAttributes.USER_DEFINED_NAME);
                        BluetoothGattCharacteristic tempCharacteristic = mBluetoothLeService.getCharacteristic(data.getExtras().getString("deviceAddress"), newNameUuid);

                        if (tempCharacteristic != null) {
                            String inputName = name;
                            StringBuilder spaces = new StringBuilder();
                            for (int i = 19; i>name.length(); i--) {
                                spaces.append(" ");
                            }
                            tempCharacteristic.setValue(inputName + spaces.toString());
                            mBluetoothLeService.writeCharacteristic(data.getExtras().getString("deviceAddress"), tempCharacteristic);
                            mBluetoothLeService.readCharacteristic(data.getExtras().getString("deviceAddress"), tempCharacteristic);
                        }


                    } else {
                        // In demo mode there is no device, so the trimmed name is applied directly
                        // to the adapter and to the scale's database row by its id.
                        dvAdapter.setUserName(
                                dvAdapter.getScalePosition(
                                        data.getExtras().getString("deviceAddress")),
                                data.getExtras().getString("NewName").trim()
                        );

                        ContentValues ScaleValues = new ContentValues();

                        ScaleValues.put("set_name", name.trim());
                        getApplicationContext().getContentResolver().update(ScaleEntry.CONTENT_URI,
                                ScaleValues, "_id = ?",
                                new String[] { String.valueOf(dvAdapter.scales.get(dvAdapter.getScalePosition(data.getExtras().getString("deviceAddress"))).id) });

                        dvAdapter.notifyDataSetChanged();
                    }
                }
                // Thresholds are saved to the row with this device address, copied to the
                // in-memory Scale and then re-evaluated so the card's warning state reflects them.
                ContentValues Warning = new ContentValues();
                Warning.put("warning", data.getExtras().getInt("warningWeight"));
                Warning.put("overload", data.getExtras().getInt("overloadWeight"));

                Log.i(TAG,"UPDATING WARNING:" + data.getExtras().getInt("overloadWeight"));
                Log.i(TAG,"OF ID:" + dvAdapter.scales.get(dvAdapter.getScalePosition(data.getExtras().getString("deviceAddress"))).id);
                getApplicationContext().getContentResolver().update(ScaleEntry.CONTENT_URI,
                        Warning, "device_address = ?",
                        new String[] { String.valueOf(data.getExtras().getString("deviceAddress")) });

                dvAdapter.notifyDataSetChanged();

                dvAdapter.setWarnings(
                        data.getExtras().getInt("warningWeight"),
                        data.getExtras().getInt("overloadWeight"),
                        dvAdapter.getScalePosition(data.getExtras().getString("deviceAddress"))
                );

                dvAdapter.checkWarnings(dvAdapter.getScalePosition(data.getExtras().getString("deviceAddress")));
            } else if (resultCode == 11) {
                Log.i(TAG,"Result code 11");
                // Delete scale here
                if(!demoMode) {
                    // Deletion mirrors the long-click path: disconnect (skipped in demo mode,
                    // which has no link), drop the retry entry, free the truck slot, tell the
                    // service with REMOVE_SCALE, then remove the entry from the list and mark its
                    // row reconnect = No.
                    disconnectDevice(dvAdapter.getDevice(dvAdapter.getScalePosition(data.getExtras().getString("deviceAddress"))));
                }
                reconnectMap.remove(
                        dvAdapter.getDevice(dvAdapter.getScalePosition(data.getExtras().getString("deviceAddress")))
                );
                if (dvAdapter.scales.get(dvAdapter.getScalePosition(data.getExtras().getString("deviceAddress"))).type.equals(getString(R.string.truck_string))){
                    alreadyTruck = false;
                    fab.setMenuAdapter(new SpeedDialAdapter(getApplicationContext()));
                }

                Intent removeIntent = new Intent("REMOVE_SCALE");
                removeIntent.putExtra("address", data.getExtras().getString("deviceAddress"));
                LocalBroadcastManager.getInstance(SplitScreenActivity.this).sendBroadcast(removeIntent);

                dvAdapter.removeAt(dvAdapter.getScalePosition(data.getExtras().getString("deviceAddress")));
                if (dvAdapter.isEmpty()) {
                    alarmManager.cancel(pendingIntent);
                }
                updateTotalWeight();
            }
        }


        // After any non-OK result in normal mode, including result codes 10 and 11 and returns
        // from settings or past data, each listed scale is checked: disconnected ones go through
        // handleDisconnect, which retries only addresses in reconnectMap, and connected ones have
        // all characteristics re-read so names changed elsewhere reappear.
        if (!demoMode && resultCode!=RESULT_OK) {
            for (Scale tempS : dvAdapter.scales) {

                int state = mBluetoothLeService.getConnectionState(tempS.deviceAddress);

                Log.w(TAG,"Current state of " + tempS.deviceAddress + " is " + state);

                if(state == BluetoothLeService.STATE_DISCONNECTED) {
                    handleDisconnect(tempS.deviceAddress);
                } else {
                    readAllCharacteristics(tempS.deviceAddress);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each of these three helpers runs one service call on a fresh thread and returns at once;
     * calls made through separate helpers have no guaranteed order relative to each other.
     */
    protected void readCharAsync(final String deviceAddress, final BluetoothGattCharacteristic characteristic) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mBluetoothLeService.readCharacteristic(deviceAddress, characteristic);
            }
        });
        thread.start();
    }

    protected void writeCharAsync(final String deviceAddress, final BluetoothGattCharacteristic characteristic) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mBluetoothLeService.writeCharacteristic(deviceAddress, characteristic);
            }
        });
        thread.start();
    }

    protected void setCharNotifyAsync(final String deviceAddress, final BluetoothGattCharacteristic characteristic, final boolean enabled) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mBluetoothLeService.setCharacteristicNotification(deviceAddress, characteristic, enabled);
            }
        });
        thread.start();
    }

    /**
     * Posts the connect 250 ms later on the calling thread's looper, so it must be called from a
     * thread with a Looper, such as the main thread. When the service reports the attempt started,
     * a check follows one minute later: if the address is still queued, the device is disconnected
     * and its retry count set to 5, which makes handleDisconnect give up instead of retrying.
     */
    protected void connectDevice(final String deviceAddress) {
        Handler connectHandler = new Handler();

        connectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean result = mBluetoothLeService.connect(deviceAddress);

                if (result) {
                    Log.i(TAG,"Successfully started connection to: " + deviceAddress);

                    // Give up on the device if it is still connecting after a minute
                    Handler connectingHandler = new Handler();
                    connectingHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (connectingDevices.contains(deviceAddress)) {
                                disconnectDevice(deviceAddress);
                                reconnectMap.put(deviceAddress, 5);
                            }
                        }
                    }, 60000);
                } else {
                    Log.w(TAG,"Could not start connection to: " + deviceAddress);
                }
            }
        }, 250);
    }

    /**
     * The disconnect request runs on its own thread and returns immediately; the list is not
     * updated by this call.
     */
    protected void disconnectDevice(final String deviceAddress) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                mBluetoothLeService.disconnect(deviceAddress);
            }
        });
        thread.start();
    }

    /**
     * Not registered anywhere in this class; onCreate registers spChanged, which holds the
     * preference handling.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    /**
     * Sums the raw axle weights of every listed scale, connected or not; disconnected scales have
     * their weights zeroed when their card binds. Unconfigured axles are skipped, and of the two
     * calibration rows only the one matching calConfig counts. Metric conversion is applied once
     * to the sum: 12000 + 8000 = 20000 lb gives 9071.85 kg, /25 = 362.87, rounded to 363, times 25
     * = 9075 kg.
     */
    public void updateTotalWeight() {
        int Totalpounds = 0;

        for (int i=0; i<dvAdapter.scales.size(); i++) {
            int scaleWeight = 0;
            int axle_num = 0;
            // axle_num walks in step with the for-each over axle_weight so the matching axle_name
            // entry is checked.
            for (int axle : dvAdapter.scales.get(i).axle_weight) {
                if (!dvAdapter.scales.get(i).axle_name[axle_num].equals(getString(R.string.not_config))) {
                    if (dvAdapter.scales.get(i).axle_name[axle_num].equals(getString(R.string.cal_config_1))) {
                        if (dvAdapter.scales.get(i).calConfig.equals(getString(R.string.cal_config_1))) {
                            scaleWeight += axle;
                        }
                    } else if (dvAdapter.scales.get(i).axle_name[axle_num].equals(getString(R.string.cal_config_2))) {
                        if (dvAdapter.scales.get(i).calConfig.equals(getString(R.string.cal_config_2))) {
                            scaleWeight += axle;
                        }
                    } else {
                        scaleWeight += axle;
                    }
                }
                axle_num++;
            }
            Totalpounds += scaleWeight;
        }

        if(!unitType) {
            Totalpounds = (int) (Math.round((Totalpounds*0.45359237)/25))*25;
        }

        totalWeightView.setText(
                Integer.toString(Totalpounds) +
                        ((unitType) ? " lb" : " kg")
        );
    }

    /**
     * Inserts one history row per connected scale with its six raw weights, the current
     * coordinates and the time. The scale's row id is looked up by device address rather than
     * taken from Scale.id; a scale with no database row is logged and skipped. Weights are stored
     * as received, regardless of the unit preference.
     */
    public void addData() {
        if (dvAdapter.scales.size() > 0) {
            for (int i=0; i<dvAdapter.scales.size(); i++) {

                if (dvAdapter.scales.get(i).status) {
                    Cursor tCursor = getApplicationContext().getContentResolver().query(ScaleEntry.CONTENT_URI,
                            new String[]{"_id"},
                            "device_address = ?",
                            new String[]{dvAdapter.scales.get(i).deviceAddress}, null);

                    if (tCursor != null && tCursor.moveToFirst()) {

                        ContentValues dataValues = new ContentValues();

                        int scaleIdIndex = tCursor.getColumnIndex("_id");
                        long currentID = tCursor.getLong(scaleIdIndex);

                        dataValues.put("scale_id", currentID);
                        dataValues.put("axle_weight_0", dvAdapter.scales.get(i).axle_weight[0]);
                        dataValues.put("axle_weight_1", dvAdapter.scales.get(i).axle_weight[1]);
                        dataValues.put("axle_weight_2", dvAdapter.scales.get(i).axle_weight[2]);
                        dataValues.put("axle_weight_3", dvAdapter.scales.get(i).axle_weight[3]);
                        dataValues.put("axle_weight_4", dvAdapter.scales.get(i).axle_weight[4]);
                        dataValues.put("axle_weight_5", dvAdapter.scales.get(i).axle_weight[5]);
                        dataValues.put("coord_lat", curLatitude);
                        dataValues.put("coord_long", curLongitude);
                        dataValues.put("time", System.currentTimeMillis());

                        getApplicationContext().getContentResolver().insert(DataEntry.CONTENT_URI, dataValues);
                    } else {
                        Log.i(TAG,"Failed to find Scale in DB with address: " + dvAdapter.scales.get(i).deviceAddress);
                    }
                    if (tCursor != null) {
                        tCursor.close();
                    }
                }
            }
        }
    }

    /**
     * Records one total row for the connected scales. scaleID is indexed by list position, so a
     * disconnected or unknown scale leaves 0 in its slot, and the ids go into columns scale_1 to
     * scale_8: three scales fill scale_1 to scale_3, while a ninth or later scale is not
     * referenced. The total follows the calibration rules of updateTotalWeight but is stored
     * unconverted, and a total of 0 writes nothing.
     */
    public void addTotalData() {
        long[] scaleID = new long[dvAdapter.scales.size()];
        int Totalpounds = 0;
        if (dvAdapter.scales.size() > 0) {


            for (int i=0; i<dvAdapter.scales.size(); i++) {
                if (dvAdapter.scales.get(i).status) {
                    Cursor tCursor = getApplicationContext().getContentResolver().query(ScaleEntry.CONTENT_URI,
                            new String[]{"_id"},
                            "device_address = ?",
                            new String[]{dvAdapter.scales.get(i).deviceAddress}, null);

                    if (tCursor != null && tCursor.moveToFirst()) {

                        int scaleIdIndex = tCursor.getColumnIndex("_id");
                        scaleID[i] = tCursor.getLong(scaleIdIndex);
                        int scaleWeight = 0;
                        int axle_num = 0;
                        for (int axle : dvAdapter.scales.get(i).axle_weight) {
                            if (!dvAdapter.scales.get(i).axle_name[axle_num].equals(getString(R.string.not_config))) {
                                if (dvAdapter.scales.get(i).axle_name[axle_num].equals(getString(R.string.cal_config_1))) {
                                    if (dvAdapter.scales.get(i).calConfig.equals(getString(R.string.cal_config_1))) {
                                        scaleWeight += axle;
                                    }
                                } else if (dvAdapter.scales.get(i).axle_name[axle_num].equals(getString(R.string.cal_config_2))) {
                                    if (dvAdapter.scales.get(i).calConfig.equals(getString(R.string.cal_config_2))) {
                                        scaleWeight += axle;
                                    }
                                } else {
                                    scaleWeight += axle;
                                }
                            }
                            axle_num++;
                        }
                        Totalpounds += scaleWeight;
                    } else {
                        Log.i(TAG,"Failed to find Scale in DB with address: " + dvAdapter.scales.get(i).deviceAddress);
                    }
                    if (tCursor != null) {
                        tCursor.close();
                    }
                }
            }

            if (Totalpounds != 0) {
                ContentValues TotalValues = new ContentValues();
                for (int j=0; j<8; j++) {
                    if (j<scaleID.length) {
                        TotalValues.put("scale_" + (j+1), scaleID[j]);
                    }
                }
                TotalValues.put("total_weight", Totalpounds);
                TotalValues.put("time", System.currentTimeMillis());
                TotalValues.put("coord_lat", curLatitude);
                TotalValues.put("coord_long", curLongitude);

                getApplicationContext().getContentResolver().insert(TotalEntry.CONTENT_URI, TotalValues);
            }

        }
    }

    /**
     * Stores one axle name in column axle_name_<axleNumber> of the row found by device address;
     * with no such row nothing is written.
     */
    public void updateAxleNameDB(int axleNumber, String deviceAddress, String newAxleName) {

        // Query database for scales with identical device address
        Cursor tCursor = getApplicationContext().getContentResolver().query(ScaleEntry.CONTENT_URI,
                new String[]{"_id", "axle_name_0", "axle_name_1",
                "axle_name_2", "axle_name_3", "axle_name_4", "axle_name_5"},
                "device_address = ?",
                new String[]{deviceAddress}, null);

        // Move to the first row
        if (tCursor != null && tCursor.moveToFirst()) {
            int scaleIdIndex = tCursor.getColumnIndex("_id");
            long currentID = tCursor.getLong(scaleIdIndex);

            ContentValues ScaleValues = new ContentValues();
            // Update axle name
            ScaleValues.put("axle_name_" + axleNumber,newAxleName);
            // Update the value in the DB for the row with this ID.
            getApplicationContext().getContentResolver().update(ScaleEntry.CONTENT_URI,
                    ScaleValues, "_id = ?",
                    new String[] { String.valueOf(currentID) });


        }

        if (tCursor != null) {
            tCursor.close();
        }
    }

    /**
     * Insert-or-update for a scale already in the adapter; type, name and axle names are read from
     * the adapter entry, so an address not in the list throws IndexOutOfBoundsException. An
     * existing row is reset to reconnect = Yes with current type, name and axle names, keeping its
     * id and thresholds; otherwise a new row is inserted with zero thresholds and its id is parsed
     * from the returned Uri.
     */
    public long addScaleToDB(String deviceAddress) {
        long currentID;
        // Query database for scales with identical device address
        Cursor tCursor = getApplicationContext().getContentResolver().query(ScaleEntry.CONTENT_URI,
                new String[]{"_id"},
                "device_address = ?",
                new String[]{deviceAddress}, null);

        // If the scale already exists in database then don't insert again but return the current scale's ID
        if(tCursor != null && tCursor.moveToFirst()) {
            // Extract the id
            int scaleIdIndex = tCursor.getColumnIndex("_id");
            currentID = tCursor.getLong(scaleIdIndex);

            ContentValues ScaleValues = new ContentValues();
            // Update the reconnect value to yes, so that if a user exits the app and goes to
            // the list screen, it will reconnect automatically.
            ScaleValues.put("reconnect","Yes");
            // Update the type (truck/trailer) in the database
            ScaleValues.put("type", dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).type);
            // Update the set name of the scale
            ScaleValues.put("set_name", dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).setName);

            // Loop through all the axle names and update them accordingly.
            for (int i = 0; dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).axle_name.length > i; i++) {

                Log.v(TAG,"Scale Name being saved: " + dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).axle_name[i]);
                ScaleValues.put("axle_name_"+i, dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).axle_name[i]);
            }
            // Update the value in the DB for the row with this ID.
            getApplicationContext().getContentResolver().update(ScaleEntry.CONTENT_URI,
                    ScaleValues, "_id = ?",
                    new String[] { String.valueOf(currentID) });

        }
        else {
            Log.v(TAG,"Does it actually add to a database?");

            ContentValues ScaleValues = new ContentValues();

            // Loop through all the axle names and update them accordingly.
            for (int i = 0; dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).axle_name.length > i; i++) {

                Log.v(TAG,"Scale Name being saved: " + dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).axle_name[i]);
                ScaleValues.put("axle_name_"+i, dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).axle_name[i]);
            }
            Log.v(TAG,"TYPE BEING SAVED: " + dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).type);

            // Save type and setname as well as the reconnect to true so we can reconnect to user added
            // scales when returning to screen.
            ScaleValues.put("type", dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).type);
            ScaleValues.put("set_name", dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).setName);
            ScaleValues.put("device_address", deviceAddress);
            ScaleValues.put("reconnect", "Yes");
            ScaleValues.put("warning", 0);
            ScaleValues.put("overload", 0);

            Uri newUri2 = getBaseContext().getContentResolver().insert(ScaleEntry.CONTENT_URI,
                    ScaleValues);

            currentID = ContentUris.parseId(newUri2);
        }
        Log.v(TAG,"Scale ID= " + currentID);

        if (tCursor != null) {
            tCursor.close();
        }

        return currentID;
    }

    /**
     * Cancels the save alarm, unbinds the service and stops GPS updates. The reminder alarm stays
     * armed, and the service, having also been started, keeps running after the unbind.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        alarmManager.cancel(pendingIntent);
        unbindService(mBluetoothLeConnection);
        lm.removeUpdates(mLocationListener);
        Log.i(TAG, "DESTROYED");
    }

    /**
     * Dispatches local broadcasts by action while registered, between onResume and onPause. The
     * device address comes from right.weigh.ADDRESS_DATA and is null for SAVE_TOTAL, which
     * AlarmReceiver sends without extras.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String deviceAddress = intent.getStringExtra("right.weigh.ADDRESS_DATA");
            final String action = intent.getAction();

            // GATT Connected
            if (action.equals("right.weigh.ACTION_GATT_CONNECTED")) {

                Log.d(TAG,"Connected to " + deviceAddress);

                // A connection marks the scale online, hides both reconnect indicators, frees
                // currentConnectingDevice and resets the retry count. The address stays queued
                // until its first weight arrives.
                dvAdapter.updateScaleStatus(deviceAddress, true);
                dvAdapter.notifyDataSetChanged();
                dvAdapter.updateReconnectButton(deviceAddress, false);
                dvAdapter.updateReconnecting(deviceAddress, false);
                currentConnectingDevice = "";

                reconnectMap.put(deviceAddress, 0);

            } else if (action.equals("right.weigh.ACTION_GATT_DISCONNECTED")) {
                Log.d(TAG,"Disconnected from " + deviceAddress);

                // The total is recomputed right away because this scale is now offline.
                handleDisconnect(deviceAddress);

                updateTotalWeight();

            } else if (action.equals("right.weight.FAILED_CONNECTION")) {
                Log.d(TAG, "Failed to connect to " + deviceAddress);
                // A failed attempt goes through the same retry handling as a disconnect.
                handleDisconnect(deviceAddress);
            }

            // GATT DB ready
            else if (action.equals("right.weigh.ACTION_GATT_SERVICES_DISCOVERED")) {
                Log.i(TAG,"Services discovered for: " + deviceAddress);
                // Services are known only at this point, so names are read and weight
                // notifications enabled here rather than on connect.
                readAllCharacteristics(deviceAddress);

            } else if (action.equals("right.weigh.ACTION_AXLE_WEIGHT_0") ||
                       action.equals("right.weigh.ACTION_AXLE_WEIGHT_1") ||
                       action.equals("right.weigh.ACTION_AXLE_WEIGHT_2") ||
                       action.equals("right.weigh.ACTION_AXLE_WEIGHT_3") ||
                       action.equals("right.weigh.ACTION_AXLE_WEIGHT_4") ||
                       action.equals("right.weigh.ACTION_AXLE_WEIGHT_5")) {



                // The first weight shows the connection delivers data, so the scale goes to the
                // service and leaves the queue.
                try {
                    removeFromConnecting(deviceAddress);
                } catch (IndexOutOfBoundsException ex) {
                    // The scale has left the list: it needs no further connecting
                    connectingDevices.remove(deviceAddress);
                }

                // Starts the next queued device once the previously chosen one delivers data.
                // Trace with queue [A, B] after A was connected: A's first weight shrinks the
                // queue to [B]; nextAddress is "" so B becomes nextAddress and connects; further
                // weights from A don't match B and start nothing; B's first weight empties the
                // queue, so connecting turns false.
                if(connectingDevices.size() > 0 && (nextAddress.equals("") || nextAddress.equals(deviceAddress))) {
                    nextAddress = getNextDevice();
                    connectDevice(nextAddress);
                } else if (connectingDevices.size() == 0) {
                    connecting = false;
                }

                // Rebuilding the same Intent with request code 0 and FLAG_NO_CREATE returns null
                // unless the save alarm's PendingIntent exists, so the alarm is armed only when
                // missing and saving is enabled.
                boolean alarmUp = (PendingIntent.getBroadcast(getApplicationContext(), 0,
                        new Intent(getApplicationContext(),AlarmReceiver.class),
                        PendingIntent.FLAG_NO_CREATE) != null);

                if (!alarmUp){
                    Log.d("myTag", "ACTIVATE ALARM");
                    Calendar cal = Calendar.getInstance();
                    if(savingData) {
                        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                                saveInterval, pendingIntent);
                    }
                }
                try {
                    // The axle index is the action's final digit ("ACTION_AXLE_WEIGHT_3" gives 3),
                    // and the weight arrives as an int extra defaulting to 0. An unknown address
                    // gives position -1, which both adapter methods catch and log.
                    dvAdapter.updateAxleWeight(
                            Integer.parseInt(
                                    action.substring(action.length() - 1)),
                            intent.getIntExtra("right.weigh.EXTRA_DATA",0),
                            dvAdapter.getScalePosition(deviceAddress)
                    );
                    // Check warnings based on the updated weight
                    dvAdapter.checkWarnings(dvAdapter.getScalePosition(deviceAddress));
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(TAG,"Array index out of bounds exception while updating axle weight");
                }

                dvAdapter.notifyDataSetChanged();
                updateTotalWeight();

            } else if (action.equals("right.weigh.ACTION_AXLE_NAME_0") ||
                       action.equals("right.weigh.ACTION_AXLE_NAME_1") ||
                       action.equals("right.weigh.ACTION_AXLE_NAME_2") ||
                       action.equals("right.weigh.ACTION_AXLE_NAME_3") ||
                       action.equals("right.weigh.ACTION_AXLE_NAME_4") ||
                       action.equals("right.weigh.ACTION_AXLE_NAME_5")) {

                Log.i(TAG,"Name Value updated for: " + deviceAddress);

                // EXTRA_DATA is a code into axleNameMap, and code 0 leaves the current name in
                // place. Either way the name the Scale now holds is written to the database, so
                // stored names follow the device: code 7 stores the drive_axle string.
                int axleNameEnum = intent.getIntExtra("right.weigh.EXTRA_DATA",0);
                try {
                    // This updates the axle names at the ArrayListAdapter so that it reflects changes on activity switch.
                    // dvAdapter.getScalePosition finds the locations of the scale in its list.
                    if (axleNameEnum != 0) {
                        dvAdapter.setAxleName(
                                Integer.parseInt(action.substring(action.length() - 1)),
                                dvAdapter.getScalePosition(deviceAddress),
                                axleNameEnum
                        );
                    }
                    String currentAxleName = (dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).axle_name[Integer.parseInt(action.substring(action.length() - 1))]);
                    // This will update the name in the right weigh database
                    updateAxleNameDB(Integer.parseInt(action.substring(action.length() - 1)), deviceAddress, currentAxleName);
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(TAG, "An array index out of bounds exception was encountered while updating an axle name.");
                }

                dvAdapter.notifyDataSetChanged();
            } else if (action.equals("right.weigh.ACTION_USER_DEFINED_NAME")) {
                Log.i(TAG, "User defined name updated for: " + deviceAddress);

                // The trimmed name goes to the Scale and to the scale's database row by id, then
                // back to the device padded with spaces: a trimmed name of 9 characters, such as
                // "Trailer 2", gets 10 spaces to reach 19.
                ContentValues ScaleValues = new ContentValues();
                ScaleValues.put("set_name", intent.getStringExtra("right.weigh.EXTRA_DATA").trim());


                // This will update the Scale name in the DeviceListAdapter
                try {
                    dvAdapter.setUserName(
                            dvAdapter.getScalePosition(deviceAddress),
                            intent.getStringExtra("right.weigh.EXTRA_DATA").trim()
                    );

                    getApplicationContext().getContentResolver().update(ScaleEntry.CONTENT_URI,
                            ScaleValues, "_id = ?",
                            new String[]{String.valueOf(dvAdapter.scales.get(dvAdapter.getScalePosition(deviceAddress)).id)});

                    dvAdapter.notifyDataSetChanged();
                } catch (IndexOutOfBoundsException ex) {
                    Log.e(TAG, "Encountered array index out of bounds exception while updating user defined name");
                }

                UUID tempUUID = UUID.fromString(GattAttributes.USER_DEFINED_NAME);
                BluetoothGattCharacteristic tempCharacteristic = mBluetoothLeService.getCharacteristic(deviceAddress, tempUUID);
                String inputName = intent.getStringExtra("right.weigh.EXTRA_DATA").trim();
                StringBuilder spaces = new StringBuilder();

                // Pad the name with spaces up to 19 characters
                int numOfSpaces = 19;
                while ( numOfSpaces > intent.getStringExtra("right.weigh.EXTRA_DATA").trim().length()) {
                    spaces.append(" ");
                    numOfSpaces--;
                }


                if (tempCharacteristic != null) {
                    // Append spaces to input name and write it to the Right Weigh board.
                    tempCharacteristic.setValue(inputName + spaces.toString());
                    Log.i(TAG, "Writing at UUID: " + tempCharacteristic.getUuid().toString());
                    mBluetoothLeService.writeCharacteristic(deviceAddress, tempCharacteristic);

                    Log.i(TAG, "Writing at UUID 2: " + tempCharacteristic.getUuid().toString());
                }

            } else if (action.equals("right.weigh.ACTION_CAL_PIN")) {
                int state = intent.getIntExtra("right.weigh.EXTRA_DATA",0);
                // A value of 1 marks the scale not writeable, which reaches the editor as the
                // "writeable" extra; other values change nothing.
                if (state == 1) {
                    try {
                        dvAdapter.setWriteAble(dvAdapter.getScalePosition(deviceAddress), false);
                    } catch (IndexOutOfBoundsException ex) {
                        Log.e(TAG, "Encountered array index out of bounds exception when updating cal pin lock state.");
                    }
                }
            } else if (action.equals("SAVE_TOTAL")) {
                // Outside demo mode this action changes nothing in this activity.
                if (demoMode) {
                    // The alarm's broadcast names no scale, so every demo scale is checked
                    for (int i = 0; i < dvAdapter.scales.size(); i++) {
                        dvAdapter.checkWarnings(i);
                    }
                    dvAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    // Code to manage Service lifecycle.
    private final ServiceConnection mBluetoothLeConnection = new ServiceConnection() {

        // Runs once the bind from onResume completes. After the service initialises, every row
        // with reconnect = Yes becomes a Scale: a disconnected device gets placeholder names, a
        // retry count of 0 and a place in the queue; a device the service still has connected gets
        // the names stored in the database and is not queued; demo mode builds the demo scale and
        // sends it straight to the service.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();

            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            } else {
                Cursor dbCursor = getApplicationContext().getContentResolver().query(ScaleEntry.CONTENT_URI,
                        new String[]{"_id", "device_address", "set_name",
                        "type", "axle_name_0", "axle_name_1",
                        "axle_name_2", "axle_name_3", "axle_name_4",
                        "axle_name_5", "warning", "overload"},
                        "reconnect = ?",
                        new String[]{"Yes"}, null);

                // A null cursor is treated as no rows.
                int count = (dbCursor != null) ? dbCursor.getCount() : 0;

                for (int i=0; i<count; i++) {
                    if (dbCursor.moveToNext()) {
                        connecting = true;

                        // Returns the positions of the required values in the database.
                        int scaleIdIndex = dbCursor.getColumnIndex("_id");
                        int addressIndex = dbCursor.getColumnIndex("device_address");
                        int setNameIndex = dbCursor.getColumnIndex("set_name");
                        int typeIndex = dbCursor.getColumnIndex("type");
                        int axle0Index = dbCursor.getColumnIndex("axle_name_0");
                        int axle1Index = dbCursor.getColumnIndex("axle_name_1");
                        int axle2Index = dbCursor.getColumnIndex("axle_name_2");
                        int axle3Index = dbCursor.getColumnIndex("axle_name_3");
                        int axle4Index = dbCursor.getColumnIndex("axle_name_4");
                        int axle5Index = dbCursor.getColumnIndex("axle_name_5");
                        int warningIndex = dbCursor.getColumnIndex("warning");
                        int overloadIndex = dbCursor.getColumnIndex("overload");

                        // Returns the values of the required values in the database.
                        String tempName0 = dbCursor.getString(axle0Index);
                        String tempName1 = dbCursor.getString(axle1Index);
                        String tempName2 = dbCursor.getString(axle2Index);
                        String tempName3 = dbCursor.getString(axle3Index);
                        String tempName4 = dbCursor.getString(axle4Index);
                        String tempName5 = dbCursor.getString(axle5Index);

                        String address = dbCursor.getString(addressIndex);
                        String setName = dbCursor.getString(setNameIndex);
                        String type = dbCursor.getString(typeIndex);
                        long ScaleID = dbCursor.getLong(scaleIdIndex);

                        int warning = dbCursor.getInt(warningIndex);
                        int overload = dbCursor.getInt(overloadIndex);

                        String[] axleName = {getResources().getString(R.string.not_config),getResources().getString(R.string.not_config),
                        getResources().getString(R.string.not_config),getResources().getString(R.string.not_config),getResources().getString(R.string.not_config),
                        getResources().getString(R.string.not_config)};
                        Integer[] axleWeight = {0,0,0,0,0,0};

                        Log.i(TAG, "Reading scale from database: " + type);

                        // Set per row, because onResume ran while the list was still empty and
                        // showed the empty view.
                        mRecyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);

                        if(!demoMode) {

                            // Queued devices start with placeholder names because the real ones
                            // are read from the device once its services are discovered.
                            if (mBluetoothLeService.getConnectionState(address) != BluetoothGatt.STATE_CONNECTED) {

                                // Add the scale to adapter
                                dvAdapter.addScale(
                                        new Scale(
                                                address, setName, type,
                                                axleName, axleWeight,
                                                false, false, true, "None",
                                                ScaleID, unitType, warning,
                                                overload, true, getString(R.string.cal_config_1))
                                );

                                // Save the scale to reconnect to in the map
                                reconnectMap.put(address, 0);
                                // Close any connections to the BLE device.
                                mBluetoothLeService.close(address);
                                // Save the scale to connect to a list
                                connectingDevices.add(address);

                                if (!alreadyTruck) {
                                    alreadyTruck = type.equals(getString(R.string.truck_string));
                                }
                                fab.setMenuAdapter(new SpeedDialAdapter(getApplicationContext()));

                            } else {
                                Log.i(TAG, "Still connected");

                                Log.i(TAG,tempName0+tempName1+
                                        tempName2+tempName3+
                                        tempName4+tempName5);

                                String[] name = new String[6];
                                name[0] = tempName0;
                                name[1] = tempName1;
                                name[2] = tempName2;
                                name[3] = tempName3;
                                name[4] = tempName4;
                                name[5] = tempName5;

                                dvAdapter.addScale(
                                        new Scale(
                                                address, setName, type,
                                                name, axleWeight,
                                                true, false, false, "None",
                                                ScaleID, unitType, warning,
                                                overload, true, getString(R.string.cal_config_1))
                                );

                                if (!alreadyTruck) {
                                    alreadyTruck = type.equals(getString(R.string.truck_string));
                                }
                                fab.setMenuAdapter(new SpeedDialAdapter(getApplicationContext()));

                                reconnectMap.put(address, 0);
                            }
                        } else {
                            String[] axleNameDEMO = {getResources().getString(R.string.axle_group_1), "TEST",
                                    getResources().getString(R.string.not_config), getResources().getString(R.string.not_config),
                                    getResources().getString(R.string.not_config), getResources().getString(R.string.not_config)};
                            Integer[] axleWeightDEMO = {700, 0, 0, 0, 0, 0};

                            dvAdapter.addScale(
                                    new Scale(
                                            address, setName, type,
                                            axleNameDEMO, axleWeightDEMO,
                                            true, false, false, "None",
                                            ScaleID, unitType, warning,
                                            overload, true, getString(R.string.cal_config_1))
                            );

                            Intent saveIntent = new Intent("SAVE_SCALE");
                            saveIntent.putExtra("Scale",dvAdapter.scales.get(dvAdapter.getScalePosition(address)));
                            LocalBroadcastManager.getInstance(SplitScreenActivity.this).sendBroadcast(saveIntent);
                        }
                        dvAdapter.notifyDataSetChanged();

                        // The save alarm is re-armed for each loaded row; with the same
                        // PendingIntent each call replaces the previous alarm, so one alarm
                        // remains.
                        Calendar cal = Calendar.getInstance();
                        if(savingData) {
                            Log.v(TAG,"Starting alarm?" + saveInterval);
                            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                                    saveInterval, pendingIntent);
                        }
                    }
                }

                if (dbCursor != null) {
                    dbCursor.close();
                }

                // Only the head is connected here; the weight handler starts the others in turn.
                if (!demoMode) {
                    connectDevice(getNextDevice());
                }
            }
            Log.i(TAG, "Connecting to ble service");


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
            Log.i(TAG, "Disconnected from BLE service");
        }
    };

    /**
     * Supplies the add button's speed dial: a trailer entry always, and a truck entry only while
     * no truck is listed. A selection opens NewScaleActivity for that type, whose answer returns
     * to onActivityResult with request code 0.
     */
    private class SpeedDialAdapter extends SpeedDialMenuAdapter {

        private SpeedDialAdapter(Context context) {
            super(context);
        }

        @Override
        protected int getCount() {
            // One item when a truck exists, so only position 0, the trailer, can be chosen;
            // otherwise two.
            return  (alreadyTruck) ? 1 : 2;
        }

        @Override
        protected MenuItem getViews(Context context, int position) {

            final MenuItem mi = new MenuItem();
            // Position 0 is the trailer entry and 1 the truck entry, each with its icon tinted to
            // the toolbar text colour; onMenuItemClick uses the same mapping.
            switch (position) {
                case 0:
                    mi.iconDrawable = ContextCompat.getDrawable(context,  R.drawable.trailer_icon);
                    mi.labelString = getString(R.string.trailer_string);
                    Drawable wrappedDrawable = DrawableCompat.wrap(mi.iconDrawable);
                    DrawableCompat.setTint(wrappedDrawable,
                            ContextCompat.getColor(getApplicationContext(), R.color.toolbarTextColor));
                    break;
                case 1:
                    mi.iconDrawable = ContextCompat.getDrawable(context, R.drawable.truck_icon);
                    mi.labelString = getString(R.string.truck_string);
                    Drawable wrappedDrawable2 = DrawableCompat.wrap(mi.iconDrawable);
                    DrawableCompat.setTint(wrappedDrawable2,
                            ContextCompat.getColor(getApplicationContext(), R.color.toolbarTextColor));
                    break;
                default:
                    Log.wtf(C.LOG_TAG, "Okay, something went *really* wrong.");
            }

            return mi;
        }

        @Override
        protected int getBackgroundColour(int position) {
            return super.getBackgroundColour(position);
        }

        @Override
        protected boolean onMenuItemClick(int position) {
            Log.i(TAG,"Menu item clicked");
            if (position == 3) {

                AlertDialog.Builder builder = new AlertDialog.Builder(SplitScreenActivity.this);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Close the speed dial menu
                                fab.closeSpeedDialMenu();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .setCancelable(false);
                builder.create().show();
                return false;
            } else {
                // Adding is ignored while queued connections are pending. The chosen type and
                // every listed address, as alreadyAdded0, alreadyAdded1 and so on in list order,
                // go to NewScaleActivity.
                if(!connecting) {
                    CharSequence scaleType;
                    if (position == 0) {
                        scaleType = getResources().getString(R.string.trailer_string);
                    } else {
                        scaleType = getResources().getString(R.string.truck_string);
                    }

                    Intent intent = new Intent(SplitScreenActivity.this, NewScaleActivity.class)
                            .putExtra("Type", scaleType);
                    int i = 0;
                    for (Scale tempScale : dvAdapter.scales) {
                        intent.putExtra("alreadyAdded"+i, tempScale.deviceAddress);
                        i++;
                    }

                    startActivityForResult(
                            intent, 0
                    );
                }
            }
            return true;
        }

        @Override
        protected boolean rotateFab() {
            return true;
        }

        @Override
        protected boolean isEnabled() {
            return true;
        }
    }

    /**
     * Holds the Scale objects behind the cards. Trucks are inserted at the top and trailers
     * appended, so positions shift when a truck is added; outside code therefore finds scales by
     * address with getScalePosition, and a missing address yields -1, which makes scales.get throw
     * an IndexOutOfBoundsException that several callers catch.
     */
    public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {

        private static final String TAG = "DeviceListAdapter";

        protected class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * One entry per axle, index i matching axle i; the views are found by the resource
             * names axle_name0..5, axle_weight0..5 and radio0..5.
             */
            ArrayList<TextView> axleNames = new ArrayList<>();
            ArrayList<TextView> axleWeights = new ArrayList<>();
            ArrayList<RadioButton> calChooser = new ArrayList<>();

            ImageView warningIcon;
            TextView deviceName;
            ImageView deviceType;
            ImageView bluetoothIcon;
            ImageView reconnect;
            ProgressBar reconnecting;
            RelativeLayout layoutCard;
            CardView cardViewHolder;

            protected ViewHolder(View v) {
                super(v);
                cardViewHolder = (CardView) v.findViewById(R.id.card_view_main);
                deviceName = (TextView) v.findViewById(R.id.device_name);
                deviceType = (ImageView) v.findViewById(R.id.device_type);
                bluetoothIcon = (ImageView) v.findViewById(R.id.bluetooth_icon);
                reconnect = (ImageView) v.findViewById(R.id.reconnect);
                warningIcon = (ImageView) v.findViewById(R.id.warning_type);
                reconnecting = (ProgressBar) v.findViewById(R.id.reconnecting);
                layoutCard = (RelativeLayout) v.findViewById(R.id.relative_view_main);

                for (int i=0; i<6; i++) {
                    String restID = "axle_name" + i;
                    int resID = getResources().getIdentifier(restID, "id", getApplicationContext().getPackageName());
                    axleNames.add((TextView) v.findViewById(resID));
                    restID = "axle_weight" + i;
                    resID = getResources().getIdentifier(restID, "id", getApplicationContext().getPackageName());
                    axleWeights.add((TextView) v.findViewById(resID));

                    restID = "radio" + i;
                    resID = getResources().getIdentifier(restID,"id", getApplicationContext().getPackageName());
                    calChooser.add((RadioButton) v.findViewById(resID));
                }
            }
        }

        private ArrayList<Scale> scales = new ArrayList<>();

        /**
         * Translates the numeric axle-name codes reported by the device into display strings;
         * codes 0 to 11 are defined and any other code maps to null. Filled in the instance
         * initialiser, which needs the activity's resources and so runs when the adapter is
         * constructed in onCreate.
         */
        HashMap<Integer,String> axleNameMap = new HashMap<Integer,String>();
        {
            axleNameMap.put(0, getResources().getString(R.string.not_config));
            axleNameMap.put(1, getResources().getString(R.string.axle_group_1));
            axleNameMap.put(2, getResources().getString(R.string.axle_group_2));
            axleNameMap.put(3, getResources().getString(R.string.axle_group_3));
            axleNameMap.put(4, getResources().getString(R.string.axle_group_4));
            axleNameMap.put(5, getResources().getString(R.string.estimated_axle));
            axleNameMap.put(6, getResources().getString(R.string.measured_axle));
            axleNameMap.put(7, getResources().getString(R.string.drive_axle));
            axleNameMap.put(8, getResources().getString(R.string.trailer_a));
            axleNameMap.put(9, getResources().getString(R.string.trailer_b));
            axleNameMap.put(10, getResources().getString(R.string.cal_config_1));
            axleNameMap.put(11, getResources().getString(R.string.cal_config_2));
        }

        /**
         * A truck is put first so its card leads the list; notifyItemInserted uses the index where
         * the scale actually landed.
         */
        private void addScale(Scale newScale) {

            if (newScale.type.equals(getString(R.string.truck_string))) {
                scales.add(0,newScale);
            } else {
                scales.add(newScale);
            }
            notifyItemInserted(scales.indexOf(newScale));
        }

        private void setID(int position, long newID) {
            scales.get(position).id = newID;
        }

        private boolean isEmpty() {
            return scales.size() < 1;
        }

        /**
         * Linear search by address returning the first match's index, or -1 when none matches.
         */
        private int getScalePosition(String address) {
            int counter = 0;
            for (Scale tempS : scales) {
                if (tempS.deviceAddress.equals(address)) {
                    return counter;
                }
                counter++;
            }
            return -1;
        }

        private boolean containsAddress(String address) {
            for (Scale tempS : scales) {
                if (tempS.deviceAddress.equals(address)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * These update helpers change every entry with the address; an unknown address changes
         * nothing.
         */
        private void updateReconnectButton(String address, boolean reconnect) {
            for (Scale tempS : scales) {
                if (tempS.deviceAddress.equals(address)) {
                    tempS.reconnect = reconnect;
                }
            }
        }

        private void updateReconnecting(String address, boolean reconnecting) {
            for (Scale tempS : scales) {
                if (tempS.deviceAddress.equals(address)) {
                    tempS.reconnecting = reconnecting;
                }
            }
        }

        /**
         * Both a bad position and an axle number outside 0 to 5 throw and are logged, leaving the
         * scale untouched.
         */
        private void updateAxleWeight(int axleNumber, int dataIn, int position) {
            try {
                scales.get(position).axle_weight[axleNumber] = dataIn;
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG,"Array index out of bounds in update axle weight function.");
            }
        }

        private void updateScaleStatus(String address, boolean status) {
            for (Scale tempS : scales) {
                if (tempS.deviceAddress.equals(address)) {
                    tempS.status = status;
                }
            }
        }

        private String getDevice(int position) {
            return scales.get(position).deviceAddress;
        }

        /**
         * Also resets alreadyTruck, since any truck is gone with the list.
         */
        private void clear() {
            if (getItemCount() > 0) {
                notifyItemRangeRemoved(0, getItemCount());
            }
            alreadyTruck = false;
            scales.clear();
        }

        /**
         * An unmapped code stores null as the axle name.
         */
        private void setAxleName(int axleNumber, int position, int tempName) {
            try {
                scales.get(position).axle_name[axleNumber] = axleNameMap.get(tempName);
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG,"Array index out of bounds in set Axle name function.");
            }
        }

        private void setUserName(int position, String tempName) {
            scales.get(position).setName = tempName;
        }

        private void setWriteAble(int position, boolean check) {
            scales.get(position).writeable = check;
        }

        /**
         * checkWarnings compares these thresholds with the scale total in the displayed unit, so
         * they are read as pounds or kilograms to match unitType.
         */
        private void setWarnings(int warning, int overload, int position) {
            scales.get(position).warningweight = warning;
            scales.get(position).overloadweight = overload;
        }

        /**
         * Sets warning to Overload, Warning or None from the sum of all six raw axle weights,
         * unconfigured and both calibration rows included, converted to kg when the metric unit is
         * active. Overload is tested first and a threshold of 0 never triggers. A trailer with
         * both its own thresholds at 0 uses the app-wide preferences instead: with global overload
         * 30000 and warning 25000, a total of 27000 gives Warning.
         */
        private void checkWarnings(int position) {
            int scaleTotal = 0;
            try {
                for (int axle : scales.get(position).axle_weight) {
                    scaleTotal += axle;
                }
                if (!unitType) {
                    scaleTotal = (int) (Math.round((scaleTotal * 0.45359237) / 25)) * 25;
                }
                if ((scales.get(position).overloadweight == 0) &&
                        (scales.get(position).warningweight == 0) &&
                        scales.get(position).type.equals(getString(R.string.trailer_string))) {
                    if (scaleTotal > overloadWeight && overloadWeight != 0) {
                        scales.get(position).warning = "Overload";
                    } else if (scaleTotal > warningWeight && warningWeight != 0) {
                        scales.get(position).warning = "Warning";
                    } else {
                        scales.get(position).warning = "None";
                    }
                } else {
                    if (scaleTotal > scales.get(position).overloadweight && scales.get(position).overloadweight != 0) {
                        scales.get(position).warning = "Overload";
                    } else if (scaleTotal > scales.get(position).warningweight && scales.get(position).warningweight != 0) {
                        scales.get(position).warning = "Warning";
                    } else {
                        scales.get(position).warning = "None";
                    }
                }
            } catch (IndexOutOfBoundsException ex) {
                Log.e(TAG,"Array index out of bounds in check warning function.");
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater
                    .from(viewGroup.getContext())
                    .inflate(R.layout.main_list_card_device, viewGroup, false);

            // Every card gets the light primary colour as its background.
            CardView tempCard = (CardView) v.findViewById(R.id.card_view_main);
            tempCard.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimaryLight));

            return new ViewHolder(v);
        }

        /**
         * Marks the scale's row reconnect = No, which keeps the row and its history but stops
         * onServiceConnected from reloading it, then removes the entry. notifyItemRangeChanged
         * makes later cards rebind with their new positions, which their click listeners capture.
         */
        private void removeAt(int position) {

            ContentValues ScaleValues = new ContentValues();
            // Update the reconnect value to false
            ScaleValues.put("reconnect","No");
            // Update the value in the DB for the row with this ID.
            int scaleUpdated = getApplicationContext().getContentResolver().update(ScaleEntry.CONTENT_URI,
                    ScaleValues, "_id = ?",
                    new String[] { String.valueOf(scales.get(position).id) });

            Log.i(TAG,"Row Updated: " + scaleUpdated);

            scales.remove(position);
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, scales.size());

            // Only the empty text is shown here; the list view itself is hidden by onResume.
            if(scales.size()<1) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }

        /**
         * Binding also drives notifications: the notification id is the card position, so each
         * position has at most one; a warning or overload state posts an ongoing notification on
         * every bind and a None state cancels it. A disconnected scale shows "-" for each axle and
         * has its stored weights zeroed, which later totals and warning checks see.
         */
        @Override
        public void onBindViewHolder(final ViewHolder viewHolder, final int position) {

            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

            final String currentDeviceAddress = scales.get(position).deviceAddress;

            String text = scales.get(position).setName;
            if (text != null && text.length() > 0) {
                viewHolder.deviceName.setText(text);
                viewHolder.deviceName.setTypeface(font);
            }

            int bluetoothIconID;
            bluetoothIconID = (scales.get(position).status) ? R.drawable.ic_bluetooth : R.drawable.ic_bluetooth_disabled;
            viewHolder.bluetoothIcon.setImageResource(bluetoothIconID);

            viewHolder.reconnect.setVisibility((scales.get(position).reconnect) ? View.VISIBLE : View.INVISIBLE);
            viewHolder.reconnecting.setVisibility((scales.get(position).reconnecting) ? View.VISIBLE : View.INVISIBLE);
            // The spinner's indeterminate drawable is tinted with a fixed colour on each bind.
            viewHolder.reconnecting.getIndeterminateDrawable()
                    .setColorFilter(Color.parseColor("#FF3535"), PorterDuff.Mode.MULTIPLY);

            viewHolder.reconnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reconnects this address directly, outside the queue, and swaps the button
                    // for the spinner at once instead of waiting for a rebind; position is the one
                    // captured when the card was bound.
                    if (scales.get(position).reconnect) {
                        Log.w(TAG,"Clicked reconnect button");
                        // Handle the reconnect button click here
                        connectDevice(currentDeviceAddress);
                        scales.get(position).reconnect = false;
                        scales.get(position).reconnecting = true;
                        viewHolder.reconnecting.setVisibility(View.VISIBLE);
                        viewHolder.reconnect.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Notification IDs will be the same as the scale position in the list.
            if (scales.get(position).warning.equals("Overload")) {

                viewHolder.warningIcon.setVisibility(View.VISIBLE);
                viewHolder.warningIcon.setImageDrawable(
                        ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_error_outline_black)
                );
                // Request code position with FLAG_UPDATE_CURRENT gives each card's notification
                // its own PendingIntent, each reopening this activity.
                Notification notify = new NotificationCompat.Builder(getApplicationContext())

                        .setContentTitle("Overload")
                        .setContentText("Scale " + scales.get(position).setName +" is overloaded")

                        .setSmallIcon(R.drawable.ic_error_outline_black)
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(),
                                position, new Intent(getApplicationContext(),
                                        SplitScreenActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                        .setOngoing(true)
                        .build();
                notificationManager.notify(position, notify);

            viewHolder.warningIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.overloadColor));

            } else if (scales.get(position).warning.equals("Warning")) {
                viewHolder.warningIcon.setVisibility(View.VISIBLE);
                viewHolder.warningIcon.setImageDrawable(
                        ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_warning_black)
                );
                viewHolder.warningIcon.setColorFilter(ContextCompat.getColor(getApplicationContext(), R.color.warningColor));
                Notification notify = new NotificationCompat.Builder(getApplicationContext())

                        .setContentTitle("Warning")
                        .setContentText("Scale " + scales.get(position).setName + " is above warning weight")

                        .setSmallIcon(R.drawable.ic_warning_black)
                        .setContentIntent(PendingIntent.getActivity(getApplicationContext(),
                                position, new Intent(getApplicationContext(),
                                        SplitScreenActivity.class),
                                PendingIntent.FLAG_UPDATE_CURRENT))
                        .setOngoing(true)
                        .build();
                notificationManager.notify(position, notify);
            } else {
                notificationManager.cancel(position);
                viewHolder.warningIcon.setVisibility(View.GONE);
            }
            int typeIconID;
            typeIconID =
                    (scales.get(position).type.equals(getResources().getString(R.string.truck_string))) ?
                            R.drawable.truck_icon: R.drawable.trailer_icon;
            Drawable wrappedDrawable = ContextCompat.getDrawable(getApplicationContext(), typeIconID);
            wrappedDrawable = DrawableCompat.wrap(wrappedDrawable);
            DrawableCompat.setTint(wrappedDrawable,
                    ContextCompat.getColor(getApplicationContext(), R.color.colorIcon));

            viewHolder.deviceType.setImageDrawable(wrappedDrawable);

            // Weights show raw in pounds or converted to kg and rounded to 25: 700 lb gives 317.51
            // kg, /25 = 12.7, rounded to 13, times 25 = 325. Axles that are not configured, and
            // the demo marker "TEST", are hidden.
            for(int i=0; i<scales.get(position).axle_name.length; i++) {
                viewHolder.axleNames.get(i).setText(scales.get(position).axle_name[i]);
                viewHolder.axleNames.get(i).setTypeface(font);
                viewHolder.axleWeights.get(i).setTypeface(font);

                if (unitType) {
                    viewHolder.axleWeights.get(i).setText(scales.get(position).axle_weight[i].toString());
                } else {
                    viewHolder.axleWeights.get(i).setText(Integer.toString(
                            (int) (Math.round((scales.get(position).axle_weight[i] * 0.45359237)
                                    / 25)) * 25));
                }
                if (!scales.get(position).axle_name[i].equals(getResources().getString(R.string.not_config))
                    && !scales.get(position).axle_name[i].equals("TEST")) {
                    viewHolder.axleNames.get(i).setVisibility(View.VISIBLE);
                    viewHolder.axleWeights.get(i).setVisibility(View.VISIBLE);
                } else {
                    viewHolder.axleNames.get(i).setVisibility(View.GONE);
                    viewHolder.axleWeights.get(i).setVisibility(View.GONE);
                }
                if (!scales.get(position).status) {
                    viewHolder.axleWeights.get(i).setText("-");
                    scales.get(position).axle_weight[i] = 0;
                }
                // The two calibration rows are alternatives: each shows a radio button that sets
                // calConfig, the selected row's label stays enabled and checked, the other is
                // disabled and unchecked. A click changes only the Scale; totals follow at the
                // next updateTotalWeight call and the buttons at the next bind.
                if (scales.get(position).axle_name[i].equals(getString(R.string.cal_config_1))) {
                    viewHolder.calChooser.get(i).setVisibility(View.VISIBLE);
                    viewHolder.calChooser.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scales.get(position).calConfig = getString(R.string.cal_config_1);
                        }
                    });
                    if (scales.get(position).calConfig.equals(getString(R.string.cal_config_2))) {
                        viewHolder.axleNames.get(i).setEnabled(false);
                        viewHolder.calChooser.get(i).setChecked(false);
                    } else if (scales.get(position).calConfig.equals(getString(R.string.cal_config_1))){
                        viewHolder.axleNames.get(i).setEnabled(true);
                        viewHolder.calChooser.get(i).setChecked(true);
                    }
                } else if (scales.get(position).axle_name[i].equals(getString(R.string.cal_config_2))) {
                    viewHolder.calChooser.get(i).setVisibility(View.VISIBLE);
                    viewHolder.calChooser.get(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scales.get(position).calConfig = getString(R.string.cal_config_2);
                        }
                    });
                    if (scales.get(position).calConfig.equals(getString(R.string.cal_config_1))) {
                        viewHolder.axleNames.get(i).setEnabled(false);
                        viewHolder.calChooser.get(i).setChecked(false);
                    } else if (scales.get(position).calConfig.equals(getString(R.string.cal_config_2))){
                        viewHolder.axleNames.get(i).setEnabled(true);
                        viewHolder.calChooser.get(i).setChecked(true);
                    }
                } else {
                    // Ordinary axles hide the radio button and keep an enabled label.
                    viewHolder.calChooser.get(i).setVisibility(View.GONE);
                    viewHolder.axleNames.get(i).setEnabled(true);
                }
            }
        }

        @Override
        public int getItemCount() {
            return scales.size();
        }
    }

    /**
     * Records each GPS fix; the provider callbacks need no handling here.
     */
    LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location loc) {
            curLatitude = loc.getLatitude();
            curLongitude = loc.getLongitude();
        }
        @Override
        public void onProviderDisabled(String provider) {}

        @Override
        public void onProviderEnabled(String provider) {}

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {}
    };

    /**
     * Static so the system can instantiate it without an activity. On each save alarm it sends
     * SAVE_TOTAL through LocalBroadcastManager, which mBroadcastReceiver handles while it is
     * registered.
     */
    public static class AlarmReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent bleIntent = new Intent("SAVE_TOTAL");
            LocalBroadcastManager.getInstance(context).sendBroadcast(bleIntent);
        }
    }

    /**
     * Posts the daily reminder with fixed id 100, so a new reminder replaces one still showing;
     * tapping it opens this activity.
     */
    public static class RemindReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

            Notification notify = new NotificationCompat.Builder(context)
                    .setContentTitle("Reminder")
                    .setContentText("Send data")
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentIntent(PendingIntent.getActivity(context, 100,
                            new Intent(context, SplitScreenActivity.class), 0))
                    .build();

            notificationManager.notify(100, notify);
        }
    }
}
