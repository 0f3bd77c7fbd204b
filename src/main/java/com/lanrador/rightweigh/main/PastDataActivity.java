/*
 * Shows weighing totals recorded between a start and an end date-time that the user picks, and
 * exports the matching raw scale readings as a CSV file handed to a send intent. onCreate reads
 * the unit, email and demo preferences, wires up the views and builds two date-time dialogs. Each
 * dialog writes its choice into a read-only text field; once both fields hold a valid range, it
 * clears the adapter and calls getpastdata to refill the list from the totals query. Those two
 * text fields are the shared state: getpastdata and saveToCSV both parse them back with the same
 * formatter. The share menu item runs saveToCSV only while the list is visible.
 */
package com.lanrador.rightweigh.main;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanrador.rightweigh.R;
import com.lanrador.rightweigh.data.ScaleContract;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * The activity is also the click listener for the two date fields, so every tap on them arrives in
 * onClick.
 */
public class PastDataActivity extends AppCompatActivity implements View.OnClickListener {

    private SimpleDateFormat dateFormatter;
    /**
     * Formats and parses the text in both date fields and also formats reading times; the pattern
     * stops at minutes, so a range can never be finer than one minute.
     */
    private SimpleDateFormat dateTimeFormatter;
    /**
     * Read-only holder of the chosen start; its text, not a stored Date, is what every later query
     * parses.
     */
    private EditText fromDateEtxt;
    TextInputLayout startLayout;
    private EditText toDateEtxt;
    TextInputLayout endLayout;
    protected RecyclerView mRecyclerView;
    protected RecyclerView.LayoutManager mLayoutManager;
    protected DataAdapter dvAdapter;
    /**
     * True, the default, keeps stored weights unchanged; false scales every displayed and exported
     * weight by 0.45359237 with truncation.
     */
    boolean unitType;
    /**
     * Holds the enter_email string itself when the preference has never been set.
     */
    String emailAddress;
    /**
     * Shown in place of the list when a range has no totals or when a chosen range is rejected.
     */
    TextView noData;
    /**
     * Each pair of pickers lives inside one dialog built by setDateTimeField and is read only by
     * that dialog's Done button.
     */
    private DatePicker fromDatePicker;
    private DatePicker toDatePicker;
    private TimePicker fromTimePicker;
    private TimePicker toTimePicker;
    /**
     * Built once and reused, so each dialog's pickers keep their last position between openings,
     * even after Cancel.
     */
    AlertDialog fromDateDialog;
    AlertDialog toDateDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_past_data);
        Typeface font = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");

        // Toolbar setup
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView mTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        Toolbar demotoolbar = (Toolbar) findViewById(R.id.demo_toolbar);
        TextView demomTitle = (TextView) demotoolbar.findViewById(R.id.toolbar_title);
        demomTitle.setText(R.string.demo_mode);
        demomTitle.setTypeface(font);

        mTitle.setText(R.string.past_data_title);
        mTitle.setTypeface(font);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleview_data);
        // Keeps the display awake while this activity's list is on screen.
        mRecyclerView.setKeepScreenOn(true);
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // The adapter starts empty, so this clear finds no items and sends no removal
        // notification.
        dvAdapter = new DataAdapter();
        dvAdapter.clear();
        mRecyclerView.setAdapter(dvAdapter);

        SharedPreferences sharedPrefs =
                PreferenceManager.getDefaultSharedPreferences(this);
        // Preferences are read only here, so a changed unit or email setting applies when the
        // activity is created again.
        unitType = sharedPrefs.getBoolean(
                getString(R.string.pref_units_key), true);
        emailAddress = sharedPrefs.getString(
                getString(R.string.pref_email_key),
                getString(R.string.enter_email));
        boolean demoMode = sharedPrefs.getBoolean(getString(R.string.pref_demo_key), false);

        // The demo banner toolbar is shown only while the demo preference is on.
        if (demoMode == true) {
            demotoolbar.setVisibility(View.VISIBLE);
        } else {
            demotoolbar.setVisibility(View.GONE);
        }
        // From Date
        dateFormatter = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);
        dateTimeFormatter = new SimpleDateFormat("dd-MMM-yyyy h:mmaa zzz", Locale.ENGLISH);
        fromDateEtxt = (EditText) findViewById(R.id.etxt_fromdate);
        // TYPE_NULL keeps the soft keyboard from opening, so a tap only reaches onClick, which
        // shows the picker dialog.
        fromDateEtxt.setInputType(InputType.TYPE_NULL);
        startLayout = (TextInputLayout) findViewById(R.id.start_date_layout);
        // To Date
        toDateEtxt = (EditText) findViewById(R.id.etxt_todate);
        toDateEtxt.setInputType(InputType.TYPE_NULL);
        endLayout = (TextInputLayout) findViewById(R.id.end_date_layout);
        // No Data View
        noData = (TextView) findViewById(R.id.nodata_view);
        // Must run after both fields are found, because it attaches listeners to them and its
        // dialogs write into them.
        setDateTimeField();
    }

    /**
     * Builds two matching date-time dialogs from the same layout, inflating it once per dialog so
     * each has its own pickers; they differ only in which field they fill and which side of the
     * range they check.
     */
    private void setDateTimeField() {
        fromDateEtxt.setOnClickListener(this);
        toDateEtxt.setOnClickListener(this);

        //Date Time Picker Dialog setup
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.datetimepicker, null);
        dialogBuilder.setView(dialogView);
        fromDatePicker = (DatePicker) dialogView.findViewById(R.id.DatePicker);
        fromTimePicker = (TimePicker) dialogView.findViewById(R.id.TimePicker);

        TabHost host = (TabHost) dialogView.findViewById(R.id.tabHost);
        // setup() must run before addTab on a TabHost found with findViewById, or adding tabs
        // fails.
        host.setup();

        //Date tab
        TabHost.TabSpec spec = host.newTabSpec(getString(R.string.date));
        // The first tab shows the date picker and the second the time picker, both in this
        // dialog's inflated view.
        spec.setContent(R.id.tab1);
        spec.setIndicator(getString(R.string.date));
        host.addTab(spec);

        //Time tab
        spec = host.newTabSpec(getString(R.string.time));
        spec.setContent(R.id.tab2);
        spec.setIndicator(getString(R.string.time));
        host.addTab(spec);

        // Recolours the title text of each tab the widget created, here the date and time tabs.
        for (int i = 0; i < host.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) host.getTabWidget().getChildAt(i)
                    .findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.textColor));
        }

        dialogBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // clear() zeroes seconds and milliseconds before set, so the instant equals what
                // the minute-precision text will parse back to.
                Calendar newDate = Calendar.getInstance();
                newDate.clear();
                newDate.set(fromDatePicker.getYear(), fromDatePicker.getMonth(), fromDatePicker.getDayOfMonth(),
                        fromTimePicker.getCurrentHour(), fromTimePicker.getCurrentMinute());
                fromDateEtxt.setText(dateTimeFormatter.format(newDate.getTime()));

                // Until the end field holds a formatted date, parsing it throws ParseException and
                // the empty catch leaves the list as it is, so the first of the two choices never
                // loads data.
                Editable text = toDateEtxt.getText();
                Date toDate;
                try {
                    if (text != null) {
                        toDate = dateTimeFormatter.parse(toDateEtxt.getText().toString());
                        // The check is strict: an end equal to the start is rejected, which shows
                        // a message and hides the list.
                        if(toDate.after(newDate.getTime())) {
                            // Clearing first is required because getpastdata only appends cards.
                            dvAdapter.clear();
                            getpastdata();
                        } else {
                            Snackbar snackbar = Snackbar.make(mRecyclerView, getString(R.string.after_end_date), Snackbar.LENGTH_LONG);
                            snackbar.show();
                            mRecyclerView.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                            noData.setText(R.string.no_selected_data);
                        }
                    }
                    } catch (ParseException e) {
                        ;
                    }
                }
        });

        // Cancel leaves the field text and the list untouched.
        dialogBuilder.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        fromDateDialog = dialogBuilder.create();

        // The end dialog mirrors the start one but inflates its own view, so its pickers are
        // separate objects.
        final AlertDialog.Builder toDialogBuilder = new AlertDialog.Builder(this);
        LayoutInflater toInflater = this.getLayoutInflater();
        final View toDialogView = toInflater.inflate(R.layout.datetimepicker, null);
        toDialogBuilder.setView(toDialogView);
        toDatePicker = (DatePicker) toDialogView.findViewById(R.id.DatePicker);
        toTimePicker = (TimePicker) toDialogView.findViewById(R.id.TimePicker);

        TabHost toHost = (TabHost) toDialogView.findViewById(R.id.tabHost);
        toHost.setup();

        //Date tab
        TabHost.TabSpec toSpec = toHost.newTabSpec(getString(R.string.date));
        toSpec.setContent(R.id.tab1);
        toSpec.setIndicator(getString(R.string.date));
        toHost.addTab(toSpec);

        //Time tab
        toSpec = toHost.newTabSpec(getString(R.string.time));
        toSpec.setContent(R.id.tab2);
        toSpec.setIndicator(getString(R.string.time));
        toHost.addTab(toSpec);

        for (int i = 0; i < toHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) toHost.getTabWidget().getChildAt(i)
                    .findViewById(android.R.id.title);
            tv.setTextColor(getResources().getColor(R.color.textColor));
        }

        toDialogBuilder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Calendar newDate = Calendar.getInstance();
                newDate.clear();
                newDate.set(toDatePicker.getYear(), toDatePicker.getMonth(), toDatePicker.getDayOfMonth(),
                        toTimePicker.getCurrentHour(), toTimePicker.getCurrentMinute());
                // The end text is written before anything is parsed, so getpastdata reads the new
                // end value from the field.
                toDateEtxt.setText(dateTimeFormatter.format(newDate.getTime()));
                if (fromDateEtxt.getText() != null) {
                    Date fromDate;
                    try {
                        fromDate = dateTimeFormatter.parse(fromDateEtxt.getText().toString());
                        // The end must be strictly later than the start; a parse failure of the
                        // start field is only logged.
                        if(newDate.getTime().after(fromDate)) {
                            dvAdapter.clear();
                            getpastdata();
                        } else {
                            Snackbar snackbar = Snackbar.make(mRecyclerView, getString(R.string.after_start_date), Snackbar.LENGTH_LONG);
                            snackbar.show();
                            mRecyclerView.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                            noData.setText(R.string.no_selected_data);
                        }
                    } catch (ParseException e) {
                        Log.e("PastDataActivity", "Encountered parse exception in past data dialog");
                    }
                }
            }
        });

        toDialogBuilder.setNegativeButton(R.string.cancel_string, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });

        toDateDialog = toDialogBuilder.create();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pastdata, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the share item is handled here; every item, the up arrow included, is also passed
        // on to super.
        switch (item.getItemId()) {
            case R.id.menu_share:
                // A hidden list stands for no usable range, since an empty totals query and both
                // rejected-range paths set it to GONE.
                if (mRecyclerView.getVisibility()==View.GONE) {
                    Snackbar snackbar = Snackbar.make(mRecyclerView, getString(R.string.no_selected_data), Snackbar.LENGTH_LONG);
                    snackbar.show();
                } else {
                    this.saveToCSV();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        Log.i("Past Data", "Click?");
        // Views are told apart by identity, because both fields share this one listener.
        if (view == fromDateEtxt) {
            fromDateDialog.show(); } else if (view == toDateEtxt) {
            toDateDialog.show();
        }
    }

    /**
     * Saves SQLite data to CSV file and sends as attachment
     */
    public void saveToCSV() {
        // The export goes to the root of external storage; mkdirs runs only when that directory is
        // absent.
        File exportDir = new File(Environment.getExternalStorageDirectory(), "");
        String truckName = "";
        String timeFrame = "";

        if (!exportDir.exists()) {
            exportDir.mkdirs();
        }

        // The name is fixed, so each export replaces the previous file; FileWriter truncates it
        // even if createNewFile finds it already there.
        File file = new File(exportDir, "RightWeigh.csv");
        try {
            file.createNewFile();
            CSVWriter csvWrite = new CSVWriter(new FileWriter(file));
            Cursor dataCursor;

            try {
                // Query db for Data results
                Date toDate;
                Date fromDate;
                // If either field fails to parse, the catch below skips the header and all rows,
                // and the method still goes on to send the file.
                toDate = dateTimeFormatter.parse(toDateEtxt.getText().toString());
                fromDate = dateTimeFormatter.parse(fromDateEtxt.getText().toString());
                // The subject's time frame lists the end first, then the start, joined by three
                // dashes.
                timeFrame = toDateEtxt.getText().toString() + " --- " + fromDateEtxt.getText().toString();
                long toinMillis = toDate.getTime();
                long frominMillis = fromDate.getTime();

                // Define a DataEntry URI and make query
                Uri DataWithStartDateandEndDateUri = ScaleContract.DataEntry.buildDataWithStartDateandEndDate(frominMillis, toinMillis);
                dataCursor = getApplicationContext().getContentResolver().query(
                        DataWithStartDateandEndDateUri,
                        new String[]{
                                "_id",
                                "time",
                                "coord_lat",
                                "coord_long",
                                "axle_weight_0",
                                "axle_weight_1",
                                "axle_weight_2",
                                "axle_weight_3",
                                "axle_weight_4",
                                "axle_weight_5",
                                "scale_id",
                        },
                        "time BETWEEN ? AND ?;",
                        new String[]{String.valueOf(frominMillis), String.valueOf(toinMillis)},
                        null);

                // Holds one CSV line under construction: time, latitude, longitude, a total slot
                // at index 3, then a name and weight pair for each reading in the group.
                ArrayList<String> row = new ArrayList<String>();
                String rowTopBuffer[];
                String rowTopArray[];
                String rowBuffer[];
                String rowArray[];
                // allScaleWeight sums the converted weights of the current group; lastTime is the
                // time of that group's first reading.
                int allScaleWeight = 0;
                long lastTime = 0;

                row.add(getString(R.string.time));
                row.add(getString(R.string.latitude));
                row.add(getString(R.string.longitude));
                row.add(getString(R.string.total_weight));
                row.add(getString(R.string.scale_data));

                rowTopBuffer = new String[row.size()];
                rowTopArray = row.toArray(rowTopBuffer);
                csvWrite.writeNext(rowTopArray);

                row.clear();

                // Process data readings from Data cursor
                long curTime;

                // Visits each cursor row once; the count bounds the loop and moveToNext advances
                // it.
                for (int i = 0 ; dataCursor.getCount() > i ; i++) {
                    if (dataCursor.moveToNext()) {
                        // Initialize variables for a single row
                        int dataIdIndex = dataCursor.getColumnIndex("_id");
                        int scaleIdIndex = dataCursor.getColumnIndex("scale_id");
                        int dataTimeIndex = dataCursor.getColumnIndex("time");
                        int[] axleWeightsIDs = new int[6];

                        // Get weight sensor data columns
                        for (int j=0; j < 6; j++) {
                            axleWeightsIDs[j] = dataCursor.getColumnIndex("axle_weight_" + j);
                        }
                        int dataLatIndex = dataCursor.getColumnIndex("coord_lat");
                        int dataLonIndex = dataCursor.getColumnIndex("coord_long");

                        // Extract column data
                        dataCursor.getLong(dataIdIndex);
                        long scaleID = dataCursor.getLong(scaleIdIndex);
                        long dataTime = dataCursor.getLong(dataTimeIndex);
                        int totalWeight = 0;
                        for (int j=0; j < 6; j++) {
                            // Each axle value is added, then the sum is truncated, so fractions
                            // drop at every step: 10.7 plus 10.7 gives 10, then 20, not 21.
                            totalWeight = (int) (totalWeight + dataCursor.getDouble(axleWeightsIDs[j]));
                        }
                        double totalLat = dataCursor.getDouble(dataLatIndex);
                        double totalLon = dataCursor.getDouble(dataLonIndex);
                        curTime = dataTime;
                        String curTimeFormat = dateTimeFormatter.format(curTime);

                        // The first reading seeds lastTime, so it opens the first group instead of
                        // flushing an empty row.
                        if (lastTime == 0)
                            lastTime = curTime;

                        // Readings more than 500 ms apart start a new row; write out the finished one
                        if (Math.abs(lastTime - curTime) > 500) {
                            lastTime = curTime;
                            // Index 3 held the placeholder text; the group's summed weight
                            // replaces it just before the row is written.
                            row.set(3, String.valueOf(allScaleWeight));
                            rowBuffer = new String[row.size()];
                            rowArray = row.toArray(rowBuffer);
                            csvWrite.writeNext(rowArray);
                            allScaleWeight = 0;
                            row = new ArrayList<String>();
                        }

                        // Create parsable data row
                        if (row.size() < 1)
                        {
                            row.add(curTimeFormat);
                            row.add(String.valueOf(totalLat));
                            row.add(String.valueOf(totalLon));
                            row.add("Total place holder");
                        }
                        // One lookup per reading fetches the name and type of the scale whose _id
                        // matches scale_id.
                        Cursor scaleCursor = getApplicationContext().getContentResolver().query(
                                ScaleContract.ScaleEntry.CONTENT_URI,
                                new String[] {"set_name", "type"},
                                "_id = ?",
                                new String[] {String.valueOf(scaleID)},
                                null);

                        if (scaleCursor.moveToFirst()) {
                            int scaleNameIndex = scaleCursor.getColumnIndex("set_name");
                            int scaleTypeIndex = scaleCursor.getColumnIndex("type");
                            String scaleName = scaleCursor.getString(scaleNameIndex);
                            String scaleType = scaleCursor.getString(scaleTypeIndex);
                            row.add(scaleName);
                            // A truck-type scale supplies the subject's name; when several appear,
                            // the last one read wins.
                            if (scaleType.equals(getString(R.string.truck_string))) {
                                // Use the truck scale name in the email subject
                                truckName = scaleName;
                            }
                        } else {
                            Log.i("PASTDATA", "Failed to find Scale in DB with ID: " + scaleID);
                        }
                        scaleCursor.close(); // no more use for this cursor, close it from leaks

                        // Conversion runs after the axles are summed and before the group total,
                        // so the per-scale and total columns use the same unit.
                        if (!unitType)
                            totalWeight = (int) (totalWeight * 0.45359237);
                        row.add(String.valueOf(totalWeight));
                        allScaleWeight += totalWeight;

                    }
                }

                // Write out the last row
                if (row.size() > 0) {
                    row.set(3, String.valueOf(allScaleWeight));
                    rowBuffer = new String[row.size()];
                    rowArray = row.toArray(rowBuffer);
                    csvWrite.writeNext(rowArray);
                }

                dataCursor.close(); // no more use for this cursor, close it from leaks
            } catch (ParseException e) {
                Log.i("Past Data", "failed to parse date");
            }

            //Close the CSV writer object after writing
            csvWrite.close();
        } catch (Exception sqlEx) {
            Log.e("PastData", sqlEx.getMessage(), sqlEx);
        }

        // Init file uri and email dependencies
        Uri fileUri = Uri.fromFile(file);

        // The logo is written as a PNG beside the CSV so that both can be attached; a failure here
        // is rethrown unchecked, so no intent is started.
        Bitmap logoBitmap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.rwls_logo);
        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        OutputStream outStream;
        File logofile = new File(extStorageDirectory, "rwls_logo.PNG");
        try {
            outStream = new FileOutputStream(logofile);
            logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, outStream);
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Uri logoURI = Uri.fromFile(logofile);
        // Send result as email
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("application/image");
        // The subject joins the truck name, the weight and readings strings, and the time frame
        // with underscores.
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, truckName + "_" + getString(R.string.weight) + " " + getString(R.string.readings) + "_" + timeFrame);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(fileUri);
        uris.add(logoURI);
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        Log.i("PastData", "Email in settings: " + emailAddress);
        // The recipient is filled in from the preference unless that value is empty.
        if (!emailAddress.equals("")) {
            sendIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[] {emailAddress});
        }
        startActivity(sendIntent);
    }

    /**
     * Display strings for one card: the total weight, the formatted time, and latitude and
     * longitude joined by a comma.
     */
    public class Data
    {
        String TotalWeight;
        String DateandTime;
        String latandlong;
        Data(String TotalWeight, String DateandTime, String latandlong) {
            this.TotalWeight = TotalWeight;
            this.DateandTime = DateandTime;
            this.latandlong = latandlong;
        }
    }

    /**
     * Populates currently active data adapter with data sets populated by database queries
     */
    public void getpastdata() {
        // Parses both fields, queries the totals for that range, switches between the list and the
        // no-data text, and appends one card per total; it never clears, so callers clear first. A
        // parse failure is logged and leaves the list unchanged.
        try {

            Date toDate = dateTimeFormatter.parse(toDateEtxt.getText().toString());
            Date fromDate = dateTimeFormatter.parse(fromDateEtxt.getText().toString());

            long toinMillis = toDate.getTime();
            long frominMillis = fromDate.getTime();

            //get total's
            Uri totalWithStartDateandEndDateUri = ScaleContract.TotalEntry.buildTotalWithStartDateandEndDate(frominMillis, toinMillis);

            // SQL BETWEEN includes both ends, so totals stamped exactly at the start or end minute
            // are included.
            Cursor totalCursor = getApplicationContext().getContentResolver().query(
                    totalWithStartDateandEndDateUri,
                    new String[]{
                            "_id",
                            "time",
                            "total_weight",
                            "coord_lat",
                            "coord_long"},
                    "time BETWEEN ? AND ?;",
                    new String[]{String.valueOf(frominMillis), String.valueOf(toinMillis)},
                    null);

            // Set no data text view if no data present
            if (totalCursor.getCount() ==0){
                // No totals gives the no_data message, while a rejected range in the dialogs shows
                // no_selected_data instead.
                noData.setText(R.string.no_data);
                noData.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
            } else {
                noData.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
            }
            for (int i = 0 ; totalCursor.getCount() > i ; i++) {
                if(totalCursor.moveToNext()) {
                    long curTime;
                    int totalWeight;
                    double totalLat;
                    double totalLon;
                    int totalIdIndex = totalCursor.getColumnIndex("_id");
                    int totalTimeIndex = totalCursor.getColumnIndex("time");
                    int totalWeightIndex = totalCursor.getColumnIndex("total_weight");
                    int totalLatIndex = totalCursor.getColumnIndex("coord_lat");
                    int totalLonIndex = totalCursor.getColumnIndex("coord_long");
                    totalCursor.getLong(totalIdIndex);
                    curTime = totalCursor.getLong(totalTimeIndex);
                    // Totals are read as int, so the conversion below works on whole numbers.
                    totalWeight = totalCursor.getInt(totalWeightIndex);
                    totalLat = totalCursor.getDouble(totalLatIndex);
                    totalLon = totalCursor.getDouble(totalLonIndex);
                    String curTimeFormat = dateTimeFormatter.format(curTime);
                    Log.i("SPLITSCREEN", "Reading totals: " + totalLat);

                    if (!unitType) {
                        // Compound assignment on an int narrows the double result, so 1000 becomes
                        // 453, the same truncation as in the CSV export.
                        totalWeight *= 0.45359237;
                    }

                    // Cards are appended in cursor order, which is the provider's default since no
                    // sort order is passed.
                    dvAdapter.addData(new Data(String.valueOf(totalWeight), curTimeFormat, String.valueOf(totalLat) + ", " + String.valueOf(totalLon)));
                }
            }
            totalCursor.close();
        } catch (ParseException e) {
            Log.i("Past Data", "failed to parse date");
        }

    }

    /**
     * Keeps the list of Data cards; changes go through addData and clear, which notify the
     * RecyclerView.
     */
    public class DataAdapter extends RecyclerView.Adapter<DataAdapter.ViewHolder> {
        private static final String TAG = "DeviceListAdapter";

        protected ArrayList<Data> Dataset = new ArrayList<Data>();

        public void addData(Data newdata) {
            Dataset.add(newdata);
            // After the add, the last index is the new item, so only that position is announced.
            notifyItemInserted(getItemCount() - 1);
        }

        public boolean isEmpty() {
            if (Dataset.size() < 1)
                return true;
            else
                return false;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.data_card, viewGroup, false);
            return new DataAdapter.ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, final int i) {
            // Each bind copies the three strings of the Data at position i into the holder's
            // cached views.
            viewHolder.DateandTime.setText(Dataset.get(i).DateandTime);
            viewHolder.TotalWeight.setText(Dataset.get(i).TotalWeight);
            viewHolder.latandlong.setText(Dataset.get(i).latandlong);
        }

        @Override
        public int getItemCount() {
            return Dataset.size();
        }

        public void clear() {
            // The count is read before the list is emptied, so the removal notice covers every old
            // item; an empty list sends none.
            if (getItemCount() > 0) {
                notifyItemRangeRemoved(0, getItemCount());
            }
            Dataset.clear();
        }

        /**
         * Caches the three TextViews of one inflated data_card, so binding does not look them up
         * again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder  {
            TextView TotalWeight;
            TextView DateandTime;
            TextView latandlong;

            public ViewHolder(View v) {
                super(v);
                TotalWeight =  (TextView)v.findViewById(R.id.TotalWeight);
                DateandTime =  (TextView)v.findViewById(R.id.DateandTime);
                latandlong =  (TextView)v.findViewById(R.id.latandlong);
            }
        }
    }
}
