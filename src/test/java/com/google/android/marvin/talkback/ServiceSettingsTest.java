/*
 * Drives a connected service through its suspend, restart, vibration, sound, dimming, sensor and
 * debugging settings, and checks each effect through Robolectric shadows. A setting is changed
 * either by tapping its row on the real settings screen or by writing the stored value directly.
 * Each change is followed by idling the main looper, so broadcasts, posted work and listeners run
 * before the assertion. The service, root node and gesture helpers come from MenuTestBase. Tests
 * that restart the service put the new one back into the shared service field.
 */
package com.google.android.marvin.talkback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.talkback.ContextMenuItem;
import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import net.evnotec.tback.activity.MoreSetting.DeveloperSettingActivity;
import net.evnotec.tback.activity.MoreSetting.MoreSettingActivity;
import net.evnotec.tback.activity.PersonalizationActivity;
import net.evnotec.tback.ocr.OcrRecognizeActivity;
import net.evnotec.tback.util.PreferenceHelper;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

/** The feedback, screen and suspend settings, as the connected service follows them. */
@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsTest extends MenuTestBase {

    /** Opens the preference screen; with click, taps the preference's row. */
    private static Preference preference(Class<? extends Activity> screen, int keyRes, boolean click) {
        Activity activity = Robolectric.setupActivity(screen);
        // Runs the work posted while the screen was created, so the list is read only after that
        // work is done.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = activity.findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            // Only Preference items are compared, and only by key against the string of keyRes.
            // The scan covers every adapter position, visible or not, and the first match wins.
            if (item instanceof Preference && activity.getString(keyRes).equals(((Preference) item).getKey())) {
                if (click) {
                    // The click goes through the ListView, so the preference's own click handling
                    // runs. The idle after it lets what that handling posts reach the service
                    // before the caller asserts.
                    shadowOf(list).performItemClick(i);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                return (Preference) item;
            }
        }
        // A missing key fails the test here instead of returning null to the caller.
        throw new AssertionError("no preference");
    }

    private void screenOn() {
        // The idle that follows lets the screen-on receiver run before the caller checks the
        // state.
        service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void suspendedServiceResumesWhenTheScreenOrTheLockScreenShows() {
        // With no restart type saved, a screen-on alone brings a suspended service back.
        service.getServiceController().suspendService();
        screenOn();
        assertEquals(TalkBackService.SERVICE_STATE_ACTIVE, TalkBackService.getServiceState());

        // With type 1, a screen-on while the keyguard is unlocked leaves the service suspended.
        // Only after the shadow reports the keyguard locked does the next screen-on resume it.
        PreferenceHelper.setInt(service, "sp_key_restart_type", 1);
        service.getServiceController().suspendService();
        screenOn();
        assertEquals(TalkBackService.SERVICE_STATE_SUSPENDED, TalkBackService.getServiceState());
        shadowOf((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        screenOn();
        assertEquals(TalkBackService.SERVICE_STATE_ACTIVE, TalkBackService.getServiceState());
    }

    @Test
    public void suspendedServiceResumesOnlyFromItsNotification() throws Exception {
        // With type 2, tapping the R.string.a3e row suspends the service and a screen-on does not
        // resume it. The posted notification is then the only way back.
        PreferenceHelper.setInt(service, "sp_key_restart_type", 2);
        preference(PersonalizationActivity.class, R.string.a3e, true);
        screenOn();
        assertEquals(TalkBackService.SERVICE_STATE_SUSPENDED, TalkBackService.getServiceState());

        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Sending the content intent of the first posted notification resumes the service, and the
        // notification is removed, leaving none.
        shadowOf(notifications).getAllNotifications().get(0).contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TalkBackService.SERVICE_STATE_ACTIVE, TalkBackService.getServiceState());
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void serviceSwitchShowsOnAfterARestartAndLetsOcrThrough() {
        // Tapping the R.string.a3e row suspends the service, as the next assertion shows.
        preference(PersonalizationActivity.class, R.string.a3e, true);
        assertEquals(TalkBackService.SERVICE_STATE_SUSPENDED, TalkBackService.getServiceState());
        service.onDestroy();
        // The root is set again because it was set on the destroyed instance's shadow, not on the
        // new one.
        service = TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        shadowOf(service).setRootInActiveWindow(root);
        // click is false so that reading the row does not toggle it. After the restart the switch
        // must show checked.
        assertTrue(((TwoStatePreference) preference(PersonalizationActivity.class, R.string.a3e, false)).isChecked());

        // In OCR mode, after six seconds of main-looper time, the gesture must still start
        // OcrRecognizeActivity.
        selectMode(ContextMenuItem.OCR);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(gesture(R.string.gesture_mode_action_previous));
        assertEquals(OcrRecognizeActivity.class.getName(),
                shadowOf(service).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exploreByTouchChosenWhileOffIsFollowedAtConnect() {
        // The service is destroyed first, so the choice is made while it is off and the system's
        // touch exploration setting is on.
        service.onDestroy();
        Settings.Secure.putInt(service.getContentResolver(), Settings.Secure.TOUCH_EXPLORATION_ENABLED, 1);
        // Tapping the R.string.a3i row opens a confirmation dialog. Accepting it is the choice
        // that the later connect must follow.
        preference(MoreSettingActivity.class, R.string.a3i, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The fake host connection owns this info object. Flags the service sets at connect are
        // copied back into it, so the check below sees what the service wrote.
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        info.flags = AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        TalkBackServiceTest.connectWithInfo(info, 43);
        assertEquals(0, info.flags & AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE);
    }

    /** A gesture held long enough for the delayed feedback. */
    private void longGesture() {
        // The 200 ms idle lets the delayed feedback for a gesture start fire.
        service.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_GESTURE_DETECTION_START));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @Test
    public void vibrationFeedbackFollowsItsSetting() {
        Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
        // With the setting off, the gesture records no vibration pattern. This check must come
        // before any vibration, because the shadow keeps the last pattern.
        SharedPrefUtils.putBooleanPref(SharedPrefUtils.getSharedPreferences(service), service.getResources(),
                R.string.a_0, false);
        longGesture();
        assertNull(shadowOf(vibrator).getPattern());
        SharedPrefUtils.putBooleanPref(SharedPrefUtils.getSharedPreferences(service), service.getResources(),
                R.string.a_0, true);
        longGesture();
        assertNotNull(shadowOf(vibrator).getPattern());
    }

    @Test
    public void soundEffectsPlayAtTheChosenVolumeAndNotWithNone() {
        // The sound pool is read from the feedback controller by field name, so the playbacks
        // counted are those on the pool the service uses.
        ShadowSoundPool sounds = shadowOf((SoundPool) ReflectionHelpers.getField(service.getFeedbackController(), "soundPool"));
        PreferenceHelper.setInt(service, "sp_key_sound_scheme", 0);
        longGesture();
        // Playback starts only after the shadow reports the resource as loaded. The asserted left
        // volume is 0.5 / 3, about 0.1667, within 0.001.
        sounds.notifyResourceLoaded(R.raw.s, true);
        assertEquals(0.5f / 3, sounds.getResourcePlaybacks(R.raw.s).get(0).leftVolume, 0.001f);

        // After the effects volume type is set to 3, a second gesture adds no playback, so the
        // count stays at the one from before.
        PreferenceHelper.setInt(service, "sp_key_volume_effects_type", 3);
        longGesture();
        assertEquals(1, sounds.getResourcePlaybacks(R.raw.s).size());
    }

    /** The alpha of the service's dim overlay, or -1 without one. */
    private float overlayAlpha() {
        // Scans every view the window manager holds. The last view of accessibility overlay type
        // decides the alpha, and -1 remains when there is none.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        float alpha = -1;
        for (View view : windowManager.getViews()) {
            boolean overlay = ((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
            alpha = overlay ? view.getAlpha() : alpha;
        }
        return alpha;
    }

    private static Sensor addSensor(Context context, int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // The maximum range is set to 5, the far reading the proximity test sends.
        shadowOf(sensor).setMaximumRange(5);
        shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
        return sensor;
    }

    private void sense(Sensor sensor, float... values) {
        // Delivers the event straight to the listeners registered with the shadow sensor manager,
        // then idles so anything they post runs.
        shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE))
                .sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void coveringTheProximitySensorTurnsTheScreenOffWhileItsSettingIsOn() {
        Sensor proximity = addSensor(service, Sensor.TYPE_PROXIMITY);
        // With the R.string.a50 setting on, a reading of 0 puts up a fully opaque overlay (alpha
        // 1), and a reading of 5, the sensor's maximum, takes it away.
        preference(MoreSettingActivity.class, R.string.a50, true);
        sense(proximity, 0);
        assertEquals(1f, overlayAlpha(), 0.001f);
        sense(proximity, 5);
        assertEquals(-1f, overlayAlpha(), 0.001f);
        // Turned off while covered: the screen comes back.
        sense(proximity, 0);
        preference(MoreSettingActivity.class, R.string.a50, true);
        assertEquals(-1f, overlayAlpha(), 0.001f);
    }

    @Test
    public void savedDimLevelIsAppliedAtConnectAndRemovedAtStop() {
        // The dim level is saved before the restart so the new connection reads it. A value of 30
        // gives an overlay alpha of 0.3, and destroying that service removes the overlay.
        PreferenceHelper.setInt(service, "sp_key_engine_alpha_type", 30);
        service.onDestroy();
        service = TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        assertEquals(0.3f, overlayAlpha(), 0.001f);
        service.onDestroy();
        assertEquals(-1f, overlayAlpha(), 0.001f);
    }

    @Test
    public void shakingAsHardAsTheChosenLevelReadsTheScreen() {
        Sensor accelerometer = addSensor(service, Sensor.TYPE_ACCELEROMETER);
        add(root, "android.widget.TextView", "标题");
        add(root, "android.widget.Button", "确定");
        // At level 3, an x acceleration of 20 speaks nothing and 22 reads both nodes in order, so
        // the threshold lies between the two.
        PreferenceHelper.setInt(service, "sp_key_shake_speaking_type", 3);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        sense(accelerometer, 20, 0, 0);
        assertEquals(0, tts.getSpokenTextList().size());
        sense(accelerometer, 22, 0, 0);
        assertEquals(Arrays.asList("标题", "确定"), tts.getSpokenTextList());

        // Level 0 must unregister the accelerometer listener as soon as the value is saved, with
        // no idle in between.
        PreferenceHelper.setInt(service, "sp_key_shake_speaking_type", 0);
        assertTrue(shadowOf((SensorManager) service.getSystemService(Context.SENSOR_SERVICE)).getListeners().isEmpty());
    }

    @Test
    public void nodeTreeGestureLogsTheWindowWhileDebuggingIsOn() {
        add(root, "android.widget.Button", "确定");
        Activity developer = Robolectric.setupActivity(DeveloperSettingActivity.class);
        ListView list = developer.findViewById(android.R.id.list);
        // populateItems creates the row views so that row 2 can be clicked. The positive button of
        // the dialog it opens confirms the choice.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A freshly created screen proves the choice was stored: row 2's checkbox is checked.
        ListView reopened = Robolectric.setupActivity(DeveloperSettingActivity.class).findViewById(android.R.id.list);
        shadowOf(reopened).populateItems();
        assertTrue(((CheckBox) reopened.getChildAt(2).findViewById(android.R.id.checkbox)).isChecked());

        // The log level (LogLevelSettingActivity) keeps INFO messages from VERBOSE (6) on.
        PreferenceHelper.setInt(service, "sp_key_log_level_type", 6);
        // Logs are cleared so that the entry at index 1 comes from the gesture. It must be an
        // indented line, starting with two spaces, that holds the button's text.
        ShadowLog.clear();
        assertTrue(gesture(R.string.aah));
        assertTrue(ShadowLog.getLogsForTag("TalkBackService").get(1).msg.startsWith("  "));
        assertTrue(ShadowLog.getLogsForTag("TalkBackService").get(1).msg.contains("确定"));
    }
}
