/*
 * Robolectric tests for PastDataActivity, where the user picks a from time and a to time in
 * dialogs, the stored totals in that range are listed, and sharing sends the range's readings as
 * CSV files. Each test inserts totals and readings through the content provider and saved scales
 * through ScaleJobsTest.saveScale, then builds the activity and picks both ends with pick. The
 * tests check the list, the no-data text and the share intent. Setting the units preference to
 * false switches the list and the CSV to kilograms.
 */
package com.lanrador.rightweigh.main;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.lanrador.rightweigh.R;
import com.lanrador.rightweigh.data.ScaleContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import standin.StandInHost;

import static com.lanrador.rightweigh.main.ScaleJobsTest.saveScale;
import static com.lanrador.rightweigh.main.ScaleJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PastDataActivityTest {

    private Application app;
    private PastDataActivity screen;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Creates the external storage directory in the test file system before any screen tries
        // to write there.
        Environment.getExternalStorageDirectory().mkdirs();
    }

    /**
     * Builds a local time on the given day with seconds cleared and milliseconds added, so two
     * readings can be placed only a few hundred milliseconds apart.
     */
    private static long at(int day, int hour, int minute, int millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, Calendar.MARCH, day, hour, minute, 0);
        return calendar.getTimeInMillis() + millis;
    }

    /**
     * Every total belongs to scale 1 and uses the same coordinates, which the list shows as 45.5,
     * -73.5.
     */
    private void total(long time, int weight) {
        ContentValues values = new ContentValues();
        values.put("scale_1", 1);
        values.put("time", time);
        values.put("total_weight", weight);
        values.put("coord_lat", 45.5);
        values.put("coord_long", -73.5);
        app.getContentResolver().insert(ScaleContract.TotalEntry.CONTENT_URI, values);
    }

    private void reading(long scale, long time, int axle0, int axle1) {
        ContentValues values = new ContentValues();
        values.put("scale_id", scale);
        values.put("time", time);
        values.put("axle_weight_0", axle0);
        values.put("axle_weight_1", axle1);
        values.put("coord_lat", 45.5);
        values.put("coord_long", -73.5);
        app.getContentResolver().insert(ScaleContract.DataEntry.CONTENT_URI, values);
    }

    /** Opens the field's picker, chooses the day and time and taps Done. */
    private void pick(int field, int day, int hour) {
        screen.findViewById(field).performClick();
        // The picker dialog opened by the click is the most recent dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((DatePicker) dialog.findViewById(R.id.DatePicker)).updateDate(2026, Calendar.MARCH, day);
        ((TimePicker) dialog.findViewById(R.id.TimePicker)).setCurrentHour(hour);
        ((TimePicker) dialog.findViewById(R.id.TimePicker)).setCurrentMinute(0);
        // Done commits the picked time, and the host then runs for 100 before the caller checks
        // the screen.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInHost.run(100);
    }

    private RecyclerView list() {
        return screen.findViewById(R.id.recycleview_data);
    }

    @Test
    public void pickingARangeListsItsTotalsAndShareSendsTheirReadingsAsCsv() throws Exception {
        saveScale(app, "00:11:22:33:44:01", "Truck", "Big Truck");
        saveScale(app, "00:11:22:33:44:02", "Trailer", "Trailer One");
        total(at(1, 10, 0, 0), 1500);
        total(at(1, 12, 0, 0), 2000);
        // Falls on day 2, outside the picked range, so the 9999 weights must never appear.
        total(at(2, 9, 0, 0), 9999);
        reading(1, at(1, 10, 0, 0), 600, 400);
        // The trailer reading comes 300 ms after the truck's, yet the CSV places both in the 10:00
        // row.
        reading(2, at(1, 10, 0, 300), 500, 0);
        reading(1, at(1, 12, 0, 0), 2000, 0);
        reading(1, at(2, 9, 0, 0), 9999, 0);

        screen = Robolectric.buildActivity(PastDataActivity.class).setup().get();
        pick(R.id.etxt_fromdate, 1, 8);
        pick(R.id.etxt_todate, 1, 18);
        assertEquals(View.VISIBLE, list().getVisibility());
        // Only the two day-1 totals between 8 and 18 o'clock are listed.
        assertEquals(2, list().getAdapter().getItemCount());
        assertEquals("1500", text(list().getChildAt(0).findViewById(R.id.TotalWeight)));
        assertEquals("45.5, -73.5", text(list().getChildAt(0).findViewById(R.id.latandlong)));

        shadowOf(screen).clickMenuItem(R.id.menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        ArrayList<Uri> files = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Two file URIs are attached, and the first holds the readings with one row per total.
        assertEquals(2, files.size());
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Big Truck_Weight Readings_"));
        List<String> csv = Files.readAllLines(new File(files.get(0).getPath()).toPath());
        assertEquals(3, csv.size());
        assertEquals("\"Time\",\"Latitude\",\"Longitude\",\"Total Weight\",\"Scale Data\"", csv.get(0));
        // Each scale's value is the sum of its axles: 600 + 400 = 1000 for the truck, next to the
        // trailer's 500.
        assertTrue(csv.get(1), csv.get(1).endsWith("\"45.5\",\"-73.5\",\"1500\",\"Big Truck\",\"1000\",\"Trailer One\",\"500\""));
        assertTrue(csv.get(2), csv.get(2).endsWith("\"2000\",\"Big Truck\",\"2000\""));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_units_key), false).commit();
        screen = Robolectric.buildActivity(PastDataActivity.class).setup().get();
        pick(R.id.etxt_fromdate, 1, 8);
        pick(R.id.etxt_todate, 1, 18);
        // 1500 lb is 680.4 kg and the list shows 680. In the CSV the scales come out as 453 and
        // 226 for 1000 lb and 500 lb, and the total of 679 equals their sum.
        assertEquals("680", text(list().getChildAt(0).findViewById(R.id.TotalWeight)));
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        files = shadowOf(screen).getNextStartedActivity().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        csv = Files.readAllLines(new File(files.get(0).getPath()).toPath());
        assertTrue(csv.get(1), csv.get(1).endsWith("\"679\",\"Big Truck\",\"453\",\"Trailer One\",\"226\""));
    }

    @Test
    public void anEndNotAfterTheStartIsRefusedAndShareThenSaysThereIsNoData() {
        total(at(1, 10, 0, 0), 1500);
        screen = Robolectric.buildActivity(PastDataActivity.class).setup().get();
        // Before a range is picked, share starts nothing.
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        assertNull(shadowOf(screen).getNextStartedActivity());

        pick(R.id.etxt_fromdate, 1, 8);
        // An end equal to the start is refused: the list hides and the text says No data selected.
        pick(R.id.etxt_todate, 1, 8);
        assertEquals(View.GONE, list().getVisibility());
        assertEquals("No data selected", text(screen.findViewById(R.id.nodata_view)));

        pick(R.id.etxt_todate, 1, 9);
        // 8 to 9 o'clock is a valid range, but the only total is at 10.
        assertEquals("No data in this range", text(screen.findViewById(R.id.nodata_view)));
        // Moving the start to 11 o'clock, after the 9 o'clock end, hides the list again.
        pick(R.id.etxt_fromdate, 1, 11);
        assertEquals(View.GONE, list().getVisibility());
        shadowOf(screen).clickMenuItem(R.id.menu_share);
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
