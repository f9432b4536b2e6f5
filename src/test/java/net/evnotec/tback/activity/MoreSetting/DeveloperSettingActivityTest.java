/*
 * Two checks on developer settings. The first ticks one event type in
 * TalkBackDumpAccessibilityEventActivity, sees the count in DeveloperSettingActivity's row 3
 * summary and in the launch of that screen, then confirms the service logs only the ticked type.
 * The second turns on the row 2 option through its confirm dialog, and checks that the tick
 * survives a pause and resume. It then checks that a second click turns the option off in the
 * shared preferences.
 */
package net.evnotec.tback.activity.MoreSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.talkback.TalkBackDumpAccessibilityEventActivity;
import com.android.tback.R;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import net.evnotec.tback.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DeveloperSettingActivityTest {

    @Test
    public void eventFilterLogsOnlyTickedTypes() {
        TalkBackService service =
                TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        PreferenceHelper.setInt(service, "sp_key_log_level_type", 6);
        Activity filter = Robolectric.setupActivity(TalkBackDumpAccessibilityEventActivity.class);
        // The first child of the content view holds one row per event type. The first child of its
        // first row is a CheckBox, which is ticked here.
        ViewGroup boxes = (ViewGroup) ((ViewGroup) filter.findViewById(android.R.id.content))
                .getChildAt(0);
        ((CheckBox) ((ViewGroup) boxes.getChildAt(0)).getChildAt(0)).performClick();

        Activity developer = Robolectric.setupActivity(DeveloperSettingActivity.class);
        ListView list = developer.findViewById(android.R.id.list);
        // populateItems creates the preference rows so getChildAt returns them.
        shadowOf(list).populateItems();
        TextView summary = list.getChildAt(3).findViewById(android.R.id.summary);
        assertEquals("已选择（1）个事件", summary.getText().toString());
        shadowOf(list).performItemClick(3);
        assertEquals(TalkBackDumpAccessibilityEventActivity.class.getName(),
                shadowOf(developer).getNextStartedActivity().getComponent().getClassName());

        // Clearing the log first means only the two events below are counted.
        ShadowLog.clear();
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_FOCUSED));
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
        // Of a focus event and a click event, only the click is logged, so the first box stands
        // for TYPE_VIEW_CLICKED.
        assertEquals(1, ShadowLog.getLogsForTag("TalkBackService").size());
        assertEquals(true, ShadowLog.getLogsForTag("TalkBackService").get(0).msg
                .contains("TYPE_VIEW_CLICKED"));
    }

    @Test
    public void treeDebugKeepsItsSavedStateAndTurnsOff() {
        ActivityController<DeveloperSettingActivity> c = Robolectric.buildActivity(DeveloperSettingActivity.class).setup();
        ListView list = c.get().findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the pause and resume, the looper is drained and the rows are rebuilt, so the
        // checkbox shows the saved state.
        c.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        assertTrue(((CheckBox) list.getChildAt(2).findViewById(android.R.id.checkbox)).isChecked());
        shadowOf(list).performItemClick(2);
        // The default of true means this passes only if false was actually stored under
        // R.string.a9r.
        assertFalse(SharedPrefUtils.getSharedPreferences(c.get()).getBoolean(c.get().getString(R.string.a9r), true));
    }
}
