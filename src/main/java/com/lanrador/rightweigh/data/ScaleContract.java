package com.lanrador.rightweigh.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.format.Time;

/**
 *
 * Defines table and column names for the scale database.
 */

public class ScaleContract {
    // The "Content authority" is a name for the entire content provider
    public static final String CONTENT_AUTHORITY = "com.lanrador.rightweigh";

    // Use CONTENT_AUTHORITY to create the base of all URI's which apps will use to contact
    // the content provider
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Possible paths appended to base content URI for possible URI's
    public static final String PATH_SCALE = "scale";
    public static final String PATH_TOTAL = "total";
    public static final String PATH_DATA = "data";

    /**
     * Returns the start of startDate's day in the device's local time zone, in epoch milliseconds.
     * Inputs within the same local day give the same value.
     */
    public static long normalizeDate(long startDate) {
        // normalize the start date to the beginning of the day
        Time time = new Time();
        time.set(startDate);
        // Passing gmtoff makes the Julian day follow the local calendar rather than UTC.
        int julianDay = Time.getJulianDay(startDate, time.gmtoff);
        // setJulianDay moves time to that day's local midnight and returns it in milliseconds.
        return time.setJulianDay(julianDay);
    }

    /* Inner class that defines the Scales table */
    public static final class ScaleEntry implements BaseColumns {
        // Base URI to access scale
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_SCALE).build();

        // When the data is the specific item of scale
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SCALE;

        // When the data is a set of scales
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_SCALE;

        // Name of table in database
        public static final String TABLE_NAME = "scale";

        // Columns in scale table
        public static final String COLUMN_AXLE_0_NAME = "axle_name_0";
        public static final String COLUMN_AXLE_1_NAME = "axle_name_1";
        public static final String COLUMN_AXLE_2_NAME = "axle_name_2";
        public static final String COLUMN_AXLE_3_NAME = "axle_name_3";
        public static final String COLUMN_AXLE_4_NAME = "axle_name_4";
        public static final String COLUMN_AXLE_5_NAME = "axle_name_5";
        public static final String COLUMN_TYPE = "type";
        public static final String COLUMN_SET_NAME = "set_name";
        public static final String COLUMN_DEVICE_ADDRESS = "device_address";
        public static final String COLUMN_RECONNECT = "reconnect";
        public static final String COLUMN_OVERLOAD = "overload";
        public static final String COLUMN_WARNING = "warning";

        // Method to build the URI to be appended to CONTENT_URI to access scale data
        public static Uri buildScaleUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }
    }

    /* Inner class that defines the Total table */
    public static final class TotalEntry implements BaseColumns {
        // Base URI to access total
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_TOTAL).build();

        // When the data is the specific item of total
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_TOTAL;

        // When the data is a list of items of total
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_TOTAL;

        // Name of table in database
        public static final String TABLE_NAME = "total";

        // Columns in total table
        public static final String COLUMN_SCALE_1 = "scale_1";
        public static final String COLUMN_SCALE_2 = "scale_2";
        public static final String COLUMN_SCALE_3 = "scale_3";
        public static final String COLUMN_SCALE_4 = "scale_4";
        public static final String COLUMN_SCALE_5 = "scale_5";
        public static final String COLUMN_SCALE_6 = "scale_6";
        public static final String COLUMN_SCALE_7 = "scale_7";
        public static final String COLUMN_SCALE_8 = "scale_8";
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_COORD_LAT = "coord_lat";
        public static final String COLUMN_COORD_LONG = "coord_long";
        public static final String COLUMN_TOTAL_WEIGHT = "total_weight";

        // Method to build the URI of a single total entry
        public static Uri buildTotalUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        // Method to build the URI for total entries between startDate and endDate
        public static Uri buildTotalWithStartDateandEndDate(long startDate, long endDate) {
            normalizeDate(startDate);
            normalizeDate(endDate);

            // Start then end are appended as decimal segments, giving total/<start>/<end>. Readers
            // fetch them by position, so the order must not change.
            return CONTENT_URI.buildUpon()
                    .appendPath(Long.toString(startDate))
                    .appendPath(Long.toString(endDate))
                    .build();
        }

        // Return the particular scale setting
        public static String getScaleSettingFromUri(Uri uri, int scalenumber) {
            // scalenumber is a raw index into getPathSegments(), where segment 0 is the first one
            // after the authority. An index past the end throws IndexOutOfBoundsException.
            return uri.getPathSegments().get(scalenumber);
        }

        public static long getSDateFromScalesUri(Uri uri) {
            // Expects a URI with at least eleven segments and the start date at index 9. A
            // non-numeric segment throws NumberFormatException.
            return Long.parseLong(uri.getPathSegments().get(9));
        }

        public static long getEDateFromScalesUri(Uri uri) {
            // The end date sits at index 10, right after the start date.
            return Long.parseLong(uri.getPathSegments().get(10));
        }

        public static long getSDateFromUri(Uri uri) {
            // Reads the segment after the table name as the start date; a non-numeric segment
            // throws NumberFormatException.
            return Long.parseLong(uri.getPathSegments().get(1));
        }

        public static long getEDateFromUri(Uri uri) {
            // The end date is read from the segment after the start date.
            return Long.parseLong(uri.getPathSegments().get(2));
        }
    }

    /* Inner class that defines the Data table */
    public static final class DataEntry implements BaseColumns {
        // Base URI to access data
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath(PATH_DATA).build();

        // When the data is the specific item of data
        public static final String CONTENT_ITEM_TYPE =
                ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_DATA;

        // When the data is a list of items in data
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + CONTENT_AUTHORITY + "/" + PATH_DATA;

        // Name of table in database
        public static final String TABLE_NAME = "data";

        // Columns in data table
        public static final String COLUMN_AXLE_0_WEIGHT = "axle_weight_0";
        public static final String COLUMN_AXLE_1_WEIGHT = "axle_weight_1";
        public static final String COLUMN_AXLE_2_WEIGHT = "axle_weight_2";
        public static final String COLUMN_AXLE_3_WEIGHT = "axle_weight_3";
        public static final String COLUMN_AXLE_4_WEIGHT = "axle_weight_4";
        public static final String COLUMN_AXLE_5_WEIGHT = "axle_weight_5";
        /**
         * Holds the _id of a scale row; the data table declares it a foreign key to scale.
         */
        public static final String COLUMN_SCALE_KEY = "scale_id";
        /**
         * time, coord_lat and coord_long share names with TotalEntry's columns, so a query joining
         * both tables must qualify them.
         */
        public static final String COLUMN_TIME = "time";
        public static final String COLUMN_COORD_LAT = "coord_lat";
        public static final String COLUMN_COORD_LONG = "coord_long";

        // Method to build the URI of a single data row
        public static Uri buildDataUri(long id) {
            return ContentUris.withAppendedId(CONTENT_URI, id);
        }

        // Method to build the URI for accessing data for a range of dates.
        // The URI will be appended with the sDate, eDate as path segments.
        public static Uri buildDataWithStartDateandEndDate(long startDate, long endDate) {
            // Build the URI using the base URI and appending the sDate and eDate
            // to the URI as path segments

            normalizeDate(startDate);
            normalizeDate(endDate);

            // Same layout as the total range URI: data/<start>/<end>.
            return CONTENT_URI.buildUpon()
                    .appendPath(Long.toString(startDate))
                    .appendPath(Long.toString(endDate))
                    .build();
        }

    }
}
