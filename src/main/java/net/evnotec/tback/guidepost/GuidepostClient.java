/*
 * Wraps one ContentProviderClient for the guidepost provider and turns its rows into GuidePost and
 * PackageLabelInfo objects. The constructor builds content URIs for the guideposts and
 * packageSummary paths under the given authority and acquires the provider client. Every query and
 * write method checks that client through isClientAvailable before using it. Queries read columns
 * in the order fixed by GuidepostContract.PROJECTION, convert rows while the cursor is open, and
 * close the cursor in finally. Writes build values with toContentValues and address single rows by
 * appending the id to the guideposts URI. After close, queries return null and writes return
 * false.
 */
package net.evnotec.tback.guidepost;

import static net.evnotec.tback.guidepost.GuidepostContract.*;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Content provider client for Guidepost data.
 */
public class GuidepostClient {

    private static final String PATH_GUIDEPOSTS = "guideposts";
    private static final String PATH_PACKAGE_SUMMARY = "packageSummary";

    private static final String SELECTION_EQUALS = " = ?";
    private static final String SELECTION_NOT_EQUALS = " != ? ";
    private static final String SELECTION_LESS_EQUAL = " <= ?";
    private static final String SELECTION_LIKE = " LIKE ?";
    private static final String AND_OPERATOR = " AND ";

    /**
     * Selections keep ? placeholders so values reach the provider as selection arguments, never
     * spliced into the SQL; this one reads "packageName = ?".
     */
    private static final String SELECTION_PACKAGE_NAME = COLUMN_PACKAGE_NAME + SELECTION_EQUALS;

    /**
     * Expands to "className = ? AND guidepostType = ?", which needs two arguments in that order:
     * class name, then type.
     */
    private static final String SELECTION_CLASS_AND_TYPE =
            COLUMN_CLASS_NAME + SELECTION_EQUALS + AND_OPERATOR + COLUMN_GUIDEPOST_TYPE + SELECTION_EQUALS;

    private static final String SELECTION_CLASS_NAME = COLUMN_CLASS_NAME + SELECTION_EQUALS;

    private Uri guidepostsUri;
    /**
     * Queried by getPackageSummaries through the same client that was acquired for guidepostsUri.
     */
    private final Uri packageSummaryUri;

    /**
     * Null when acquisition failed or after close; isClientAvailable tests exactly this.
     */
    private ContentProviderClient client;

    public GuidepostClient(Context context, String authority) {
        guidepostsUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .path(PATH_GUIDEPOSTS).build();
        packageSummaryUri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(authority)
                .path(PATH_PACKAGE_SUMMARY).build();

        // A failed acquisition does not stop construction: the warning is logged, and each later
        // call finds a null client and returns early.
        client = context.getContentResolver().acquireContentProviderClient(guidepostsUri);

        if (client == null) {
            LogUtils.log(this, Log.WARN, "Failed to acquire content provider client.");
        }
    }

    /**
     * Gets the guidepost for specified class name and type of guidepost.
     *
     * @return The guidepost.
     */
    public GuidePost getGuidepost(String className, int guidepostType) {
        // A null result covers three cases: no client, a RemoteException, or no matching row.
        if (!isClientAvailable()) {
            return null;
        }

        final String[] selectionArgs = {className, String.valueOf(guidepostType)};

        Cursor cursor = null;
        try {
            cursor = client.query(guidepostsUri, PROJECTION, SELECTION_CLASS_AND_TYPE, selectionArgs, null);
            // The row is converted before finally closes the cursor, so every value is read while
            // the cursor is still open.
            return cursorToFirstGuidepost(cursor);
        } catch (RemoteException e) {
            LogUtils.log(this, Log.ERROR, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Gets a list of guidepost for specified class name and type of guidepost.
     *
     * @param className the specified class name needs to be associated with a guidepost.
     * @param guidepostType the type of guidepost.
     *
     * @return list the guidepost list.
     */
    public List<GuidePost> getGuideposts(String className, int guidepostType) {
        // Null means no client or a remote failure; an empty list means no rows matched or the
        // provider returned a null cursor.
        if (!isClientAvailable())
            return null;

        // Selection arguments are strings, so the type goes in as its decimal text, e.g. 3 becomes
        // "3".
        final String[] selectionArguments = {className, String.valueOf(guidepostType)};
        Cursor cursor = null;
        try {
            cursor = client.query(guidepostsUri, PROJECTION, SELECTION_CLASS_AND_TYPE, selectionArguments, null);

            return cursorToGuideposts(cursor);
        } catch (RemoteException e) {
            LogUtils.log(this, Log.ERROR, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Gets a list of guidepost for specified class name.
     *
     * @param className the specified class name needs to be associated with a guidepost.
     *
     * @return list the guidepost list.
     */
    public List<GuidePost> getGuidepostsByClass(String className) {
        if (!isClientAvailable()) {
            return null;
        }

        final String[] selectionArgs = {className};

        Cursor cursor = null;
        try {
            cursor = client.query(guidepostsUri, PROJECTION, SELECTION_CLASS_NAME, selectionArgs, null);

            return cursorToGuideposts(cursor);
        } catch (RemoteException e) {
            LogUtils.log(this, Log.ERROR, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Used for detecting whether database connection is established.
     *
     * @return <code>true</code> if database connection is established, <code>false</code> otherwise
     */
    public boolean isConnected() {
        // Only checks that a client is held; it is true from a successful construction until close
        // and does not contact the provider.
        return (client != null);
    }

    /**
     * Gets a list of guidepost for specified package name.
     *
     * @param packageName The specified package name needs to be associated with a guidepost.
     * @return list The guidepost list.
     */
    public List<GuidePost> getGuidepostsByPackage(String packageName) {
        if (!isClientAvailable())
            return null;

        final String[] selectionArgs = {packageName};

        Cursor cursor = null;
        try {
            cursor = client.query(guidepostsUri, PROJECTION, SELECTION_PACKAGE_NAME, selectionArgs, null);

            return cursorToGuideposts(cursor);
        } catch (RemoteException e) {
            LogUtils.log(this, Log.ERROR, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Gets a list of all guidepost.
     *
     * @return List the guidepost list.
     */
    public List<GuidePost> getAllGuideposts() {
        if (!isClientAvailable()) {
            return null;
        }

        Cursor cursor = null;
        try {
            // A null selection with null arguments returns every row, and a null sort order leaves
            // the row order to the provider.
            cursor = client.query(guidepostsUri, PROJECTION, null, null, null);

            return cursorToGuideposts(cursor);
        } catch (RemoteException e) {
            LogUtils.log(this, Log.ERROR, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Turns every row into a GuidePost and skips rows whose conversion returns null. A null cursor
     * gives an empty list, not null.
     */
    private List<GuidePost> cursorToGuideposts(Cursor cursor) {
        if (cursor == null) {
            return Collections.emptyList();
        }

        // A negative count is clamped to 0, because ArrayList throws IllegalArgumentException for
        // a negative initial capacity.
        final int initialCapacity = Math.max(cursor.getCount(), 0);
        final List<GuidePost> guideposts = new ArrayList<GuidePost>(initialCapacity);
        // The cursor starts before the first row, so moveToNext visits each row once.
        while (cursor.moveToNext()) {
            final GuidePost guidepost = cursorToGuidepost(cursor);
            if (guidepost != null) {
                guideposts.add(guidepost);
            }
        }

        // Callers get a read-only view; add or remove on it throws UnsupportedOperationException.
        return Collections.unmodifiableList(guideposts);
    }

    private GuidePost cursorToFirstGuidepost(Cursor cursor) {
        if (cursor == null) {
            return null;
        }

        // On an empty cursor moveToFirst returns false and leaves the cursor after the last row,
        // so cursorToGuidepost logs a warning and returns null.
        cursor.moveToFirst();
        return cursorToGuidepost(cursor);
    }

    /**
     * Gets a list of package summaries.
     *
     * @return List the package summary list.
     */
    public List<PackageLabelInfo> getPackageSummaries() {
        if (!isClientAvailable()) {
            return null;
        }

        Cursor cursor = null;
        try {
            // With a null projection the provider decides the columns; cursorToPackageSummary
            // reads them by position 0 and 1.
            cursor = client.query(packageSummaryUri, null, null, null, null);

            return cursorToPackageSummaries(cursor);
        } catch (RemoteException e) {
            LogUtils.log(this, Log.ERROR, e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    private List<PackageLabelInfo> cursorToPackageSummaries(Cursor cursor) {
        if (cursor == null) {
            return Collections.emptyList();
        }

        final List<PackageLabelInfo> packageSummaries = new LinkedList<PackageLabelInfo>();
        while (cursor.moveToNext()) {
            final PackageLabelInfo packageSummary = cursorToPackageSummary(cursor);
            if (packageSummary != null) {
                packageSummaries.add(packageSummary);
            }
        }

        return Collections.unmodifiableList(packageSummaries);
    }

    private PackageLabelInfo cursorToPackageSummary(Cursor cursor) {
        // Refuses a closed or exhausted cursor instead of reading past the last row.
        if ((cursor == null) || cursor.isClosed() || cursor.isAfterLast()) {
            LogUtils.log(this, Log.WARN, "Failed to get PackageLabelInfo from cursor.");
            return null;
        }

        // The columns are read by position: column 0 holds the package name, column 1 the count.
        final String packageName = cursor.getString(0);
        final int count = cursor.getInt(1);

        return new PackageLabelInfo(packageName, count);
    }

    private GuidePost cursorToGuidepost(Cursor cursor) {
        if ((cursor == null) || cursor.isClosed() || cursor.isAfterLast()) {
            LogUtils.log(this, Log.WARN, "Failed to get label from cursor.");
            return null;
        }

        // The INDEX constants follow the PROJECTION order, so these reads are right only for
        // cursors queried with PROJECTION.
        final long id = cursor.getLong(INDEX_ID);
        final String packageName = cursor.getString(INDEX_PACKAGE_NAME);
        final String viewName = cursor.getString(INDEX_VIEW_NAME);
        final String className = cursor.getString(INDEX_CLASS_NAME);
        final int guidepostType = cursor.getInt(INDEX_GUIDEPOST_TYPE);
        final int packageVersion = cursor.getInt(INDEX_PACKAGE_VERSION);
        final long timestamp = cursor.getLong(INDEX_TIMESTAMP);
        final String text = cursor.getString(INDEX_TEXT);
        final String title = cursor.getString(INDEX_TITLE);
        final int autoSwitch = cursor.getInt(INDEX_AUTO_SWITCH);
        final int autoClick = cursor.getInt(INDEX_AUTO_CLICK);
        // The constructor takes className before viewName, which differs from the column order
        // above.
        return new GuidePost(id, packageName, className, viewName, text, title, autoSwitch, autoClick, guidepostType,
                packageVersion, timestamp);
    }

    /**
     * Inserts a new guidepost.
     *
     * @param guidepost the guidepost that you want to create. The id of the guidepost must be -1.
     * @return The {@link GuidePost} that was created, or <code>null</code> if the creation
     * was not successful.
     */
    public GuidePost insertGuidepost(GuidePost guidepost) {
        LogUtils.log(this, Log.DEBUG, "Inserting guidepost: %s.", guidepost);

        if (guidepost == null) {
            return null;
        }

        final long id = guidepost.getId();

        // Only an id of -1 is accepted, so the provider assigns the new row's id; a guidepost that
        // is already stored is refused with null.
        if (guidepost.getId() != -1L) {
            LogUtils.log(this, Log.WARN, "Cannot insert label with existing ID (id=%d).", id);
            return null;
        }

        if (!isClientAvailable()) {
            return null;
        }

        final ContentValues values = toContentValues(guidepost);

        try {
            final Uri guidepostUri = client.insert(guidepostsUri, values);
            // A null URI means the provider did not insert the row.
            if (guidepostUri == null) {
                LogUtils.log(this, Log.WARN, "Failed to insert guidepost.");
                return null;
            }

            // The returned URI must end in the new row id: .../guideposts/42 gives "42" and then
            // 42. A non-numeric segment makes parseLong throw NumberFormatException, which the
            // catch below does not handle.
            final String idString = guidepostUri.getLastPathSegment();
            final long guidepostId = Long.parseLong(idString);

            // Returns a GuidePost made from the input and the new id; the argument itself is not
            // changed here.
            return new GuidePost(guidepost, guidepostId);
        } catch (RemoteException e) {
            LogUtils.log(this, Log.ERROR, e.toString());
            return null;
        }
    }

    /**
     * Updates an existing guidepost.
     *
     * @param guidepost The guidepost to update. The ID of the guidepost must not be -1.
     * @return <code>true</code> if successful.
     */
    public boolean updateGuidepost(GuidePost guidepost) {
        LogUtils.log(this, Log.DEBUG, "Updating guidepost: %s.", guidepost);

        if (guidepost == null) {
            return false;
        }

        if (!isClientAvailable()) {
            return false;
        }

        long id = guidepost.getId();

        // -1 marks a guidepost that was never stored, so there is no row to address.
        if (id == -1L) {
            LogUtils.log(this, Log.WARN, "Cannot update guidepost with no ID.");
            return false;
        }

        // update by ID.
        final Uri uri = ContentUris.withAppendedId(guidepostsUri, id);
        final ContentValues values = toContentValues(guidepost);

        try {
            // The id in the URI selects the row, so selection and arguments stay null. The result
            // is true only if at least one row changed; an id that no longer exists gives 0 and
            // false.
            return (client.update(uri, values, null, null) > 0);
        } catch (RemoteException e) {
            LogUtils.log(this, Log.ERROR, e.toString());
            return false;
        }
    }

    /**
     * Deletes a guidepost.
     *
     * @param id The ID of the guidepost to delete.
     * @return <code>true</code> if successful.
     */
    public boolean deleteGuidepost(long id) {
        LogUtils.log(this, Log.DEBUG, "Deleting label: %s.", id);

        if (!isClientAvailable()) {
            return false;
        }

        // -1 is the never-stored marker, so there is nothing to delete.
        if (id == -1L) {
            LogUtils.log(this, Log.WARN, "Cannot delete label with no ID.");
            return false;
        }

        final Uri uri = ContentUris.withAppendedId(guidepostsUri, id);

        try {
            // True only if the provider reports at least one deleted row.
            return (client.delete(uri, null, null) > 0);
        } catch (RemoteException e) {
            LogUtils.log(this, Log.ERROR, e.toString());
            return false;
        }
    }

    /**
     * Leaves out _id, so the provider assigns it on insert and an update never rewrites it. Every
     * other column in PROJECTION is written.
     */
    private static ContentValues toContentValues(GuidePost guidepost) {
        final ContentValues values = new ContentValues();
        values.put(COLUMN_PACKAGE_NAME, guidepost.getPackageName());
        values.put(COLUMN_CLASS_NAME, guidepost.getClassName());
        values.put(COLUMN_VIEW_NAME, guidepost.getViewName());
        values.put(COLUMN_GUIDEPOST_TYPE, guidepost.getGuidepostType());
        values.put(COLUMN_PACKAGE_VERSION, guidepost.getPackageVersion());
        values.put(COLUMN_TIMESTAMP, guidepost.getTimestamp());
        values.put(COLUMN_TEXT, guidepost.getText());
        values.put(COLUMN_TITLE, guidepost.getTitle());
        values.put(COLUMN_AUTO_SWITCH, guidepost.getAutoSwitch());
        values.put(COLUMN_AUTO_CLICK, guidepost.getAutoClick());
        return values;
    }

    /**
     * Closes a content provider client and cleanup resources.
     */
    public void close() {
        // The client is released and then nulled, so a second close only logs the warning from
        // isClientAvailable.
        if (isClientAvailable()) {
            client.release();
            client = null;
        }
    }

    /**
     * Logs a warning on each refusal, so a missing client shows up once per attempted call.
     */
    private boolean isClientAvailable() {
        if (client == null) {
            LogUtils.log(this, Log.WARN,
                    "Aborting operation: the client failed to initialize or already shut down.");
            return false;
        }

        return true;
    }

}
