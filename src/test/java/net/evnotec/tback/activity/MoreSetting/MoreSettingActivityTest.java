/*
 * Clicks rows of MoreSettingActivity's preference list, found by key. A row bound to a screen must
 * start DeveloperSettingActivity. A checkable row must store true under its key in the shared
 * preferences.
 */
package net.evnotec.tback.activity.MoreSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MoreSettingActivityTest {

    /**
     * Finds the row by preference key rather than by position. Items that are not Preferences are
     * skipped, and a key with no row ends in an AssertionError.
     */
    private static void clickRow(Activity activity, String key) {
        // Drains the looper first so the list has its items.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof android.preference.Preference
                    && key.equals(((android.preference.Preference) item).getKey())) {
                shadowOf(list).performItemClick(i);
                // Drains again so work posted by the click, such as starting a screen, has
                // happened before returning.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void boundPreferenceOpensItsScreen() {
        Activity activity = Robolectric.setupActivity(MoreSettingActivity.class);
        clickRow(activity, activity.getString(R.string.a7f));
        assertEquals(DeveloperSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void tickedPreferenceIsReadBackFromTheSettings() {
        Activity activity = Robolectric.setupActivity(MoreSettingActivity.class);
        clickRow(activity, activity.getString(R.string.a50));
        // The default of false means this passes only if the click wrote true.
        assertTrue(SharedPrefUtils.getSharedPreferences(activity)
                .getBoolean(activity.getString(R.string.a50), false));
    }
}
