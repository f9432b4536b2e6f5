/*
 * Plays one SoundPool sample on a background thread through AsyncTask. It uses the same volume on
 * both channels, priority 0, no looping and the given rate.
 */
package com.android.talkback;

import android.media.SoundPool;
import android.os.AsyncTask;

public class SoundPlayTask extends AsyncTask<Void, Void, Boolean> {
    private float rate;
    private SoundPool soundPool;
    private float volume;
    private int soundId;

    public SoundPlayTask(SoundPool pool, int soundId, float volume, float rate) {
        soundPool = pool;
        this.soundId = soundId;
        this.volume = volume;
        this.rate = rate;
    }

    protected Boolean doInBackground(Void... params) {
        // SoundPool.play returns stream ID 0 when playback fails, so true means a stream started.
        return Boolean.valueOf(soundPool.play(soundId, volume, volume, 0, 0, rate) != 0);
    }
}
