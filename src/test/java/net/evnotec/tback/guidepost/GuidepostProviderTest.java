/*
 * Checks GuidepostClient end to end through GuidepostProvider: insert, lookups by class and mode,
 * by class, by package, then update, per-package summaries and delete. A second case writes a
 * version-1 database file by hand and opens it with the provider's DatabaseHelper. This shows the
 * upgrade adds the autoClick column, fills it with 10001 and keeps autoSwitch.
 */
package net.evnotec.tback.guidepost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GuidepostProviderTest {

    /**
     * Shared with the other guidepost tests. Every post gets the same text, title and options 101
     * and 10001; only package, page, view and mode vary.
     */
    static GuidePost post(String pkg, String page, String view, int mode) {
        return new GuidePost(pkg, page, view, "文本", "标题", 101, 10001, mode, 1, 1L);
    }

    @Test
    public void clientQueriesInsertsUpdatesDeletesAndSummarises() {
        Context context = RuntimeEnvironment.getApplication();
        GuidepostClient client = new GuidepostClient(context, GuidepostProvider.AUTHORITY);
        // insertGuidepost returns the stored post with its id, which the update and delete below
        // rely on.
        GuidePost a = client.insertGuidepost(post("p.a", "p.a.Main", "p.a:id/x", 1));
        client.insertGuidepost(post("p.a", "p.a.Main", "p.a:id/y", 2));
        client.insertGuidepost(post("p.b", "p.b.Call", "p.b:id/z", 1));

        assertEquals("p.a:id/x", client.getGuidepost("p.a.Main", 1).getViewName());
        // Lookup is by class and mode. p.b.Call has only a mode-1 post, so asking for mode 2 gives
        // null.
        assertNull(client.getGuidepost("p.b.Call", 2));
        assertEquals(2, client.getGuidepostsByClass("p.a.Main").size());
        assertEquals(2, client.getGuidepostsByPackage("p.a").size());
        assertEquals(1, client.getGuideposts("p.b.Call", 1).size());

        // Moving a to mode 2 puts two posts in mode 2 on p.a.Main.
        a.setMode(2);
        a.setSecondOption(1000);
        assertTrue(client.updateGuidepost(a));
        List<GuidePost> second = client.getGuideposts("p.a.Main", 2);
        assertEquals(2, second.size());
        // The value set through setSecondOption is read back through getAutoClick, so the two
        // names share one column.
        assertEquals(1000, client.getGuidepostsByPackage("p.a").get(0).getAutoClick());

        List<PackageLabelInfo> summary = client.getPackageSummaries();
        // There are two packages: p.a comes first with 2 posts and p.b follows with 1.
        assertEquals("p.a", summary.get(0).getPackageName());
        assertEquals(2, summary.get(0).getCount());
        assertEquals(1, summary.get(1).getCount());

        assertTrue(client.deleteGuidepost(a.getId()));
        // Deleting a by id leaves 2 of the 3 inserted posts.
        assertEquals(2, client.getAllGuideposts().size());
    }

    @Test
    public void upgradeFromVersionOneAddsAutoClick() {
        Context context = RuntimeEnvironment.getApplication();
        // The file is created at the provider's database path, so the helper below opens it
        // instead of a new one.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                context.getDatabasePath(GuidepostProvider.DATABASE_NAME), null);
        // This version-1 table has no autoClick column; autoSwitch holds 100 for the single row.
        old.execSQL("CREATE TABLE guideposts (_id INTEGER PRIMARY KEY, packageName TEXT, viewName TEXT,"
                + " className TEXT, guidepostType INTEGER, packageVersion INTEGER, timestamp INTEGER,"
                + " text TEXT, title TEXT, autoSwitch INTEGER)");
        old.execSQL("INSERT INTO guideposts (packageName, viewName, className, guidepostType, autoSwitch)"
                + " VALUES ('p', 'p:id/v', 'p.Main', 1, 100)");
        old.setVersion(1);
        old.close();

        GuidepostProvider.DatabaseHelper helper = new GuidepostProvider.DatabaseHelper(context);
        // Opening the helper upgrades the version-1 file before the query runs.
        Cursor cursor = helper.getReadableDatabase().query(GuidepostContract.TABLE_NAME,
                GuidepostContract.PROJECTION, null, null, null, null, null);
        cursor.moveToFirst();
        assertEquals(10001, cursor.getInt(GuidepostContract.INDEX_AUTO_CLICK));
        assertEquals(100, cursor.getInt(GuidepostContract.INDEX_AUTO_SWITCH));
        cursor.close();
        // The stored version is 2 after the upgrade, so opening the file again would not repeat
        // it.
        assertEquals(2, helper.getReadableDatabase().getVersion());
    }
}
