/*
 * Connects a new service before each test, changes one speech setting, sends an event, and checks
 * what the text-to-speech shadow, toast or log received. A setting is changed by tapping a row on
 * its real screen or by writing the stored value. pick creates a list's row views before clicking
 * one. focus builds a node, fires its focus event and returns the last spoken text. Both idle the
 * main looper, so the service's posted work has run before the assertions.
 */
package com.google.android.marvin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import net.evnotec.tback.activity.MoreSetting.DeveloperSettingActivity;
import net.evnotec.tback.activity.MoreSetting.LogLevelSettingActivity;
import net.evnotec.tback.activity.MoreSetting.VoiceDodgeSettingActivity;
import net.evnotec.tback.activity.SpeechEngineSetting.ModeActivity;
import net.evnotec.tback.activity.SpeechEngineSetting.StyleActivity;
import net.evnotec.tback.activity.SpeechOrderSettingActivity;
import net.evnotec.tback.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

/** The speech settings, picked on their screens, change what the connected service speaks. */
@RunWith(RobolectricTestRunner.class)
public class SpeechSettingsTest {

    private TalkBackService service;

    @Before
    public void connectService() {
        service = TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
    }

    /** Taps a row of a settings list, as a user does. */
    private static void pick(Class<? extends Activity> screen, int position, int listId) {
        ListView list = Robolectric.setupActivity(screen).findViewById(listId);
        // Creates the row views first, so the row at position exists when it is clicked.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pick(Class<? extends Activity> screen, int position) {
        // Most speech screens hold their list under R.id.f_. The developer screen is picked with
        // android.R.id.list instead.
        pick(screen, position, R.id.f_);
    }

    /** Sends the focus event of a node and returns what was spoken. */
    private String focus(String className, String text) {
        AccessibilityNodeInfo node = AccessibilityNodeInfo.obtain();
        node.setClassName(className);
        node.setText(text);
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        shadowOf(event).setSourceNode(node);
        service.onAccessibilityEvent(event);
        shadowOf(Looper.getMainLooper()).idle();
        // Reads from the most recently created text-to-speech instance, and returns only its
        // latest utterance.
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    @Test
    public void speechOrderPutsTheControlTypeBeforeOrAfterTheTextOrLeavesItOut() {
        // Rows 0, 1 and 2 give, in turn, type before text, text before type, and text alone.
        String[] spoken = {"按钮，确定", "确定，按钮", "确定"};
        for (int i = 0; i < spoken.length; i++) {
            pick(SpeechOrderSettingActivity.class, i);
            assertEquals(spoken[i], focus("android.widget.Button", "确定"));
            // The type is only spoken: copying takes the control's own text.
            assertEquals("确定", service.getFeedbackController().getRecognizedText().getText().toString());
        }
    }

    @Test
    public void separateVolumeChannelSpeaksOnTheAccessibilityStream() {
        // Text with a null class name is still spoken. By default no stream parameter is passed.
        focus(null, "确定");
        assertFalse(ShadowTextToSpeech.getLastParams().containsKey(TextToSpeech.Engine.KEY_PARAM_STREAM));
        // The switch of 播报设置 and 个性化 (MyCheckBoxPreference) saves its state under its key.
        SharedPrefUtils.getSharedPreferences(service).edit()
                .putBoolean(service.getString(R.string.a9x), true).commit();
        focus(null, "确定");
        assertEquals(AudioManager.STREAM_ACCESSIBILITY,
                ShadowTextToSpeech.getLastParams().getInt(TextToSpeech.Engine.KEY_PARAM_STREAM));
    }

    @Test
    public void speechVolumeIsTheChosenShareOfTheEngineVolume() {
        // Picking row 3 must leave the engine volume key at its default of 50.
        pick(VoiceDodgeSettingActivity.class, 3);
        assertEquals(50, PreferenceHelper.getInt(service, "sp_key_engine_volume_type", 50));
        focus(null, "确定");
        // The engine volume's default (0.50) at 25 %.
        assertEquals(0.125f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);
    }

    @Test
    public void shownSpeechOutputToastsEachSpokenText() {
        focus(null, "取消");
        assertNull(ShadowToast.getTextOfLatestToast());
        // Row 1 of the developer list turns on the toasts; the earlier focus on 取消 shows that none
        // appeared before it.
        pick(DeveloperSettingActivity.class, 1, android.R.id.list);
        focus(null, "确定");
        assertEquals("确定", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logLevelDropsLowerMessagesFromTheNextOn() {
        // The pref keyed by R.string.a3g, formatted with TYPE_VIEW_CLICKED, is set to true, so
        // that click events produce a log line.
        SharedPrefUtils.getSharedPreferences(service).edit()
                .putBoolean(service.getString(R.string.a3g, AccessibilityEvent.TYPE_VIEW_CLICKED), true).commit();
        pick(LogLevelSettingActivity.class, 6);
        ShadowLog.clear();
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
        assertEquals(1, ShadowLog.getLogsForTag("TalkBackService").size());
        pick(LogLevelSettingActivity.class, 0);
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_CLICKED));
        // The log is not cleared between the two clicks. A count that stays at 1 shows that under
        // row 0 the second click logged nothing.
        assertEquals(1, ShadowLog.getLogsForTag("TalkBackService").size());
    }

    @Test
    public void builtInEngineReadsLettersAndCharactersOneByOne() {
        // With mode row 1 and style row 1, the built-in engine spells letters, digits and CJK
        // characters one by one, and each space between groups becomes a single separator.
        pick(ModeActivity.class, 1);
        pick(StyleActivity.class, 1);
        assertEquals("a b c 1 2 3 你 好", focus(null, "abc 123 你好"));
    }
}
