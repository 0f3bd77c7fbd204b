/*
 * Robolectric tests that drive the app's content provider through a ContentResolver using
 * ScaleContract URIs. They cover insert, query, update and delete on the scale, data and total
 * tables, the date-range and multi-scale total URIs, MIME types, refusal of unknown URIs, and the
 * ScaleDbHelper upgrade path. The helpers scale and total insert rows with fixed values, and count
 * runs a query and returns how many rows it found. Each upgrade test first builds an older
 * database by hand at the helper's file path and sets its version, so that opening it through
 * ScaleDbHelper runs the upgrade before anything is queried.
 */
package com.lanrador.rightweigh.data;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class ScaleDataTest {

    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /**
     * Inserts a truck row for the address, with a fixed name and reconnect set to Yes, and returns
     * the id parsed from the item URI the provider returns.
     */
    private long scale(String address) {
        ContentValues values = new ContentValues();
        values.put("device_address", address);
        values.put("type", "Truck");
        values.put("set_name", "Big Truck");
        values.put("reconnect", "Yes");
        return ContentUris.parseId(resolver.insert(ScaleContract.ScaleEntry.CONTENT_URI, values));
    }

    /**
     * Inserts a total row that links the scale id through scale_1 and uses fixed coordinates.
     */
    private void total(long scale, long time, int weight) {
        ContentValues values = new ContentValues();
        values.put("scale_1", scale);
        values.put("time", time);
        values.put("total_weight", weight);
        values.put("coord_lat", 1.0);
        values.put("coord_long", 2.0);
        resolver.insert(ScaleContract.TotalEntry.CONTENT_URI, values);
    }

    private int count(Uri uri, String selection, String... args) {
        // Empty varargs become null selection args, so a selection with no placeholders, or no
        // selection at all, is passed without args.
        Cursor cursor = resolver.query(uri, null, selection, args.length == 0 ? null : args, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void providerKeepsScalesReadingsAndTotals() {
        long id = scale("00:11:22:33:44:01");
        Cursor row = resolver.query(ScaleContract.ScaleEntry.CONTENT_URI, null, "_id = ?", new String[]{String.valueOf(id)}, null);
        assertTrue(row.moveToFirst());
        // Axle name columns left out of the insert read back as Not Configured.
        assertEquals("Not Configured", row.getString(row.getColumnIndex("axle_name_3")));
        row.close();

        ContentValues reading = new ContentValues();
        reading.put("scale_id", id);
        reading.put("time", 5000L);
        reading.put("axle_weight_0", 700);
        reading.put("coord_lat", 1.0);
        reading.put("coord_long", 2.0);
        Uri readingUri = resolver.insert(ScaleContract.DataEntry.CONTENT_URI, reading);
        // The first reading gets id 1, and insert returns the same URI that buildDataUri(1)
        // produces.
        assertEquals(ScaleContract.DataEntry.buildDataUri(1), readingUri);
        total(id, 5000L, 700);

        ContentValues renamed = new ContentValues();
        renamed.put("set_name", "Work Truck");
        assertEquals(1, resolver.update(ScaleContract.ScaleEntry.CONTENT_URI, renamed, "_id = ?", new String[]{String.valueOf(id)}));
        assertEquals(1, count(ScaleContract.ScaleEntry.CONTENT_URI, "set_name = ?", "Work Truck"));
        ContentValues heavier = new ContentValues();
        heavier.put("total_weight", 800);
        // With a null selection the update reaches every total row, and since only one exists the
        // count is 1.
        assertEquals(1, resolver.update(ScaleContract.TotalEntry.CONTENT_URI, heavier, null, null));
        reading.put("axle_weight_0", 750);
        assertEquals(1, resolver.update(ScaleContract.DataEntry.CONTENT_URI, reading, null, null));

        // Each null-selection delete removes the single row its table holds.
        assertEquals(1, resolver.delete(ScaleContract.DataEntry.CONTENT_URI, null, null));
        assertEquals(1, resolver.delete(ScaleContract.TotalEntry.CONTENT_URI, "total_weight = ?", new String[]{"800"}));
        assertEquals(1, resolver.delete(ScaleContract.ScaleEntry.CONTENT_URI, null, null));
        assertEquals(0, count(ScaleContract.ScaleEntry.CONTENT_URI, null));
    }

    @Test
    public void dateRangeUrisSelectTheirRange() {
        long id = scale("00:11:22:33:44:01");
        total(id, 1000L, 100);
        total(id, 2000L, 200);
        total(id, 3000L, 300);
        // The start and end times travel as path segments, and the two getters parse them back as
        // longs.
        Uri range = ScaleContract.TotalEntry.buildTotalWithStartDateandEndDate(1000L, 2000L);
        assertEquals(1000L, ScaleContract.TotalEntry.getSDateFromUri(range));
        assertEquals(2000L, ScaleContract.TotalEntry.getEDateFromUri(range));
        // Of the totals at 1000, 2000 and 3000, the range 1000 to 2000 returns the first two, so
        // both ends are included.
        assertEquals(2, count(range, "time BETWEEN ? AND ?;", "1000", "2000"));
        // The uri's dates select the rows, whatever the caller's selection.
        assertEquals(2, count(range, null));
        // Data range URIs use the same data/start/end path form.
        assertEquals("content://com.lanrador.rightweigh/data/1/2", ScaleContract.DataEntry.buildDataWithStartDateandEndDate(1L, 2L).toString());
        // No data rows exist in this test, so the data range is empty.
        assertEquals(0, count(ScaleContract.DataEntry.buildDataWithStartDateandEndDate(1L, 2L), null));

        // The path holds eight scale ids, this scale's id followed by 2 through 8, and then start
        // and end times of 1500 and 3000.
        Uri eightScales = ScaleContract.TotalEntry.CONTENT_URI.buildUpon().appendPath(String.valueOf(id))
                .appendPath("2").appendPath("3").appendPath("4").appendPath("5").appendPath("6").appendPath("7").appendPath("8")
                .appendPath("1500").appendPath("3000").build();
        assertEquals("2", ScaleContract.TotalEntry.getScaleSettingFromUri(eightScales, 2));
        assertEquals(1500L, ScaleContract.TotalEntry.getSDateFromScalesUri(eightScales));
        assertEquals(3000L, ScaleContract.TotalEntry.getEDateFromScalesUri(eightScales));
        // Only the total at time 2000 receives scale_2 to scale_8 values of 2 to 8. The 3000 total
        // lies inside 1500 to 3000 but still has null scales, so the query returns the one row
        // with weight 200.
        ContentValues all = new ContentValues();
        for (int i = 2; i <= 8; i++) {
            all.put("scale_" + i, i);
        }
        resolver.update(ScaleContract.TotalEntry.CONTENT_URI, all, "time = ?", new String[]{"2000"});
        Cursor totals = resolver.query(eightScales, new String[]{"total_weight"}, null, null, null);
        assertTrue(totals.moveToFirst());
        assertEquals(200, totals.getInt(0));
        assertEquals(1, totals.getCount());
        totals.close();
    }

    @Test
    public void typesAndUnknownUris() {
        // Each table's collection URI reports that table's item type.
        assertEquals(ScaleContract.ScaleEntry.CONTENT_ITEM_TYPE, resolver.getType(ScaleContract.ScaleEntry.CONTENT_URI));
        assertEquals(ScaleContract.DataEntry.CONTENT_ITEM_TYPE, resolver.getType(ScaleContract.DataEntry.CONTENT_URI));
        assertEquals(ScaleContract.TotalEntry.CONTENT_ITEM_TYPE, resolver.getType(ScaleContract.TotalEntry.CONTENT_URI));
        // weights is not a path the provider matches, so the query and delete below both throw
        // UnsupportedOperationException.
        Uri unknown = ScaleContract.BASE_CONTENT_URI.buildUpon().appendPath("weights").build();
        try {
            resolver.query(unknown, null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            // Insert is refused on a date-range URI, even though query accepts that same form.
            resolver.insert(ScaleContract.TotalEntry.buildTotalWithStartDateandEndDate(1, 2), new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            resolver.delete(unknown, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void upgradeToVersion9KeepsTheRows() {
        // Builds the version 8 layout directly in the file ScaleDbHelper opens, with one row in
        // each table.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(ScaleDbHelper.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE scale (_id INTEGER PRIMARY KEY, axle_name_0 TEXT, axle_name_1 TEXT, axle_name_2 TEXT, axle_name_3 TEXT,"
                + " axle_name_4 TEXT, axle_name_5 TEXT, type TEXT, set_name TEXT, device_address TEXT, reconnect TEXT, overload INTEGER, warning INTEGER)");
        old.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, axle_weight_0 INTEGER, axle_weight_1 INTEGER, axle_weight_2 INTEGER,"
                + " axle_weight_3 INTEGER, axle_weight_4 INTEGER, axle_weight_5 INTEGER, scale_id INTEGER, time INTEGER, coord_lat REAL, coord_long REAL)");
        old.execSQL("CREATE TABLE total (_id INTEGER PRIMARY KEY, scale_1 INTEGER, scale_2 INTEGER, scale_3 INTEGER, scale_4 INTEGER, scale_5 INTEGER,"
                + " scale_6 INTEGER, scale_7 INTEGER, scale_8 INTEGER, time INTEGER, coord_lat REAL, coord_long REAL, total_weight INTEGER)");
        old.execSQL("INSERT INTO scale VALUES (1, 'Axle Group 1', 'x', 'x', 'x', 'x', 'x', 'Truck', 'Old Truck', '00:11', 'Yes', 0, 0)");
        old.execSQL("INSERT INTO data VALUES (1, 700, 0, 0, 0, 0, 0, 1, 5000, 1.0, 2.0)");
        old.execSQL("INSERT INTO total VALUES (1, 1, NULL, NULL, NULL, NULL, NULL, NULL, NULL, 5000, 1.0, 2.0, 700)");
        // Setting version 8 makes the helper upgrade to 9 when the database is opened.
        old.setVersion(8);
        old.close();

        // Opening the database through the helper runs the upgrade, and the checks that follow
        // show the rows survive it, both through a raw query and through the provider.
        SQLiteDatabase upgraded = new ScaleDbHelper(app).getReadableDatabase();
        assertEquals(9, upgraded.getVersion());
        Cursor scale = upgraded.rawQuery("SELECT set_name FROM scale", null);
        assertTrue(scale.moveToFirst());
        assertEquals("Old Truck", scale.getString(0));
        scale.close();
        assertEquals(1, count(ScaleContract.DataEntry.CONTENT_URI, "axle_weight_0 = ?", "700"));
        assertEquals(1, count(ScaleContract.TotalEntry.CONTENT_URI, "total_weight = ?", "700"));
    }

    @Test
    public void upgradeFromAnOlderSchemaStartsOver() {
        // An older layout that lacks most columns, stored as version 5.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(ScaleDbHelper.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE scale (_id INTEGER PRIMARY KEY, type TEXT, set_name TEXT, device_address TEXT)");
        old.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, scale_id INTEGER, time INTEGER)");
        old.execSQL("CREATE TABLE total (_id INTEGER PRIMARY KEY, scale_1 INTEGER, time INTEGER)");
        old.execSQL("INSERT INTO scale VALUES (1, 'Truck', 'Old Truck', '00:11')");
        old.setVersion(5);
        old.close();

        assertEquals(9, new ScaleDbHelper(app).getReadableDatabase().getVersion());
        // After upgrading from version 5 the old scale row is gone, so this path drops the data.
        assertEquals(0, count(ScaleContract.ScaleEntry.CONTENT_URI, null));
        scale("00:11:22:33:44:01");
        // The rebuilt table accepts a full insert that includes the reconnect column.
        assertEquals(1, count(ScaleContract.ScaleEntry.CONTENT_URI, "reconnect = ?", "Yes"));
    }

    @Test
    public void normalizeDateGivesTheStartOfTheDay() {
        Calendar noon = Calendar.getInstance();
        // Midday with nonzero seconds is compared below against a Calendar cleared and set to the
        // same date only, which is local midnight.
        noon.set(2026, Calendar.MARCH, 1, 12, 30, 15);
        Calendar midnight = Calendar.getInstance();
        midnight.clear();
        midnight.set(2026, Calendar.MARCH, 1);
        assertEquals(midnight.getTimeInMillis(), ScaleContract.normalizeDate(noon.getTimeInMillis()));
        // The item builders append the id as the last path segment.
        assertEquals("content://com.lanrador.rightweigh/scale/3", ScaleContract.ScaleEntry.buildScaleUri(3).toString());
        assertEquals("content://com.lanrador.rightweigh/total/4", ScaleContract.TotalEntry.buildTotalUri(4).toString());
    }
}
