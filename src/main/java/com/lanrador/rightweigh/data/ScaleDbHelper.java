/*
 * Opens the app's SQLite database file at schema version 9 and defines three tables (scale, data
 * and total) using the table and column names from ScaleContract. Rows in data and total refer to
 * scale rows by id through foreign keys. SQLiteOpenHelper calls onCreate when the file has no
 * schema yet and onUpgrade when the stored version is below DATABASE_VERSION. Both callbacks run
 * inside the framework's transaction. The table definitions are written twice, once in the fields
 * and once inline in onUpgrade, so any column change has to be made in both places.
 */
package com.lanrador.rightweigh.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lanrador.rightweigh.data.ScaleContract.DataEntry;
import com.lanrador.rightweigh.data.ScaleContract.ScaleEntry;
import com.lanrador.rightweigh.data.ScaleContract.TotalEntry;

/**
 *
 *
 * Manages a local database for scale data
 */

public class ScaleDbHelper extends SQLiteOpenHelper {
    // If you change the database schema, you must increment the database version
    private static final int DATABASE_VERSION = 9;
    /**
     * Package-private, so other classes in this package can use the same file name. The file lives
     * in the app's own database directory.
     */
    static final String DATABASE_NAME = "loadscales.db";

    // Create a table to hold scales (information about a scale at a given position)
    final String SQL_CREATE_SCALE_TABLE = "CREATE TABLE " + ScaleEntry.TABLE_NAME + " (" +
            ScaleEntry._ID + " INTEGER PRIMARY KEY," +
            ScaleEntry.COLUMN_AXLE_0_NAME + " TEXT DEFAULT 'Not Configured', " +
            ScaleEntry.COLUMN_AXLE_1_NAME + " TEXT DEFAULT 'Not Configured', " +
            ScaleEntry.COLUMN_AXLE_2_NAME + " TEXT DEFAULT 'Not Configured', " +
            ScaleEntry.COLUMN_AXLE_3_NAME + " TEXT DEFAULT 'Not Configured', " +
            ScaleEntry.COLUMN_AXLE_4_NAME + " TEXT DEFAULT 'Not Configured', " +
            ScaleEntry.COLUMN_AXLE_5_NAME + " TEXT DEFAULT 'Not Configured', " +
            ScaleEntry.COLUMN_TYPE + " TEXT NOT NULL, " +
            ScaleEntry.COLUMN_SET_NAME + " TEXT NOT NULL, " +
            ScaleEntry.COLUMN_DEVICE_ADDRESS + " TEXT NOT NULL, " +
            ScaleEntry.COLUMN_RECONNECT + " INTEGER NOT NULL, " +
            ScaleEntry.COLUMN_OVERLOAD + " INTEGER DEFAULT 0, " +
            ScaleEntry.COLUMN_WARNING + " INTEGER DEFAULT 0 " +
            " );";
    /**
     * Only the six axle weights have defaults. An insert that gives just scale_id, time, coord_lat
     * and coord_long stores 0 in every weight column, while leaving out any of those four fails
     * the NOT NULL check. SQLite enforces the foreign key to scale._id only when foreign key
     * support is switched on for the connection.
     */
    final String SQL_CREATE_DATA_TABLE = "CREATE TABLE " + DataEntry.TABLE_NAME + " (" +
            DataEntry._ID + " INTEGER PRIMARY KEY," +
            DataEntry.COLUMN_AXLE_0_WEIGHT + " INTEGER DEFAULT 0, " +
            DataEntry.COLUMN_AXLE_1_WEIGHT + " INTEGER DEFAULT 0, " +
            DataEntry.COLUMN_AXLE_2_WEIGHT + " INTEGER DEFAULT 0, " +
            DataEntry.COLUMN_AXLE_3_WEIGHT + " INTEGER DEFAULT 0, " +
            DataEntry.COLUMN_AXLE_4_WEIGHT + " INTEGER DEFAULT 0, " +
            DataEntry.COLUMN_AXLE_5_WEIGHT + " INTEGER DEFAULT 0, " +
            DataEntry.COLUMN_SCALE_KEY + " INTEGER NOT NULL, " +
            DataEntry.COLUMN_TIME + " INTEGER NOT NULL, " +

            DataEntry.COLUMN_COORD_LAT + " REAL NOT NULL, " +
            DataEntry.COLUMN_COORD_LONG + " REAL NOT NULL, " +

            // Set up the scale column as a foreign key to scale table.
            " FOREIGN KEY (" + DataEntry.COLUMN_SCALE_KEY + ") REFERENCES " +
            ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + ") " +

            " );";
    /**
     * Only scale_1 is required; scale_2 to scale_8 accept null. A total built from one scale can
     * therefore leave seven columns empty, while time, both coordinates and total_weight must
     * always be given. Each of the eight scale columns is a separate foreign key to scale._id.
     */
    final String SQL_CREATE_TOTAL_TABLE = "CREATE TABLE " + TotalEntry.TABLE_NAME + " (" +
            TotalEntry._ID + " INTEGER PRIMARY KEY," +
            TotalEntry.COLUMN_SCALE_1 + "  INTEGER NOT NULL, " +
            TotalEntry.COLUMN_SCALE_2 + "  INTEGER, " +
            TotalEntry.COLUMN_SCALE_3 + "  INTEGER, " +
            TotalEntry.COLUMN_SCALE_4 + "  INTEGER, " +
            TotalEntry.COLUMN_SCALE_5 + "  INTEGER, " +
            TotalEntry.COLUMN_SCALE_6 + "  INTEGER, " +
            TotalEntry.COLUMN_SCALE_7 + "  INTEGER, " +
            TotalEntry.COLUMN_SCALE_8 + "  INTEGER, " +

            TotalEntry.COLUMN_TIME + " INTEGER NOT NULL, " +
            TotalEntry.COLUMN_COORD_LAT + " REAL NOT NULL, " +
            TotalEntry.COLUMN_COORD_LONG + " REAL NOT NULL, " +
            TotalEntry.COLUMN_TOTAL_WEIGHT + " INTEGER NOT NULL, " +

            " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_1 + ") REFERENCES " +
            ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
            " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_2 + ") REFERENCES " +
            ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
            " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_3 + ") REFERENCES " +
            ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
            " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_4 + ") REFERENCES " +
            ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
            " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_5 + ") REFERENCES " +
            ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
            " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_6 + ") REFERENCES " +
            ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
            " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_7 + ") REFERENCES " +
            ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
            " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_8 + ") REFERENCES " +
            ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + ") " +

            " );";

    /**
     * Opening is lazy: no file is created or upgraded until the first call that gets a readable or
     * writable database.
     */
    public ScaleDbHelper(Context context) {
        // The null factory gives the default cursor type. The version passed here decides whether
        // onCreate or onUpgrade runs when the database is first opened.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs once for a new file. Because the framework wraps this in a transaction, a failing
     * statement leaves no partial schema behind.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Created first because data and total both declare foreign keys to this table.
        db.execSQL(SQL_CREATE_SCALE_TABLE);
        // Uses the definition in SQL_CREATE_DATA_TABLE; the inline copy in onUpgrade must stay
        // identical to it.
        db.execSQL(SQL_CREATE_DATA_TABLE);
        // Uses the definition in SQL_CREATE_TOTAL_TABLE, with its eight foreign keys to scale.
        db.execSQL(SQL_CREATE_TOTAL_TABLE);
    }

    /**
     * Runs in one framework transaction. An exception in any statement rolls back every table
     * change, and the stored version stays at the old value.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // From version 8, whose tables hold the same columns, each table is rebuilt and its rows
        // copied back; any older version discards the data and starts over
        if (oldVersion == 8) {
            // Renaming moves the old rows aside so the new table can take the current definition
            // under the original name. The copy-back uses SELECT *, which matches columns by
            // position, so temp_data must have the same eleven columns in the order the insert
            // lists them.
            db.execSQL("ALTER TABLE " + DataEntry.TABLE_NAME
                    + " RENAME TO temp_data;");
            // Must match SQL_CREATE_DATA_TABLE exactly; otherwise a fresh install and an upgraded
            // install end up with different schemas.
            db.execSQL("CREATE TABLE " + DataEntry.TABLE_NAME + " (" +
                    DataEntry._ID + " INTEGER PRIMARY KEY," +
                    DataEntry.COLUMN_AXLE_0_WEIGHT + " INTEGER DEFAULT 0, " +
                    DataEntry.COLUMN_AXLE_1_WEIGHT + " INTEGER DEFAULT 0, " +
                    DataEntry.COLUMN_AXLE_2_WEIGHT + " INTEGER DEFAULT 0, " +
                    DataEntry.COLUMN_AXLE_3_WEIGHT + " INTEGER DEFAULT 0, " +
                    DataEntry.COLUMN_AXLE_4_WEIGHT + " INTEGER DEFAULT 0, " +
                    DataEntry.COLUMN_AXLE_5_WEIGHT + " INTEGER DEFAULT 0, " +
                    DataEntry.COLUMN_SCALE_KEY + " INTEGER NOT NULL, " +
                    DataEntry.COLUMN_TIME + " INTEGER NOT NULL, " +

                    DataEntry.COLUMN_COORD_LAT + " REAL NOT NULL, " +
                    DataEntry.COLUMN_COORD_LONG + " REAL NOT NULL, " +

                    // Set up the scale column as a foreign key to scale table.
                    " FOREIGN KEY (" + DataEntry.COLUMN_SCALE_KEY + ") REFERENCES " +
                    ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + ") " +

                    " );");

            // insert temp_data
            db.execSQL("INSERT INTO " + DataEntry.TABLE_NAME +
                    "(" + DataEntry._ID + ", " + DataEntry.COLUMN_AXLE_0_WEIGHT + ", " +
                    DataEntry. COLUMN_AXLE_1_WEIGHT + ", " + DataEntry. COLUMN_AXLE_2_WEIGHT + ", " +
                    DataEntry. COLUMN_AXLE_3_WEIGHT + ", " + DataEntry. COLUMN_AXLE_4_WEIGHT + ", " +
                    DataEntry. COLUMN_AXLE_5_WEIGHT + "," + DataEntry. COLUMN_SCALE_KEY + ", " +
                    DataEntry. COLUMN_TIME + ", " + DataEntry. COLUMN_COORD_LAT + ", " +
                    DataEntry. COLUMN_COORD_LONG +
                    ") SELECT * FROM temp_data;");

            // Dropped only after its rows are copied. IF EXISTS keeps this statement from failing
            // if the table is already gone.
            db.execSQL("DROP TABLE IF EXISTS temp_data;");


            // Same rename step for total. Its copy-back relies on thirteen columns in positional
            // order: _id, scale_1 to scale_8, time, both coordinates and total_weight.
            db.execSQL("ALTER TABLE " + TotalEntry.TABLE_NAME
                    + " RENAME TO temp_total;");
            // Must match SQL_CREATE_TOTAL_TABLE, including the NOT NULL on scale_1 and the eight
            // foreign keys.
            db.execSQL("CREATE TABLE " + TotalEntry.TABLE_NAME + " (" +
                    TotalEntry._ID + " INTEGER PRIMARY KEY," +
                    TotalEntry.COLUMN_SCALE_1 + "  INTEGER NOT NULL, " +
                    TotalEntry.COLUMN_SCALE_2 + "  INTEGER, " +
                    TotalEntry.COLUMN_SCALE_3 + "  INTEGER, " +
                    TotalEntry.COLUMN_SCALE_4 + "  INTEGER, " +
                    TotalEntry.COLUMN_SCALE_5 + "  INTEGER, " +
                    TotalEntry.COLUMN_SCALE_6 + "  INTEGER, " +
                    TotalEntry.COLUMN_SCALE_7 + "  INTEGER, " +
                    TotalEntry.COLUMN_SCALE_8 + "  INTEGER, " +

                    TotalEntry.COLUMN_TIME + " INTEGER NOT NULL, " +
                    TotalEntry.COLUMN_COORD_LAT + " REAL NOT NULL, " +
                    TotalEntry.COLUMN_COORD_LONG + " REAL NOT NULL, " +
                    TotalEntry.COLUMN_TOTAL_WEIGHT + " INTEGER NOT NULL, " +

                    " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_1 + ") REFERENCES " +
                    ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
                    " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_2 + ") REFERENCES " +
                    ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
                    " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_3 + ") REFERENCES " +
                    ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
                    " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_4 + ") REFERENCES " +
                    ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
                    " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_5 + ") REFERENCES " +
                    ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
                    " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_6 + ") REFERENCES " +
                    ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
                    " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_7 + ") REFERENCES " +
                    ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + "), " +
                    " FOREIGN KEY (" + TotalEntry.COLUMN_SCALE_8 + ") REFERENCES " +
                    ScaleEntry.TABLE_NAME + " (" + ScaleEntry._ID + ") " +

                    " );");

            // insert temp_total
            db.execSQL("INSERT INTO " + TotalEntry.TABLE_NAME +
                    "(" + TotalEntry._ID + ", " + TotalEntry.COLUMN_SCALE_1 + ", " +
                    TotalEntry. COLUMN_SCALE_2 + ", " + TotalEntry. COLUMN_SCALE_3 + ", " +
                    TotalEntry. COLUMN_SCALE_4 + ", " + TotalEntry. COLUMN_SCALE_5 + ", " +
                    TotalEntry. COLUMN_SCALE_6 + ", " + TotalEntry. COLUMN_SCALE_7 + ", " +
                    TotalEntry. COLUMN_SCALE_8 + ", " + TotalEntry. COLUMN_TIME + ", " +
                    TotalEntry. COLUMN_COORD_LAT + ", " + TotalEntry. COLUMN_COORD_LONG + ", " +
                    TotalEntry. COLUMN_TOTAL_WEIGHT +
                    ") SELECT * FROM temp_total;");

            // Removes the old total rows once the new table holds a copy of them.
            db.execSQL("DROP TABLE IF EXISTS temp_total;");

            // Scale is rebuilt last, after the two tables that refer to it. Its copy-back also
            // expects thirteen columns in order, from _id through warning.
            db.execSQL("ALTER TABLE " + ScaleEntry.TABLE_NAME
                    + " RENAME TO temp_scale;");
            // Must match SQL_CREATE_SCALE_TABLE. The 'Not Configured' defaults apply only to rows
            // inserted later, because the copy-back supplies every column from the old rows.
            db.execSQL("CREATE TABLE " + ScaleEntry.TABLE_NAME + " (" +
                    ScaleEntry._ID + " INTEGER PRIMARY KEY," +
                    ScaleEntry.COLUMN_AXLE_0_NAME + " TEXT DEFAULT 'Not Configured', " +
                    ScaleEntry.COLUMN_AXLE_1_NAME + " TEXT DEFAULT 'Not Configured', " +
                    ScaleEntry.COLUMN_AXLE_2_NAME + " TEXT DEFAULT 'Not Configured', " +
                    ScaleEntry.COLUMN_AXLE_3_NAME + " TEXT DEFAULT 'Not Configured', " +
                    ScaleEntry.COLUMN_AXLE_4_NAME + " TEXT DEFAULT 'Not Configured', " +
                    ScaleEntry.COLUMN_AXLE_5_NAME + " TEXT DEFAULT 'Not Configured', " +
                    ScaleEntry.COLUMN_TYPE + " TEXT NOT NULL, " +
                    ScaleEntry.COLUMN_SET_NAME + " TEXT NOT NULL, " +
                    ScaleEntry.COLUMN_DEVICE_ADDRESS + " TEXT NOT NULL, " +
                    ScaleEntry.COLUMN_RECONNECT + " INTEGER NOT NULL, " +
                    ScaleEntry.COLUMN_OVERLOAD + " INTEGER DEFAULT 0, " +
                    ScaleEntry.COLUMN_WARNING + " INTEGER DEFAULT 0 " +
                    " );");

            // insert temp_scale
            db.execSQL("INSERT INTO " + ScaleEntry.TABLE_NAME +
                    "(" + ScaleEntry._ID + ", " + ScaleEntry.COLUMN_AXLE_0_NAME + ", " +
                    ScaleEntry. COLUMN_AXLE_1_NAME + ", " + ScaleEntry. COLUMN_AXLE_2_NAME + ", " +
                    ScaleEntry. COLUMN_AXLE_3_NAME + ", " + ScaleEntry. COLUMN_AXLE_4_NAME + ", " +
                    ScaleEntry. COLUMN_AXLE_5_NAME + ", " + ScaleEntry. COLUMN_TYPE + ", " +
                    ScaleEntry. COLUMN_SET_NAME + ", " + ScaleEntry. COLUMN_DEVICE_ADDRESS + ", " +
                    ScaleEntry. COLUMN_RECONNECT + ", " + ScaleEntry. COLUMN_OVERLOAD + ", " +
                    ScaleEntry. COLUMN_WARNING +
                    ") SELECT * FROM temp_scale;");

            // After this drop the database holds only the three rebuilt tables, and their _id
            // values are unchanged from before the upgrade.
            db.execSQL("DROP TABLE IF EXISTS temp_scale;");

        } else {
            // Any stored version other than 8 ends up here. For example, opening a version 7 file
            // drops all three tables, so every saved scale, reading and total is lost.
            db.execSQL("DROP TABLE IF EXISTS " + DataEntry.TABLE_NAME);
            // IF EXISTS lets this work even on a file where a table was never created.
            db.execSQL("DROP TABLE IF EXISTS " + TotalEntry.TABLE_NAME);
            // Scale is dropped after the two tables that reference it.
            db.execSQL("DROP TABLE IF EXISTS " + ScaleEntry.TABLE_NAME);
            // Rebuilds the empty tables from the same definitions a fresh install uses, so this
            // branch needs no separate schema.
            onCreate(db);
        }
    }
}
