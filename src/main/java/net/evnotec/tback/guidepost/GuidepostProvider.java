/*
 * Serves the guidepost table through three URI shapes matched by MATCHER. Query, update and delete
 * limit a guideposts/# URI to that row by putting an id test in front of the caller's selection,
 * while insert accepts only the plain guideposts URI. Every write that changes a row notifies
 * observers on the URI it was given, and query cursors watch their own URI, so GuidepostStore's
 * observer on the authority root hears every change. The schema and its upgrades are left to
 * GuidepostContract through DatabaseHelper.
 */
package net.evnotec.tback.guidepost;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * 指点数据的 ContentProvider：guideposts（查询、插入）、guideposts/#（按 id 查询、更新、删除）
 * 和 packageSummary（每个包的指点数量）。
 */
public class GuidepostProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.tback.guidepost";
    static final String DATABASE_NAME = "guideposts.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the old and new versions the
     * next time the database is opened.
     */
    static final int DATABASE_VERSION = 2;

    private static final int GUIDEPOSTS = 1;
    private static final int GUIDEPOST_ID = 2;
    private static final int PACKAGE_SUMMARY = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(AUTHORITY, "guideposts", GUIDEPOSTS);
        // # matches only a numeric segment, so a URI such as guideposts/abc matches nothing and
        // the provider throws IllegalArgumentException.
        MATCHER.addURI(AUTHORITY, "guideposts/#", GUIDEPOST_ID);
        MATCHER.addURI(AUTHORITY, "packageSummary", PACKAGE_SUMMARY);
    }

    private SQLiteOpenHelper helper;

    static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            GuidepostContract.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            GuidepostContract.onUpgrade(db, oldVersion, newVersion);
        }
    }

    @Override
    public boolean onCreate() {
        // Creating the helper opens nothing; the database file is opened, created or upgraded on
        // the first getReadableDatabase or getWritableDatabase call.
        helper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        switch (MATCHER.match(uri)) {
            case GUIDEPOSTS:
                cursor = db.query(GuidepostContract.TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case GUIDEPOST_ID:
                cursor = db.query(GuidepostContract.TABLE_NAME, projection, byId(uri, selection),
                        byIdArgs(uri, selectionArgs), null, null, sortOrder);
                break;
            case PACKAGE_SUMMARY:
                // Ignores the caller's projection and sortOrder: rows are grouped by package name,
                // and one row per package comes back with its name and COUNT(*), sorted by package
                // name.
                cursor = db.query(GuidepostContract.TABLE_NAME,
                        new String[]{GuidepostContract.COLUMN_PACKAGE_NAME, "COUNT(*)"}, selection, selectionArgs,
                        GuidepostContract.COLUMN_PACKAGE_NAME, null, GuidepostContract.COLUMN_PACKAGE_NAME);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Makes the cursor watch this URI, so its observers hear of later notifyChange calls on
        // it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only this app reads the provider; no MIME types are needed.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (MATCHER.match(uri) != GUIDEPOSTS) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long rowId = helper.getWritableDatabase().insert(GuidepostContract.TABLE_NAME, null, values);
        // SQLiteDatabase.insert returns -1 when the row cannot be written; the caller then gets
        // null, and no change is announced.
        if (rowId < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, rowId);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // whereFor is evaluated before argsFor, so a packageSummary URI throws there before any
        // row is deleted.
        int count = helper.getWritableDatabase().delete(GuidepostContract.TABLE_NAME,
                whereFor(uri, selection), argsFor(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = helper.getWritableDatabase().update(GuidepostContract.TABLE_NAME, values,
                whereFor(uri, selection), argsFor(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static String whereFor(Uri uri, String selection) {
        switch (MATCHER.match(uri)) {
            case GUIDEPOSTS:
                return selection;
            case GUIDEPOST_ID:
                return byId(uri, selection);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private static String[] argsFor(Uri uri, String[] selectionArgs) {
        return MATCHER.match(uri) == GUIDEPOST_ID ? byIdArgs(uri, selectionArgs) : selectionArgs;
    }

    private static String byId(Uri uri, String selection) {
        String where = GuidepostContract.COLUMN_ID + " = ?";
        // The caller's selection is wrapped in parentheses so an OR inside it cannot widen the
        // match past the row id: "a = ? OR b = ?" becomes "<id column> = ? AND (a = ? OR b = ?)".
        return TextUtils.isEmpty(selection) ? where : where + " AND (" + selection + ")";
    }

    private static String[] byIdArgs(Uri uri, String[] selectionArgs) {
        int extra = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[extra + 1];
        // The row id fills the first placeholder and the caller's arguments follow in order:
        // guideposts/7 with args {"x"} yields {"7", "x"}.
        args[0] = uri.getLastPathSegment();
        if (extra > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, extra);
        }
        return args;
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
