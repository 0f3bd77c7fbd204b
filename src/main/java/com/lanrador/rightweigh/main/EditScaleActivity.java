/*
 * Shows one scale's settings so they can be edited, and returns the edits to the calling activity.
 * The launching intent's extras supply the name, axle names, limits, type and device address. Live
 * readings come from BluetoothLeService through local broadcasts, and only broadcasts for this
 * activity's device address are used. Binding the service requests reads of three characteristics
 * and turns on notifications for two diagnostic ones; onDestroy turns those notifications off
 * before unbinding. Leaving by up or back sets result code 10 with the name and limits, and a
 * confirmed delete sets result code 11.
 */
package com.lanrador.rightweigh.main;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrador.rightweigh.R;
import com.lanrador.rightweigh.wireless.BluetoothLeService;
import com.lanrador.rightweigh.wireless.GattAttributes;

import java.util.ArrayList;
import java.util.UUID;

public class EditScaleActivity extends AppCompatActivity {
    protected static final String TAG = "EditScaleActivity";
    protected EditText customNameText;
    protected EditText warningText;
    protected EditText overloadText;
    protected TextView Sensor1name;
    protected TextView Sensor2name;
    protected TextView Sensor1Weight;
    protected TextView Sensor2Weight;
    protected TextView scaleFirmware;
    protected TextView bluetoothFirmware;

    protected TextInputLayout text_layout_limit;
    protected CheckBox alertCheck;

    RelativeLayout mainLayout;

    /**
     * Filled in onCreateOptionsMenu; the broadcast receiver and the menu handlers toggle their
     * visibility to switch the name field between locked and editing states.
     */
    protected MenuItem editItem, cancelItem, submitItem;
    /**
     * Both lists hold six views each, indexed 0 to 5 to match the axle_name_edit/axle_weight_edit
     * id suffixes and the last digit of the ACTION_AXLE_WEIGHT_n broadcasts.
     */
    ArrayList<TextView> axleNames = new ArrayList<>();
    ArrayList<TextView> axleWeights = new ArrayList<>();
    /**
     * Runs once bindService in onCreate connects; by then onCreate has set deviceAddress, demoMode
     * and the views this callback writes to.
     */
    final private ServiceConnection mBluetoothLeConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
            }
            else{
                // Outside demo mode, each requested value comes back later as a broadcast handled
                // by mBroadcastReceiver, not as a return value here.
                if(!demoMode) {
                    ArrayList<UUID> scaleReadChars = new ArrayList<>();
                    scaleReadChars.add(UUID.fromString(GattAttributes.CAL_PIN));
                    scaleReadChars.add(UUID.fromString(GattAttributes.BLE_FIRMWARE));
                    scaleReadChars.add(UUID.fromString(GattAttributes.SCALE_FIRMWARE));
                    // A characteristic the service cannot find for this address is skipped
                    // silently, so its text view keeps its layout default.
                    for (UUID uuid : scaleReadChars) {
                        BluetoothGattCharacteristic characteristic = mBluetoothLeService.getCharacteristic(deviceAddress, uuid);
                        if (characteristic != null) {
                            readCharAsync(deviceAddress, characteristic);
                        }
                    }

                    ArrayList<UUID> diagnosticChars = new ArrayList<>();
                    diagnosticChars.add(UUID.fromString(GattAttributes.DIAGNOSTIC_AIR_SENSOR_1));
                    diagnosticChars.add(UUID.fromString(GattAttributes.DIAGNOSTIC_AIR_SENSOR_2));
                    // Notifications make the device push air sensor values repeatedly; onDestroy
                    // turns them off for the same two UUIDs.
                    for (UUID uuid : diagnosticChars) {
                        BluetoothGattCharacteristic characteristic = mBluetoothLeService.getCharacteristic(deviceAddress, uuid);
                        if (characteristic != null) {
                            setCharNotifyAsync(deviceAddress, characteristic, true);
                        }
                        else {
                            Log.i(TAG, "failed to find characteristic");
                        }
                    }
                }
                else{
                    // Demo mode fills the diagnostic, firmware and first axle views with fixed
                    // literal text and talks to no device.
                    Sensor1Weight.setText("100.0 psi");
                    Sensor2Weight.setText("100.0 psi");
                    scaleFirmware.setText("1.0.0");
                    bluetoothFirmware.setText("1.0");
                    axleWeights.get(0).setText("700");
                }
            }
            Log.i(TAG, "Connecting to ble service");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Cleared so onDestroy skips the notification shutdown when the service is gone.
            mBluetoothLeService = null;
            Log.i(TAG, "Disconnected from BLE service");
        }
    };
    protected BluetoothLeService mBluetoothLeService;
    /**
     * Registered in onCreate and unregistered first thing in onDestroy.
     */
    BroadcastReceiver mBroadcastReceiver;
    /**
     * Read from the "deviceAddress" extra; used both to address GATT calls and to filter incoming
     * broadcasts.
     */
    String deviceAddress;
    boolean demoMode;
    /**
     * Starts false, so the edit action shows the snackbar until a CAL_PIN broadcast with a value
     * other than 1 sets it true.
     */
    boolean writeable;

    /**
     * Each call starts its own thread, so several reads issued back to back run with no ordering
     * between them that this code enforces.
     */
    protected void readCharAsync(final String deviceAddress, final BluetoothGattCharacteristic characteristic) {
        // Code to be executed in a background thread.
        new Thread(new Runnable() {
            public void run() {
                mBluetoothLeService.readCharacteristic(deviceAddress, characteristic);
            }
        }).start();
    }

    /**
     * Same per-call thread pattern as readCharAsync; toggle true subscribes and false
     * unsubscribes.
     */
    protected void setCharNotifyAsync(final String deviceAddress, final BluetoothGattCharacteristic characteristic, final boolean toggle) {
        // Code to be executed in a background thread.
        new Thread(new Runnable() {
            public void run() {
                mBluetoothLeService.setCharacteristicNotification(deviceAddress, characteristic, toggle);
            }
        }).start();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_scale_activity);
        TextView mTitle;
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        Toolbar demoToolbar = (Toolbar) findViewById(R.id.demo_toolbar);
        if (demoToolbar!= null) {
            TextView demoText = (TextView) demoToolbar.findViewById(R.id.toolbar_title);
            demoText.setText(R.string.demo_mode);
            demoText.setTypeface(typeface);
        }
        mainLayout = (RelativeLayout) findViewById(R.id.edit_layout);

        customNameText = (EditText) findViewById(R.id.custom_name_text);
        // Fills the name field from the "SetName" extra; the back and up handlers compare against
        // this same extra to detect a change.
        customNameText.setText(getIntent().getExtras().getString("SetName"));

        text_layout_limit = (TextInputLayout) findViewById(R.id.custom_name_layout);
        if(text_layout_limit != null) {
            text_layout_limit.setCounterEnabled(true);
            // Caps the on-screen counter at 20 characters for the custom name.
            text_layout_limit.setCounterMaxLength(20);
        }

        customNameText.setTypeface(typeface);

        customNameText = (EditText) findViewById(R.id.custom_name_text);
        Sensor1name = (TextView) findViewById(R.id.sensor_name1);
        Sensor2name = (TextView) findViewById(R.id.sensor_name2);
        Sensor1Weight = (TextView) findViewById(R.id.sensor_weight1);
        Sensor2Weight = (TextView) findViewById(R.id.sensor_weight2);

        warningText = (EditText) findViewById(R.id.warning_weight_text);
        overloadText = (EditText) findViewById(R.id.overload_weight_text);

        scaleFirmware = (TextView) findViewById(R.id.scale_firmware_number);
        bluetoothFirmware = (TextView) findViewById(R.id.bluetooth_firmware_number);
        TextView macText = (TextView) findViewById(R.id.mac_number);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        warningText.setTypeface(typeface);
        overloadText.setTypeface(typeface);
        scaleFirmware.setTypeface(typeface);
        bluetoothFirmware.setTypeface(typeface);

        deviceAddress = getIntent().getExtras().getString("deviceAddress");
        if (macText != null) {
            macText.setTypeface(typeface);
            // Shows the last five characters of the address after the prefix, which for a
            // colon-separated address is its final two octets and the colon between them.
            macText.setText("RWLS:" + deviceAddress.substring(deviceAddress.length() - 5));
        }
        // Looks up each axle view by building its resource id name at run time, for example i = 2
        // gives "axle_name_edit2" and "axle_weight_edit2".
        for(int i = 0; i < 6; ++i) {
            String resName = "axle_name_edit" + i;
            int id = getResources().getIdentifier(resName, "id", getApplicationContext().getPackageName());
            TextView axleNameView = (TextView) findViewById(id);
            axleNames.add(axleNameView);
            axleNames.get(i).setText(getIntent().getExtras().getString("AxleName" + i));
            axleNames.get(i).setTypeface(typeface);

            resName = "axle_weight_edit" + i;
            id = getResources().getIdentifier(resName, "id", getApplicationContext().getPackageName());
            TextView axleWeightView = (TextView) findViewById(id);
            axleWeights.add(axleWeightView);
            axleWeights.get(i).setTypeface(typeface);

            // An axle whose name extra equals the not_config string has both its name and weight
            // hidden, so only configured axles appear.
            if(getIntent().getExtras().getString("AxleName" + i).equals(getString(R.string.not_config))) {
                axleNames.get(i).setVisibility(View.GONE);
                axleWeights.get(i).setVisibility(View.GONE);
            }
            else {
                axleNames.get(i).setVisibility(View.VISIBLE);
                axleWeights.get(i).setVisibility(View.VISIBLE);
            }
        }
        if (toolbar != null) {
            mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        } else {
            mTitle = null;
        }
        if (mTitle != null) {
            mTitle.setText(R.string.edit_scale);
            mTitle.setTypeface(typeface);
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(this);
        demoMode = SP.getBoolean(getString(R.string.pref_demo_key), false);
        // Defaults to pounds; the receiver converts incoming weights to kilograms only when this
        // is false.
        boolean isLBS = SP.getBoolean(getString(R.string.pref_units_key), true);

        if(demoToolbar != null) {
            if(demoMode){
                demoToolbar.setVisibility(View.VISIBLE);
            }
            else{
                demoToolbar.setVisibility(View.GONE);
            }
        }

        alertCheck = (CheckBox) findViewById(R.id.alertCheckmark);
        if(alertCheck != null)
            alertCheck.setTypeface(typeface);
        // A nonzero warningWeight extra means alerts are already set for this scale, so the box is
        // checked and both limit fields are enabled with the saved values.
        if(getIntent().getExtras().getInt("warningWeight") != 0){
            alertCheck.setChecked(true);
            warningText.setText(String.valueOf(getIntent().getExtras().getInt("warningWeight")));
            warningText.setTypeface(typeface);
            overloadText.setText(String.valueOf(getIntent().getExtras().getInt("overloadWeight")));
            overloadText.setTypeface(typeface);
            warningText.setEnabled(true);
            overloadText.setEnabled(true);
            warningText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColor));
            overloadText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColor));
        }
        else if(getIntent().getExtras().getString("type").equals(getString(R.string.trailer_string))){
            warningText.setText(SP.getString(getString(R.string.pref_warning_key), "0"));
            overloadText.setText(SP.getString(getString(R.string.pref_overload_key), "0"));
        }
        else{
            warningText.setText("0");
            overloadText.setText("0");
        }

        // Checking enables the limit fields; unchecking disables them and resets them to the
        // preference defaults, which is why returned limits are 0 whenever the box is unchecked.
        alertCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                if(isChecked){
                    warningText.setEnabled(true);
                    overloadText.setEnabled(true);
                    warningText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColor));
                    overloadText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColor));
                }
                else{
                    warningText.setEnabled(false);
                    overloadText.setEnabled(false);
                    warningText.setText(SP.getString(getString(R.string.pref_warning_key), "0"));
                    overloadText.setText(SP.getString(getString(R.string.pref_overload_key), "0"));
                    warningText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColorLight));
                    overloadText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColorLight));
                }
            }

        });
        // Every action listed here must also be matched in onReceive below, or a broadcast passing
        // this filter is ignored.
        final IntentFilter mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("right.weigh.ACTION_GATT_CONNECTED");
        mIntentFilter.addAction("right.weigh.ACTION_GATT_DISCONNECTED");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_0");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_1");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_2");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_3");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_4");
        mIntentFilter.addAction("right.weigh.ACTION_AXLE_WEIGHT_5");
        mIntentFilter.addAction("right.weigh.ACTION_DIAGNOSTIC_AIR_SENSOR_1");
        mIntentFilter.addAction("right.weigh.ACTION_DIAGNOSTIC_AIR_SENSOR_2");
        mIntentFilter.addAction("right.weigh.ACTION_SCALE_FIRMWARE");
        mIntentFilter.addAction("right.weigh.ACTION_BLE_FIRMWARE");
        mIntentFilter.addAction("right.weigh.ACTION_CAL_PIN");
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                String broadcastAddr = intent.getStringExtra("right.weigh.ADDRESS_DATA");
                final String action = intent.getAction();
                // Broadcasts go to every registered receiver, so readings from other scales are
                // dropped here by comparing the ADDRESS_DATA extra with this activity's address.
                if(broadcastAddr.equals(deviceAddress)) {
                    if (action.equals("right.weigh.ACTION_AXLE_WEIGHT_0") || action.equals("right.weigh.ACTION_AXLE_WEIGHT_1") || action.equals("right.weigh.ACTION_AXLE_WEIGHT_2")
                            || action.equals("right.weigh.ACTION_AXLE_WEIGHT_3") || action.equals("right.weigh.ACTION_AXLE_WEIGHT_4") || action.equals("right.weigh.ACTION_AXLE_WEIGHT_5")) {
                        int weightData;
                        if (isLBS) {
                            weightData = intent.getIntExtra("right.weigh.EXTRA_DATA", 0);
                        } else {
                            // Converts pounds to kilograms and rounds to the nearest 25, for
                            // example 1000 lb gives 453.59, divided by 25 is 18.14, rounded to 18,
                            // times 25 gives 450.
                            weightData = (int) Math.round(0.45359237 * intent.getIntExtra("right.weigh.EXTRA_DATA", 0) / 25) * 25;
                        }
                        // The action's last character picks the axle index, so
                        // ACTION_AXLE_WEIGHT_3 updates axleWeights.get(3).
                        axleWeights.get(Integer.parseInt(action.substring(action.length() - 1))).setText(Integer.toString(weightData));
                    } else if (action.equals("right.weigh.ACTION_DIAGNOSTIC_AIR_SENSOR_1")) {
                        // The integer extra is in hundredths, so a value of 10000 is shown as
                        // "100.0 psi".
                        double bars = ((double) intent.getIntExtra("right.weigh.EXTRA_DATA", 0) / 100);
                        Sensor1Weight.setText(Double.toString(bars) + " psi");
                    } else if (action.equals("right.weigh.ACTION_DIAGNOSTIC_AIR_SENSOR_2")) {
                        double bars = ((double) intent.getIntExtra("right.weigh.EXTRA_DATA", 0) / 100);
                        Sensor2Weight.setText(Double.toString(bars) + " psi");
                    } else if (action.equals("right.weigh.ACTION_SCALE_FIRMWARE")) {
                        scaleFirmware.setText(intent.getStringExtra("right.weigh.EXTRA_DATA"));
                        // When the reported scale firmware string equals this literal, editing is
                        // turned off and the edit action hidden, regardless of the calibration
                        // flag.
                        if(intent.getStringExtra("right.weigh.EXTRA_DATA").equals("4.943")){
                            writeable = false;
                            editItem.setVisible(false);
                        }
                    } else if (action.equals("right.weigh.ACTION_BLE_FIRMWARE")) {
                        bluetoothFirmware.setText(intent.getStringExtra("right.weigh.EXTRA_DATA"));
                    }
                    else if(action.equals("right.weigh.ACTION_CAL_PIN")){
                        // A calibration value of 1 locks the name, and any other value shows the
                        // edit action and allows editing.
                        if(intent.getIntExtra("right.weigh.EXTRA_DATA", 0) == 1){
                            writeable = false;
                            editItem.setVisible(false);
                        }
                        else{
                            editItem.setVisible(true);
                            writeable = true;
                        }
                    }
                }
            }
        };
        // Registration happens before binding, so replies to the reads started in
        // onServiceConnected already have a receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mBroadcastReceiver, mIntentFilter);
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mBluetoothLeConnection, BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_edit_scale, menu);
        cancelItem = menu.findItem(R.id.menu_cancel);
        submitItem = menu.findItem(R.id.menu_submit);
        editItem = menu.findItem(R.id.action_edit);
        // Hidden at start; the CAL_PIN broadcast decides whether it appears.
        editItem.setVisible(false);
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before the notification shutdown, so no further readings reach views of the
        // closing activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mBroadcastReceiver);

        ArrayList<UUID> diagnosticChars = new ArrayList<>();
        diagnosticChars.add(UUID.fromString(GattAttributes.DIAGNOSTIC_AIR_SENSOR_1));
        diagnosticChars.add(UUID.fromString(GattAttributes.DIAGNOSTIC_AIR_SENSOR_2));
        // Only unsubscribes when real hardware was used and the service is still bound; demo mode
        // subscribed to nothing.
        if(!demoMode && mBluetoothLeService != null) {
            for (UUID uuid : diagnosticChars) {
                BluetoothGattCharacteristic characteristic = mBluetoothLeService.getCharacteristic(deviceAddress, uuid);
                if (characteristic != null) {
                    setCharNotifyAsync(deviceAddress, characteristic, false);
                } else {
                    Log.i(TAG, "failed to find characteristic");
                }
            }
        }
        // Unbinding runs in every case, including demo mode, because onCreate always binds.
        unbindService(mBluetoothLeConnection);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
            {
                Intent returnIntent = new Intent();
                // "None" tells the caller the name is unchanged; otherwise the trimmed text is
                // sent.
                if(customNameText.getText().toString().equals(getIntent().getExtras().getString("SetName"))){
                    returnIntent.putExtra("NewName", "None");
                }
                else {
                    Log.i(TAG, "Name being set: " + customNameText.getText().toString());
                    returnIntent.putExtra("NewName", customNameText.getText().toString().trim());
                }
                returnIntent.putExtra("deviceAddress", getIntent().getExtras().getString("deviceAddress"));

                // Limits are parsed only when alerts are on, and an empty field becomes 0; for
                // example a warning field of "" and an overload field of "5000" return 0 and 5000.
                if(alertCheck.isChecked()){
                    int warnInt = 0;
                    if (!warningText.getText().toString().equals("")){
                        warnInt = Integer.parseInt(warningText.getText().toString());
                    }
                    int overloadInt = 0;
                    if(!overloadText.getText().toString().equals("")){
                        overloadInt = Integer.parseInt(overloadText.getText().toString());
                    }

                    returnIntent.putExtra("warningWeight", warnInt);
                    returnIntent.putExtra("overloadWeight", overloadInt);
                }
                else{
                    returnIntent.putExtra("warningWeight", 0);
                    returnIntent.putExtra("overloadWeight", 0);
                }
                // Result code 10 marks an edit result; the delete path uses 11, so the caller
                // tells them apart by code.
                setResult(10, returnIntent);
                finish();
                // Returns without calling super, so the up action is fully handled here.
                return true;
            }
            case R.id.action_edit:
            {
                // When writing is not allowed, the snackbar's action still lets the user unlock
                // the name field, giving the same state as the writeable branch.
                if(writeable){
                    editItem.setVisible(false);
                    cancelItem.setVisible(true);
                    submitItem.setVisible(true);
                    customNameText.setEnabled(true);
                    customNameText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColor));
                }
                else{
                    Snackbar snackbar = Snackbar.make(mainLayout, R.string.not_editable, Snackbar.LENGTH_LONG).setAction(R.string.write_anyways, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            editItem.setVisible(false);
                            cancelItem.setVisible(true);
                            submitItem.setVisible(true);
                            customNameText.setEnabled(true);
                            customNameText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColor));
                        }
                    });
                    snackbar.show();
                }
                break;
            }
            case R.id.menu_cancel:
            {
                // Restores the name from the "SetName" extra and locks the field again.
                customNameText.setText(getIntent().getExtras().getString("SetName"));
                cancelItem.setVisible(false);
                submitItem.setVisible(false);
                editItem.setVisible(true);
                customNameText.setEnabled(false);
                customNameText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColorLight));
                break;
            }
            case R.id.menu_submit:
            {
                // Only locks the field; the edited text stays in customNameText and is sent back
                // when the user leaves by up or back.
                cancelItem.setVisible(false);
                submitItem.setVisible(false);
                editItem.setVisible(true);
                customNameText.setEnabled(false);
                customNameText.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.textColorLight));
                break;
            }
            case R.id.menu_delete:
            {
                AlertDialog.Builder b = new AlertDialog.Builder(this);
                b.setIcon(android.R.drawable.ic_dialog_alert);
                b.setMessage(R.string.delete_question);
                // Only the yes button finishes with result code 11 and the device address; the no
                // button does nothing, so the dialog just closes.
                b.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("deviceAddress", getIntent().getExtras().getString("deviceAddress"));
                        setResult(11, returnIntent);
                        finish();
                    }
                });

                b.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                b.show();
                break;
            }
            default:
                break;
        }
        // Every case except up falls through to here after its break.
        result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        if(customNameText.getText().toString().equals(getIntent().getExtras().getString("SetName"))){
            returnIntent.putExtra("NewName", "None");
        }
        else {
            returnIntent.putExtra("NewName", customNameText.getText().toString());
        }
        returnIntent.putExtra("deviceAddress", getIntent().getExtras().getString("deviceAddress"));
        if(alertCheck.isChecked()) {
            int warnInt = 0;
            if (!warningText.getText().toString().equals("")){
                warnInt = Integer.parseInt(warningText.getText().toString());
            }
            int overloadInt = 0;
            if(!overloadText.getText().toString().equals("")){
                overloadInt = Integer.parseInt(overloadText.getText().toString());
            }
            returnIntent.putExtra("warningWeight", warnInt);
            returnIntent.putExtra("overloadWeight", overloadInt);
        }
        else{
            returnIntent.putExtra("warningWeight", 0);
            returnIntent.putExtra("overloadWeight", 0);
        }
        // Result is set before finish so the caller receives code 10 with these extras.
        setResult(10, returnIntent);
        finish();
        super.onBackPressed();
    }
}
