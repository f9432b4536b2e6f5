/*
 * Unticks row 1 of NavigationMenuSettingActivity and checks the two integer preferences behind the
 * navigation menu's items.
 */
package net.evnotec.tback.activity.MoreSetting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;

import net.evnotec.tback.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationMenuSettingActivityTest {

    @Test
    public void untickingARowHidesThatMenuItem() {
        Activity activity = Robolectric.setupActivity(NavigationMenuSettingActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(1);
        // Row 1 is the menu's third item (WORD): 31 leaves it out of the menu.
        assertEquals(31, PreferenceHelper.getInt(activity, "sp_key_navigation_menu_value2", 0));
        // The default of -1 makes this pass only if 0 was actually stored for value1.
        assertEquals(0, PreferenceHelper.getInt(activity, "sp_key_navigation_menu_value1", -1));
    }
}
