/*
 * Covers two things a connected TalkBackService sets up. One is an alarm whose PendingIntent
 * targets the service itself and that is cancelled on unbind. The other applies while the a71
 * preference is on: a proximity listener that, during a call, turns the speakerphone on when the
 * phone is moved away and lets the sensor go when the call ends.
 */
package net.evnotec.tback.receiver;

import static com.google.android.marvin.talkback.TalkBackServiceTest.connect;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ServiceReceiversTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void keepAliveAlarmIsSetWhileConnectedAndCancelledOnUnbind() {
        ServiceController<TalkBackService> controller = Robolectric.buildService(TalkBackService.class);
        connect(controller);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        // Exactly one alarm is expected, so connecting must not schedule it twice.
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(TalkBackService.class.getName(), shadowOf(alarms.getScheduledAlarms().get(0).operation)
                .getSavedIntent().getComponent().getClassName());

        // Called directly with a null intent, so cancelling the alarm must not rely on the intent.
        controller.get().onUnbind(null);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void phoneAwayFromTheEarInACallTurnsTheSpeakerOn() {
        // Written and committed before the service connects, so the setting is on from the start.
        SharedPrefUtils.getSharedPreferences(context).edit().putBoolean(context.getString(R.string.a71), true).commit();
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
        // The sensor is added before connect so the service has a proximity sensor to register
        // with.
        shadowSensors.addSensor(proximity);
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        connect(Robolectric.buildService(TalkBackService.class));

        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        // A reading of 0 must leave the speaker off, while the reading of 5 that follows must
        // switch it on.
        shadowSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {0f}).build());
        assertFalse(audio.isSpeakerphoneOn());
        shadowSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(proximity).setValues(new float[] {5f}).build());
        assertTrue(audio.isSpeakerphoneOn());

        // The call ends: the sensor is let go.
        shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        // The idle call state alone, with no further sensor event, must unregister every listener.
        assertTrue(shadowSensors.getListeners().isEmpty());
    }
}
