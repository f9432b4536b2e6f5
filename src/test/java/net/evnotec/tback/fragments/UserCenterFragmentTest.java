/*
 * Logs a user out through UserCenterFragment. With a user logged in, the fg view is visible.
 * Clicking it opens a confirmation dialog, and its positive button logs out. After the main looper
 * runs, UserManager reports no login, the hl view shows, and fg is hidden.
 */
package net.evnotec.tback.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.android.tback.R;

import net.evnotec.server.ServerRule;
import net.evnotec.tback.user.UserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class UserCenterFragmentTest {

    @Test
    public void logsOut() {
        ServerRule.loggedIn(71, "13000130000");
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        UserCenterFragment fragment = new UserCenterFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();
        // Visibility of fg while logged in is the baseline that the last assert reverses.
        assertEquals(View.VISIBLE, root.findViewById(R.id.fg).getVisibility());

        root.findViewById(R.id.fg).performClick();
        // The click only opens the confirmation dialog; logout happens when its positive button is
        // pressed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the logout before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserManager.isLogin());
        assertEquals(View.VISIBLE, root.findViewById(R.id.hl).getVisibility());
        // isShown is false if fg or any parent is hidden, so this covers the logged-out layout as
        // a whole.
        assertFalse(root.findViewById(R.id.fg).isShown());
    }
}
