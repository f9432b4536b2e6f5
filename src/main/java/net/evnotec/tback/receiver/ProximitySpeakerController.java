package net.evnotec.tback.receiver;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.util.SpeechHelper;

/**
 * During a call, switches the speakerphone using the proximity sensor. It is off while the phone
 * is near or a headset is used, and on once the phone moves away after having been near.
 * startCallListening registers a call-state listener. Going off-hook resets nearReported and
 * registers the sensor, and going idle unregisters it. Every sensor event first checks a
 * preference. stopCallListening removes both listeners.
 */
public class ProximitySpeakerController implements SensorEventListener {

    public static Boolean speakerOn = false;
    public static Boolean speakerEnabled = true;

    private static String TAG = "TB";
    // 1 once the proximity sensor reported near or a headset was in use
    private static int nearReported = 0;
    private final Context context;
    private final SharedPreferences preferences;
    private TelephonyManager telephonyManager;
    private SensorManager sensorManager;
    private AudioManager audioManager;
    private TelephonyManager phoneStateTelephony;
    private SpeechHelper speechHelper;
    private CallStateListener callStateListener;

    public ProximitySpeakerController(Context context) {
        this.context = context;
        this.preferences = SharedPrefUtils.getSharedPreferences(context);
        this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        this.sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
        this.audioManager = (AudioManager) context.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        this.phoneStateTelephony = (TelephonyManager) TalkBackBridge.getContext().getSystemService(Context.TELEPHONY_SERVICE);
        this.speechHelper = new SpeechHelper(context);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The preference is read on every event; when it is off, the speaker is left as it was.
        if (!isSpeakerEnabled()) return;
        float[] values = event.values;
        if (values == null) return;
        if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
            // values[0] is a distance in centimetres, and exactly 0 is treated as near. Trace: the
            // call starts with the phone away (speaker off); raised to the ear, it reads 0 (off,
            // flag set); lowered again, it turns the speaker on.
            if (!audioManager.isWiredHeadsetOn() && !audioManager.isBluetoothScoOn() && values[0] != 0) {
                if (nearReported == 1) {
                    audioManager.setSpeakerphoneOn(true);
                } else {
                    audioManager.setSpeakerphoneOn(false);
                }
            } else {
                // A wired or Bluetooth headset also sets the flag, so moving away after unplugging
                // turns the speaker on.
                audioManager.setSpeakerphoneOn(false);
                nearReported = 1;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    public void startCallListening() {
        callStateListener = new CallStateListener();
        phoneStateTelephony.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    public void stopCallListening() {
        if (callStateListener != null) {
            phoneStateTelephony.listen(callStateListener, PhoneStateListener.LISTEN_NONE);
            callStateListener = null;
        }
        // Also stops sensor updates when called during a call.
        sensorManager.unregisterListener(this);
    }

    private boolean isSpeakerEnabled() {
        return SharedPrefUtils.getBooleanPref(preferences, context.getResources(),
                R.string.a71, R.bool.z);
    }


    public class CallStateListener extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String phoneNumber) {
            super.onCallStateChanged(state, phoneNumber);
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    // Reset at the start of each call so the speaker stays off until a near
                    // reading or headset is seen.
                    ProximitySpeakerController.nearReported = 0;
                    sensorManager.registerListener(ProximitySpeakerController.this,
                            sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY),
                            SensorManager.SENSOR_DELAY_NORMAL);
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    sensorManager.unregisterListener(ProximitySpeakerController.this);
                    break;
                default:
                    break;
            }
        }
    }
}
