package com.lordabex.timeclock;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;

/**
 * Plays the app's five sounds as generated tones, so no sound files are needed:
 * 0 scan, 1 error, 2 click, 3 checked in, 4 checked out.
 */
public class SoundPlayer {
    private SoundPlayer() {}

    private static final int VOLUME = 80;

    // Tone type and length in ms, indexed by the sound number.
    private static final int[][] TONES = {
            {ToneGenerator.TONE_PROP_BEEP, 120},
            {ToneGenerator.TONE_SUP_ERROR, 500},
            {ToneGenerator.TONE_CDMA_PIP, 60},
            {ToneGenerator.TONE_PROP_ACK, 300},
            {ToneGenerator.TONE_PROP_BEEP2, 300},
    };

    /**
     * An unknown sound number plays nothing. A device that has no tone generator free (it throws
     * when created) also stays silent rather than breaking the screen that asked for the sound.
     */
    public static void playSound(int sound, Context context) {
        if (sound < 0 || sound >= TONES.length) {
            return;
        }
        final ToneGenerator generator;
        try {
            generator = new ToneGenerator(AudioManager.STREAM_MUSIC, VOLUME);
        } catch (RuntimeException e) {
            return;
        }
        int durationMs = TONES[sound][1];
        generator.startTone(TONES[sound][0], durationMs);
        // Each tone has its own generator, released once the tone has ended.
        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                generator.release();
            }
        }, durationMs + 100);
    }
}
