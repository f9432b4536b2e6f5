/*
 * Plays tutorial sounds with two MediaPlayers: a looping sound that startLoop begins and a one-off
 * end sound. When the end sound finishes, its completion listener releases both players; after
 * that, startLoop does nothing and isPlaying reports false.
 */
package net.evnotec.tback.tutorial;

import android.content.Context;
import android.media.MediaPlayer;

import com.android.tback.R;

public class TutorialSoundPlayer {
    private MediaPlayer loopPlayer;
    private MediaPlayer endPlayer;

    public TutorialSoundPlayer(Context context) {
        // MediaPlayer.create returns null when it fails, which is why every method checks its
        // player for null before using it.
        loopPlayer = MediaPlayer.create(context, R.raw.a2);
        endPlayer = MediaPlayer.create(context, R.raw.m);
        loopPlayer.setLooping(true);
    }

    public void startLoop() {
        if (loopPlayer != null) {
            loopPlayer.start();
        }
    }

    public boolean isPlaying() {
        return loopPlayer != null ? loopPlayer.isPlaying() : false;
    }

    public void playEndSound() {
        if (endPlayer != null) {
            endPlayer.start();
            endPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    endPlayer.release();
                    endPlayer = null;
                    loopPlayer.stop();
                    loopPlayer.release();
                    loopPlayer = null;
                }
            });
        }
    }
}
