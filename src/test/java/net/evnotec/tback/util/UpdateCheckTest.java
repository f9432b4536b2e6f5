/*
 * Runs VersionChecker against the server of ServerRule and waits until the code it stores under
 * KEY_CODE arrives, then lets UpdateManager act on it. When the server answers a newer code, a
 * dialog appears whose positive button opens the release URL. When it answers the same code,
 * checkUpdate(true) shows neither dialog nor toast, and checkUpdate(false) shows a toast.
 */
package net.evnotec.tback.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.android.utils.SharedPrefUtils;

import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void newerReleaseOnTheServerIsOffered() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new VersionChecker(activity).check();
        // check answers asynchronously, so the stored code is polled; 2 is the code the server
        // answers in this test.
        ServerRule.await(() -> SharedPrefUtils.getSharedPreferences(activity)
                .getInt(VersionChecker.KEY_CODE, 0) == 2);

        new UpdateManager(activity).checkUpdate(true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work on the main looper run before the started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(StubServer.latestVersion.getString("url"), view.getDataString());
    }

    @Test
    public void sameReleaseIsNotOfferedAndOnlyAskedChecksSaySo() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before the check, so the server answers code 1 and the stored code becomes 1.
        StubServer.latestVersion.put("versionCode", 1);
        new VersionChecker(activity).check();
        ServerRule.await(() -> SharedPrefUtils.getSharedPreferences(activity)
                .getInt(VersionChecker.KEY_CODE, 0) == 1);

        new UpdateManager(activity).checkUpdate(true);
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
        new UpdateManager(activity).checkUpdate(false);
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());
    }
}
