/*
 * Keeps custom labels in a SQLite table, one row per full view id. getLabelPair splits such an id
 * into package and name. getLabel reads a row, addLabel updates or inserts one, and removeLabel
 * deletes by row id. The database is opened lazily through the helper on first use.
 */
package com.android.utils.labeling;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Pair;

/**
 * Custom labels for views that carry no text, one per view id (package:id/name), kept in a
 * database.
 */
public class LabelManager {

    private static final String TABLE = "labels";
    private static final String COLUMN_ID = "_id";
    private static final String COLUMN_VIEW_NAME = "viewName";
    private static final String COLUMN_TEXT = "text";
    /**
     * The order here fixes the column indexes 0, 1 and 2 that getLabel reads.
     */
    private static final String[] PROJECTION = {COLUMN_ID, COLUMN_VIEW_NAME, COLUMN_TEXT};

    private final SQLiteOpenHelper helper;

    public LabelManager(Context context) {
        // The database file "labels.db" is at version 1; onCreate runs when the helper first opens
        // a database that does not exist yet.
        helper = new SQLiteOpenHelper(context, "labels.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The _id column is the INTEGER PRIMARY KEY, so SQLite assigns the row ids.
                new SQLiteTableBuilder(db, TABLE)
                        .addColumn(COLUMN_ID, Cursor.FIELD_TYPE_INTEGER, true)
                        .addColumn(COLUMN_VIEW_NAME, Cursor.FIELD_TYPE_STRING)
                        .addColumn(COLUMN_TEXT, Cursor.FIELD_TYPE_STRING)
                        .createTable();
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** Splits a view id into its package and its name; null when it is no full view id. */
    public static Pair<String, String> getLabelPair(String viewId) {
        if (TextUtils.isEmpty(viewId)) {
            return null;
        }
        // Example: "com.app:id/send" has its colon at 7 and its slash at 10, giving ("com.app",
        // "send"). The middle "id" part is dropped.
        int colon = viewId.indexOf(':');
        int slash = viewId.indexOf('/', colon + 1);
        // Rejected: ":id/x" (colon at 0), "com.app" (no colon: -1), "com.app:id" (no slash) and
        // "com.app:id/" (nothing after the slash).
        if (colon <= 0 || slash < 0 || slash == viewId.length() - 1) {
            return null;
        }
        return new Pair<>(viewId.substring(0, colon), viewId.substring(slash + 1));
    }

    /** The label stored for a view id, or null. */
    public LabelInfo getLabel(String viewId) {
        if (TextUtils.isEmpty(viewId)) {
            return null;
        }
        // Exact match on the full view id string.
        Cursor cursor = helper.getReadableDatabase().query(TABLE, PROJECTION, COLUMN_VIEW_NAME + " = ?",
                new String[]{viewId}, null, null, null);
        try {
            // Only the first row is read if several share the view id.
            return cursor.moveToFirst()
                    ? new LabelInfo(cursor.getLong(0), cursor.getString(1), cursor.getString(2)) : null;
        } finally {
            // Closed in finally, so the cursor is released even when reading throws.
            cursor.close();
        }
    }

    /** Stores the label for a view id, replacing the one it had. */
    public void addLabel(String viewId, String text) {
        // An empty view id or text is ignored instead of stored.
        if (TextUtils.isEmpty(viewId) || TextUtils.isEmpty(text)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(COLUMN_VIEW_NAME, viewId);
        values.put(COLUMN_TEXT, text);
        SQLiteDatabase db = helper.getWritableDatabase();
        // Updates every row with this view id; an insert happens only when no row was changed, so
        // repeated calls keep one row per id.
        if (db.update(TABLE, values, COLUMN_VIEW_NAME + " = ?", new String[]{viewId}) == 0) {
            db.insert(TABLE, null, values);
        }
    }

    public void removeLabel(LabelInfo label) {
        // Deletes by row id, so the label must come from getLabel, which carries a real id.
        helper.getWritableDatabase().delete(TABLE, COLUMN_ID + " = ?", new String[]{String.valueOf(label.getId())});
    }
}
