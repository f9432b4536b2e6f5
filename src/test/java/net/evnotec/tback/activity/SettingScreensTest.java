/*
 * Exercises the settings screens the way a user does. Each test opens a screen through a shared
 * helper, taps rows of its list, and checks the stored preference, the started activity or the
 * shown text. The helpers set an activity up fully, drain the main looper, and lay a list out at a
 * fixed size so that each row index matches its child view. All tests read the same default shared
 * preferences that the screens write to.
 */
package net.evnotec.tback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import net.evnotec.tback.activity.GestureManageSetting.GestureManageActivity;
import net.evnotec.tback.activity.GestureManageSetting.GestureValueSettingActivity;
import net.evnotec.tback.activity.GestureManageSetting.GestureValueSettingSensitivityActivity;
import net.evnotec.tback.activity.MoreSetting.AboutUsActivity;
import net.evnotec.tback.activity.MoreSetting.LogLevelSettingActivity;
import net.evnotec.tback.activity.MoreSetting.OcrSelectorActivity;
import net.evnotec.tback.activity.MoreSetting.ShakeSettingActivity;
import net.evnotec.tback.activity.MoreSetting.ShortcutMenuSettingActivity;
import net.evnotec.tback.activity.MoreSetting.SuspendResumeSettingActivity;
import net.evnotec.tback.activity.MoreSetting.TranslateApiSettingActivity;
import net.evnotec.tback.activity.MoreSetting.UpdateLogActivity;
import net.evnotec.tback.activity.MoreSetting.VoiceDodgeSettingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(context);

    /**
     * setup() runs create, start and resume and makes the window visible. Idling afterwards runs
     * anything the screen posted during that sequence, such as populating its list.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static <T extends Activity> T open(Class<T> type) {
        return open(type, null);
    }

    /** Lays the list out, so that its rows are its children. */
    static ListView layout(ListView list) {
        // Width is exactly 480 and height at most 4000, which is tall enough for every row of
        // these short lists to be laid out as a child.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    /** Taps a row of the screen's list as a user does. */
    static View tapRow(ListView list, int position) {
        // The list is unscrolled and fully laid out, so the child index equals the adapter
        // position. A position past the last row gives null here.
        View row = layout(list).getChildAt(position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    @Test
    public void singleChoiceScreensStoreThePickedOptionAndShowIt() {
        TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        // Each entry pairs a single-choice screen with the integer preference key its choice is
        // stored under. Two of the keys come from string resources.
        Object[][] screens = {
                {EffectSchemeSettingActivity.class, "sp_key_volume_effects_type"},
                {EffectsVolumActivity.class, "sp_key_sound_scheme"},
                {SpeechOrderSettingActivity.class, "sp_key_speaking_sequence_type"},
                {SystemNotificationSettingActivity.class, "sp_key_speaking_notification_speaking_type"},
                {LogLevelSettingActivity.class, "sp_key_log_level_type"},
                {OcrSelectorActivity.class, context.getString(R.string.a8h)},
                {TranslateApiSettingActivity.class, context.getString(R.string.a9f)},
                {SuspendResumeSettingActivity.class, "sp_key_restart_type"},
                {ShakeSettingActivity.class, "sp_key_shake_speaking_type"},
                {VoiceDodgeSettingActivity.class, "sp_key_voice_dodge_type"},
        };
        for (Object[] screen : screens) {
            @SuppressWarnings("unchecked")
            Activity activity = open((Class<? extends Activity>) screen[0]);
            // Row 1 is the second option, so the stored value must be 1. The default of -1 below
            // makes an absent key fail, and the key is used as the failure message so the failing
            // screen is named.
            tapRow((ListView) activity.findViewById(R.id.f_), 1);
            assertEquals(screen[1].toString(), 1, prefs.getInt((String) screen[1], -1));
            // Picking an option closes the screen.
            assertTrue(activity.isFinishing());

            @SuppressWarnings("unchecked")
            Activity reopened = open((Class<? extends Activity>) screen[0]);
            ListView list = layout((ListView) reopened.findViewById(R.id.f_));
            assertEquals("已选中", list.getChildAt(1).findViewById(R.id.ip).getContentDescription());
            assertEquals("未选中", list.getChildAt(0).findViewById(R.id.ip).getContentDescription());
        }
        // The service connected at the start announces each pick, so the last spoken text is the
        // selected description.
        assertEquals("已选中", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                .getLastSpokenText());
    }

    @Test
    public void effectsScreenTogglesVibrationAndOpensItsSubScreens() {
        EffectsSettingActivity activity = open(EffectsSettingActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        // The default comes from the same boolean resource, so before holds the effective value
        // even when nothing has been stored yet.
        boolean before = prefs.getBoolean(context.getString(R.string.a_0),
                context.getResources().getBoolean(R.bool.j));
        tapRow(list, 2);
        assertEquals(!before, prefs.getBoolean(context.getString(R.string.a_0), before));

        tapRow(list, 0);
        // getNextStartedActivity removes the intent it returns, so the second check sees only the
        // activity started by the tap on row 1.
        assertEquals(EffectSchemeSettingActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        tapRow(list, 1);
        assertEquals(EffectsVolumActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkboxListsSaveTheTappedRow() {
        AutoSpeakingQQAndWeiChatMsgActivity auto = open(AutoSpeakingQQAndWeiChatMsgActivity.class);
        tapRow((ListView) auto.findViewById(android.R.id.list), 0);
        // With a default of true, this passes only if false was written. The other key must stay
        // unwritten, so a tap changes only its own row's key.
        assertFalse(prefs.getBoolean("sp_key_auto_speaking_qq", true));
        assertFalse(prefs.contains("sp_key_auto_speaking_weichat"));

        ShortcutMenuSettingActivity shortcuts = open(ShortcutMenuSettingActivity.class);
        tapRow((ListView) shortcuts.findViewById(android.R.id.list), 2);
        // After row 2 of the shortcut menu is tapped, these two gesture values are stored as "0"
        // and "1".
        assertEquals("0", prefs.getString("sp_key_gesture_value_2", null));
        assertEquals("1", prefs.getString("sp_key_gesture_value_3", null));
    }

    @Test
    public void gestureScreenSetsAndResetsTheGestureActions() {
        GestureManageActivity activity = open(GestureManageActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        String[] labels = context.getResources().getStringArray(R.array.a5);
        String[] values = context.getResources().getStringArray(R.array.a6);

        // Row 0 opens the value picker and passes the gesture's preference key as an extra.
        tapRow(list, 0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(GestureValueSettingActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(context.getString(R.string.a5g), pick.getStringExtra(GestureManageActivity.GESTURE_KEY));

        // The picker is opened with the exact intent the manage screen sent. Its chosen value is
        // then handed back through receiveResult as an OK result, as the system would do on
        // return.
        GestureValueSettingActivity valueScreen = open(GestureValueSettingActivity.class, pick);
        tapRow((ListView) valueScreen.findViewById(R.id.f_), 1);
        Intent result = shadowOf(valueScreen).getResultIntent();
        assertEquals(values[1], result.getStringExtra(GestureManageActivity.GESTURE_VALUE));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, result);
        assertEquals(values[1], prefs.getString(context.getString(R.string.a5g), null));
        // Laying the list out again makes the refreshed row views its children, so row 0's summary
        // shows labels[1], the label paired with values[1].
        layout(list);
        assertEquals(labels[1], ((TextView) list.getChildAt(0).findViewById(android.R.id.summary))
                .getText().toString());

        // The sensitivity row sits at the last index of array m. The row after it opens a
        // confirmation dialog whose positive button resets the gestures.
        int sensitivityRow = context.getResources().getStringArray(R.array.m).length - 1;
        tapRow(list, sensitivityRow);
        assertEquals(GestureValueSettingSensitivityActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        tapRow(list, sensitivityRow + 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is drained after the positive tap, before the first gesture's default value
        // is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(context.getString(GestureManageActivity.GESTURE_DEFAULT_VALUE_RES_IDS[0]),
                prefs.getString(context.getString(R.string.a5g), null));
    }

    @Test
    public void aboutAndUpdateLogShowTheVersionAndTheLog() {
        AboutUsActivity about = open(AboutUsActivity.class);
        // The version label is the string resource followed by "1.0".
        assertEquals(context.getString(R.string.v6) + "1.0",
                ((TextView) about.findViewById(R.id.d7)).getText().toString());

        // Pausing and resuming after setup runs the screen's resume path a second time. The entry
        // count must still equal the number of log lines afterwards.
        UpdateLogActivity log = Robolectric.buildActivity(UpdateLogActivity.class).setup().pause().resume().get();
        assertEquals(context.getString(R.string.acb, "1.0"),
                ((TextView) log.findViewById(R.id.fa)).getText().toString());
        LinearLayout entries = log.findViewById(R.id.fb);
        String[] lines = context.getResources().getStringArray(R.array.ak);
        assertEquals(lines.length, entries.getChildCount());
        // Each entry is the log line prefixed by two ideographic spaces.
        assertEquals("　　" + lines[0], ((TextView) entries.getChildAt(0)).getText().toString());
    }
}
