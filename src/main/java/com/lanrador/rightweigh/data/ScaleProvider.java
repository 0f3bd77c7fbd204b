/*
 * Serves three SQLite tables, total, scale and data, through ScaleDbHelper as an Android content
 * provider. Each request uri is mapped to an integer code by a static UriMatcher, and query,
 * getType, insert, update and delete switch on that code to pick a table and a selection.
 * Date-range uris swap the caller's selection for a time BETWEEN clause built from the path, and
 * the ten-segment total uri goes through a helper that queries total and scale together. onCreate
 * must run first because it creates the helper that every other method uses.
 */
package com.lanrador.rightweigh.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

/**
 * Provider handles all content requests that include information local scales
 */
public class ScaleProvider extends ContentProvider {
    /**
     * Codes are grouped by hundreds: 100s are total, 200s scale and 300s data; a uri with no
     * registered pattern matches as NO_MATCH and falls to each switch's default, which throws.
     */
    static final int TOTAL = 100;
    static final int TOTAL_BY_SDATE_AND_EDATE = 101;
    static final int TOTAL_BY_SCALES_AND_SDATE_AND_EDATE = 102;
    static final int SCALE = 200;
    static final int DATA = 300;
    static final int DATA_SCALE = 301;
    static final int DATA_BY_SDATE_AND_EDATE = 302;
    /**
     * Built once at class load, so every provider instance shares the same patterns.
     */
    private static final UriMatcher sUriMatcher = buildUriMatcher();

    /**
     * Used only for the ten-segment total uri; the static block sets its FROM tables once, before
     * any query runs.
     */
    private static final SQLiteQueryBuilder sTotalbyScalesSettingQueryBuilder =
            new SQLiteQueryBuilder();
    static {
        sTotalbyScalesSettingQueryBuilder.setTables("total, scale");
    }

    /**
     * Ten placeholders, eight scale columns then the start and end time, and the helper fills
     * selectionArgs in exactly this order; BETWEEN includes both ends.
     */
    private static final String sTotalbyScalewithStartandEndDateSelection =
            "scale_1 = ? AND " +
                    "scale_2 = ? AND " +
                    "scale_3 = ? AND " +
                    "scale_4 = ? AND " +
                    "scale_5 = ? AND " +
                    "scale_6 = ? AND " +
                    "scale_7 = ? AND " +
                    "scale_8 = ? AND " +
                    "time BETWEEN ? AND ?";



    /**
     * A "#" segment matches only a number, so for example total/100/200 matches
     * TOTAL_BY_SDATE_AND_EDATE, while total/abc matches nothing.
     */
    static UriMatcher buildUriMatcher() {
        final UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        final String authority = "com.lanrador.rightweigh";

        // scale total
        matcher.addURI(authority, "total", TOTAL);
        matcher.addURI(authority, "total/#/#", TOTAL_BY_SDATE_AND_EDATE);
        // Eight scale-setting segments followed by the start and end dates, ten in all.
        matcher.addURI(authority, "total/#/#/#/#/#/#/#/#/#/#", TOTAL_BY_SCALES_AND_SDATE_AND_EDATE);

        // Scale settings - must be set before scale data can be entered
        matcher.addURI(authority, "scale", SCALE);

        // scale data values
        matcher.addURI(authority, "data", DATA);
        matcher.addURI(authority, "data/#/#", DATA_BY_SDATE_AND_EDATE);

        return matcher;
    }

    /**
     * Null until onCreate runs.
     */
    private ScaleDbHelper mOpenHelper;

    @Override
    public boolean onCreate() {
        mOpenHelper = new ScaleDbHelper(getContext());
        // Returning true reports a successful start; the database itself is only opened by the
        // later getReadableDatabase and getWritableDatabase calls.
        return true;
    }


    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        Cursor retCursor;
        switch (sUriMatcher.match(uri)) {
            case TOTAL:
            {
                retCursor = mOpenHelper.getReadableDatabase().query("total",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case TOTAL_BY_SDATE_AND_EDATE:
            {
                // The uri's start and end dates select the rows, in place of the caller's selection.
                retCursor = mOpenHelper.getReadableDatabase().query("total",
                        projection,
                        "time BETWEEN ? AND ?",
                        new String[]{Long.toString(ScaleContract.TotalEntry.getSDateFromUri(uri)),
                                Long.toString(ScaleContract.TotalEntry.getEDateFromUri(uri))},
                        null,
                        null,
                        sortOrder);
                break;
            }
            // The caller's selection and selectionArgs are ignored here, and the helper builds
            // both from the path.
            case TOTAL_BY_SCALES_AND_SDATE_AND_EDATE:
            {
                retCursor = getTotalsbyScalesbyEndandStartDates(uri, projection, sortOrder);
                break;
            }
            case SCALE:
            {
                retCursor = mOpenHelper.getReadableDatabase().query("scale",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case DATA:
            {
                retCursor = mOpenHelper.getReadableDatabase().query("data",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;
            }
            case DATA_BY_SDATE_AND_EDATE:
            {
                // As for totals, the uri's dates select the rows.
                retCursor = mOpenHelper.getReadableDatabase().query("data",
                        projection,
                        "time BETWEEN ? AND ?",
                        new String[]{Long.toString(ScaleContract.TotalEntry.getSDateFromUri(uri)),
                                Long.toString(ScaleContract.TotalEntry.getEDateFromUri(uri))},
                        null,
                        null,
                        sortOrder);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Tying the cursor to the request uri lets the notifyChange calls in insert, update and
        // delete reach anyone observing this cursor.
        retCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return retCursor;
    }

    /**
     * Fills selectionArgs from the uri: scale settings 1 to 8 go to slots 0 to 7 and the start and
     * end dates to slots 8 and 9. For example, settings 4,-1,2,... with dates 100 and 200 give
     * args "4","null","2",...,"100","200".
     */
    private Cursor getTotalsbyScalesbyEndandStartDates(Uri uri, String[] projection, String sortOrder) {
        String[] scaleIDS = new String[8];
        String selects = sTotalbyScalewithStartandEndDateSelection;
        String[] selectionArgs = new String[10];

        // Scale settings are numbered 1 to 8 in the uri; "-1" stands for an unset scale
        for(int i = 1; i<9; i++){
            scaleIDS[i - 1] = ScaleContract.TotalEntry.getScaleSettingFromUri(uri, i);
            // An unset scale is bound as the literal string "null", not as SQL NULL.
            if(ScaleContract.TotalEntry.getScaleSettingFromUri(uri, i).equals("-1")){
                scaleIDS[i - 1]="null";
            }
            else{
                scaleIDS[i - 1] = ScaleContract.TotalEntry.getScaleSettingFromUri(uri, i);
            }
        }
        String[] datest = new String[2];
        long Sdate = ScaleContract.TotalEntry.getSDateFromScalesUri(uri);
        long Edate = ScaleContract.TotalEntry.getEDateFromScalesUri(uri);
        String sDate = Long.toString(Sdate);
        String eDate = Long.toString(Edate);
        datest[0]=sDate;
        datest[1]=eDate;
        // The ids must come first and the dates last, matching the placeholder order in the
        // selection string.
        System.arraycopy(scaleIDS, 0, selectionArgs, 0, scaleIDS.length);
        System.arraycopy(datest, 0, selectionArgs, scaleIDS.length, datest.length);

        return sTotalbyScalesSettingQueryBuilder.query(mOpenHelper.getReadableDatabase(),
                projection,
                selects,
                selectionArgs,
                null,
                null,
                sortOrder
        );

    }

    /**
     * Date-range uris report the dir type because they can return many rows; the other registered
     * codes report the item type.
     */
    @Override
    public String getType(Uri uri) {
        final int match = sUriMatcher.match(uri);

        switch(match){
            case TOTAL:
                return "vnd.android.cursor.item/com.lanrador.rightweigh/total";
            case TOTAL_BY_SDATE_AND_EDATE:
            case TOTAL_BY_SCALES_AND_SDATE_AND_EDATE:
                return "vnd.android.cursor.dir/com.lanrador.rightweigh/total";
            case DATA_BY_SDATE_AND_EDATE:
                return "vnd.android.cursor.dir/com.lanrador.rightweigh/data";
            case SCALE:
                return "vnd.android.cursor.item/com.lanrador.rightweigh/scale";
            case DATA:
                return "vnd.android.cursor.item/com.lanrador.rightweigh/data";
            case DATA_SCALE:
                return "vnd.android.cursor.item/com.lanrador.rightweigh/data";
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
    }


    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every registered write goes through the writable database; a failed insert throws before
        // notifyChange, so observers are told only of rows actually added.
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        Uri returnUri;
        switch (match) {
            case TOTAL: {
                // SQLiteDatabase.insert returns -1 on failure, so any positive row id means
                // success and is turned into the new row's uri.
                long _id = db.insert("total", null, values);
                if ( _id > 0 )
                    returnUri = ScaleContract.TotalEntry.buildTotalUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case SCALE: {
                // Only scale inserts have their time normalized; total and data values are stored
                // as given.
                normalizeDate(values);
                long _id = db.insert("scale", null, values);
                if ( _id > 0 )
                    returnUri = ScaleContract.ScaleEntry.buildScaleUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            case DATA: {
                long _id = db.insert("data", null, values);
                if ( _id > 0 )
                    returnUri = ScaleContract.DataEntry.buildDataUri(_id);
                else
                    throw new SQLException("Failed to insert row into " + uri);
                break;
            }
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // Observers are notified on the request uri, not on the returned row uri.
        getContext().getContentResolver().notifyChange(uri, null);
        return returnUri;
    }

    /**
     * Rewrites "time" in place using ScaleContract.normalizeDate; values without that key are left
     * unchanged.
     */
    private void normalizeDate(ContentValues values) {
        // normalize the date value
        if (values.containsKey("time")) {
            long dateValue = values.getAsLong("time");
            values.put("time", ScaleContract.normalizeDate(dateValue));
        }
    }



    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int rowsDeleted;

        // "1" deletes all rows and still reports how many were removed
        if (null == selection) selection = "1";
        // Only the three plain table uris can be deleted from; date-range uris throw.
        switch (match) {
            case TOTAL:
                rowsDeleted = db.delete(
                        "total", selection, selectionArgs);
                break;
            case DATA:
                rowsDeleted = db.delete(
                        "data", selection, selectionArgs);
                break;
            case SCALE:
                rowsDeleted = db.delete(
                        "scale", selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // No notification is sent when nothing was deleted, so observers do not requery for
        // nothing.
        if (rowsDeleted != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsDeleted;

    }


    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        final int match = sUriMatcher.match(uri);
        int rowsUpdated;

        // The caller's selection is passed straight through; a null selection makes
        // SQLiteDatabase.update change every row of the table.
        switch (match) {
            case TOTAL:
                rowsUpdated = db.update("total", values, selection,
                        selectionArgs);
                break;
            case SCALE:
                rowsUpdated = db.update("scale", values, selection,
                        selectionArgs);
                break;
            case DATA:
                rowsUpdated = db.update("data", values, selection,
                        selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: " + uri);
        }
        // As in delete, notification is sent only when at least one row changed.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }


}
