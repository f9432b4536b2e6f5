/*
 * Covers the speech engine screens: the progress screens for speed, pitch and volume, the choice
 * screens for role, mode and style, and the switch to a third-party engine. The screens write
 * settings to preferences, and the effects are then observed on the platform text-to-speech
 * shadow. The shadow's last instance and its private parameter bundle are read through reflection.
 * Preferences persist across screens within a test, so later asserts depend on the values that
 * earlier steps stored.
 */
package net.evnotec.tback.activity.SpeechEngineSetting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;

import com.android.tback.R;
import com.android.utils.SynthProxyFactory;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import net.evnotec.tback.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EngineSettingScreensTest {

    /** Speaks through a new engine and returns the text the system speech got. */
    private static String speak(String text) {
        // A new engine is created on each call, so it reads the preferences as they stand at that
        // moment. Idling the looper lets the text reach the shadow before it is read back.
        SynthProxyFactory.create(RuntimeEnvironment.getApplication()).b(text, "");
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText();
    }

    private static int engineParam(String key) {
        // The private mParams bundle of the last created instance holds the rate and pitch that
        // instance was given.
        Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
        return params.getInt(key);
    }

    private static void pick(Class<? extends Activity> screen, int position) {
        Activity activity = Robolectric.setupActivity(screen);
        ListView list = activity.findViewById(R.id.f_);
        // populateItems builds the rows so that performItemClick can find the row at the given
        // position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void progressScreensSetSpeedPitchAndVolume() {
        for (Class<? extends Activity> screen :
                new Class[] {SpeedActivity.class, ToneActivity.class, VolumeActivity.class}) {
            Activity activity = Robolectric.setupActivity(screen);
            // On each screen, el and then en are tapped. After the loop, speed and pitch are both
            // stored as 3276.
            activity.findViewById(R.id.el).performClick();
            activity.findViewById(R.id.en).performClick();
        }
        // 55 % of the raw range -32768..32767
        assertEquals(3276, PreferenceHelper.getInt(RuntimeEnvironment.getApplication(), "sp_key_engine_speed_type", 0));
        assertEquals(3276, PreferenceHelper.getInt(RuntimeEnvironment.getApplication(), "sp_key_engine_pitch_type", 0));
        speak("好");
        // The delta of 1 allows for rounding in the rate and pitch set from the stored values.
        assertEquals(110, engineParam(TextToSpeech.Engine.KEY_PARAM_RATE), 1);
        assertEquals(110, engineParam(TextToSpeech.Engine.KEY_PARAM_PITCH), 1);
        // Volume is not in mParams. It travels in the per-utterance parameters that the shadow
        // records.
        assertEquals(0.55f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0.001f);

        // Cancel puts back the value the screen started with.
        Activity volume = Robolectric.setupActivity(VolumeActivity.class);
        volume.findViewById(R.id.el).performClick();
        volume.findViewById(R.id.em).performClick();
        // The loop already stored 3276 for volume, so after el and then em the value is still
        // 3276, the value this instance started with.
        assertEquals(3276, PreferenceHelper.getInt(volume, "sp_key_engine_volume_type", 0));
    }

    @Test
    public void choiceScreensSetRoleModeAndStyle() {
        pick(RoleActivity.class, 2);
        pick(ModeActivity.class, 1);
        pick(StyleActivity.class, 1);
        // Role row 2 stores 51 and style row 1 stores 0. The style default of 1 makes the check
        // fail if nothing was stored.
        assertEquals(51, PreferenceHelper.getInt(RuntimeEnvironment.getApplication(), "sp_key_engine_role_type", 0));
        assertEquals(0, PreferenceHelper.getInt(RuntimeEnvironment.getApplication(), "sp_key_engine_style_type", 1));
        // Letters one by one, and one character at a time.
        assertEquals("a b 你 好", speak("ab你好"));
    }

    @Test
    public void thirdPartyEngineLeavesTheServiceSpeechAtSystemSettings() {
        TalkBackService service =
                TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        Activity speed = Robolectric.setupActivity(SpeedActivity.class);
        speed.findViewById(R.id.el).performClick();
        speed.findViewById(R.id.en).performClick();
        // One utterance goes out while the internal engine is still selected, right after speed
        // has been changed.
        service.getFeedbackController().speak("取消", 0, 0, null);
        Activity activity = Robolectric.setupActivity(SpeechEngineSettingActivity.class);
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(list).populateItems();
        // Row 1 of the engine list selects the third-party engine and leaves the static
        // useInternalSynth flag false.
        shadowOf(list).performItemClick(1);
        assertFalse(SynthProxyFactory.useInternalSynth);

        service.getFeedbackController().speak("确定", 0, 0, null);
        // The service's own platform engine is read from its speech controller. After the switch
        // it receives the text but no rate or pitch keys, even though speed was changed earlier in
        // this test.
        TextToSpeech system = ReflectionHelpers.getField(service.getSpeechController(), "tts");
        assertEquals("确定", shadowOf(system).getLastSpokenText());
        Bundle params = ReflectionHelpers.getField(system, "mParams");
        assertFalse(params.containsKey(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertFalse(params.containsKey(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }
}
