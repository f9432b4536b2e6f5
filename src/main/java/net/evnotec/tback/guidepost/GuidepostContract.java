/*
 * Names the columns of the guideposts SQLite table and the positions used when reading query
 * results, and holds the statements that create and upgrade the table. createTable builds the full
 * current schema, including autoClick. onUpgrade only adds the autoClick column to databases older
 * than version 2. GuidepostClient relies on PROJECTION and the INDEX constants matching position
 * by position, and on the column names for selections and ContentValues keys.
 */
package net.evnotec.tback.guidepost;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.android.utils.LogUtils;
import com.android.utils.labeling.SQLiteTableBuilder;

import java.util.Locale;

/**
 * Defines the columns of the guidepost table and the statements that create and upgrade it.
 */
public class GuidepostContract {
    /**
     * Table name for guideposts.
     */
    public static final String TABLE_NAME = "guideposts";

    /**
     * GuidepostClient appends this value to the guideposts URI to address a single row.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PACKAGE_NAME = "packageName";
    public static final String COLUMN_VIEW_NAME = "viewName";
    public static final String COLUMN_CLASS_NAME = "className";
    public static final String COLUMN_GUIDEPOST_TYPE = "guidepostType";
    public static final String COLUMN_PACKAGE_VERSION = "packageVersion";
    public static final String COLUMN_TIMESTAMP = "timestamp";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_AUTO_SWITCH = "autoSwitch";
    public static final String COLUMN_AUTO_CLICK = "autoClick";


    /**
     * Each INDEX value is the position of its column in PROJECTION, e.g. INDEX_TEXT 7 is the
     * eighth entry, text. Adding or reordering a column means changing both lists together.
     */
    public static final int INDEX_ID = 0;
    public static final int INDEX_PACKAGE_NAME = 1;
    public static final int INDEX_VIEW_NAME = 2;
    public static final int INDEX_CLASS_NAME = 3;
    public static final int INDEX_GUIDEPOST_TYPE = 4;
    public static final int INDEX_PACKAGE_VERSION = 5;
    public static final int INDEX_TIMESTAMP = 6;
    public static final int INDEX_TEXT = 7;
    public static final int INDEX_TITLE = 8;
    public static final int INDEX_AUTO_SWITCH = 9;
    public static final int INDEX_AUTO_CLICK = 10;

    /**
     * Projection for all columns.
     */
    public static final String[] PROJECTION = {
            COLUMN_ID,
            COLUMN_PACKAGE_NAME,
            COLUMN_VIEW_NAME,
            COLUMN_CLASS_NAME,
            COLUMN_GUIDEPOST_TYPE,
            COLUMN_PACKAGE_VERSION,
            COLUMN_TIMESTAMP,
            COLUMN_TEXT,
            COLUMN_TITLE,
            COLUMN_AUTO_SWITCH,
            COLUMN_AUTO_CLICK
    };

    /**
     * Creates the guidepost table in the receiving database.
     */
    public static void createTable(SQLiteDatabase db) {
        LogUtils.log(GuidepostContract.class, Log.INFO, "Creating table: %s.", TABLE_NAME);

        // All eleven columns are created, autoClick included, so a freshly created table needs no
        // upgrade step.
        new SQLiteTableBuilder(db, TABLE_NAME)
                .addColumn(COLUMN_ID, Cursor.FIELD_TYPE_INTEGER, true)
                .addColumn(COLUMN_PACKAGE_NAME, Cursor.FIELD_TYPE_STRING)
                .addColumn(COLUMN_VIEW_NAME, Cursor.FIELD_TYPE_STRING)
                .addColumn(COLUMN_CLASS_NAME, Cursor.FIELD_TYPE_STRING)
                .addColumn(COLUMN_GUIDEPOST_TYPE, Cursor.FIELD_TYPE_INTEGER)
                .addColumn(COLUMN_PACKAGE_VERSION, Cursor.FIELD_TYPE_INTEGER)
                .addColumn(COLUMN_TIMESTAMP, Cursor.FIELD_TYPE_INTEGER)
                .addColumn(COLUMN_TEXT, Cursor.FIELD_TYPE_STRING)
                .addColumn(COLUMN_TITLE, Cursor.FIELD_TYPE_STRING)
                .addColumn(COLUMN_AUTO_SWITCH, Cursor.FIELD_TYPE_INTEGER)
                .addColumn(COLUMN_AUTO_CLICK, Cursor.FIELD_TYPE_INTEGER)
                .createTable();
    }


    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are chosen by oldVersion alone: upgrading from version 1 runs addAutoClickColumn,
        // while version 2 or later changes nothing.
        if (oldVersion < 2) {
            addAutoClickColumn(db);
        }
    }

    private static void addAutoClickColumn(SQLiteDatabase db) {
        // Rows that already exist receive the default 10001 in the new column. Locale.ROOT keeps
        // the %d formatting independent of the device locale.
        db.execSQL(String.format(Locale.ROOT, "ALTER TABLE %s ADD COLUMN %s INTEGER DEFAULT %d", TABLE_NAME, COLUMN_AUTO_CLICK, 10001));
    }
}
