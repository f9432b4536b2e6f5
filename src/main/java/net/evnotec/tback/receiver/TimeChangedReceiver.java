/*
 * onReceive does nothing; the class is driven only through startAlarm and stopAlarm. On Android N
 * and later, startAlarm sets an alarm clock three minutes ahead whose PendingIntent starts
 * TalkBackService. On every version it plays a bundled sound once at zero volume. stopAlarm
 * removes queued handler messages, cancels the alarm and stops the stream.
 */
package net.evnotec.tback.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;

public class TimeChangedReceiver extends BroadcastReceiver {
    private boolean playing = false;
    private SoundPool soundPool;
    private int soundId;
    private int streamId;
    private PendingIntent alarmIntent;
    private TimeChangedHandler handler;
    private Context context;

    public TimeChangedReceiver(Context context) {
        // At most 10 simultaneous streams on the music stream; 0 is the sample-rate quality
        // argument.
        soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
        handler = new TimeChangedHandler(context);
        this.context = context;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }

    public void startAlarm() {
        Intent intent = new Intent(context, TalkBackService.class);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so each call replaces
        // the previous alarm and stopSound cancels it.
        alarmIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // 180000 ms is three minutes after now; below Android N no alarm is set, but the sound
            // still plays.
            AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 180000, alarmIntent);
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(alarmClockInfo, alarmIntent);
        }
        handler.play();
    }

    public void stopAlarm() {
        handler.cancel();
    }

    private void stopSound() {
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarmIntent);
        // SoundPool returns 0 when playback did not start, so 0 means there is no stream to stop.
        if (streamId != 0) {
            soundPool.stop(streamId);
        }
        playing = false;
    }

    private void playSound(Context context) {
        // The first call loads the sound asynchronously and plays it in the load callback, which
        // stores soundId so later calls play it directly.
        if (soundId == 0) {
            soundPool.load(context, R.raw.l, 1);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                    // Left and right volume 0, priority 0, no looping, normal rate.
                    streamId = soundPool.play(sampleId, 0, 0, 0, 0, 1);
                    soundId = sampleId;
                }
            });
        } else {
            streamId = soundPool.play(soundId, 0, 0, 0, 0, 1);
        }
        playing = true;
    }

    private class TimeChangedHandler extends Handler {
        private static final int MSG_ALARM = 1;
        private Context context;

        public TimeChangedHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            play();
        }

        public void play() {
            // Runs directly on the calling thread; no message is sent.
            playSound(context);
        }

        public void cancel() {
            removeMessages(MSG_ALARM);
            stopSound();
        }
    }
}
