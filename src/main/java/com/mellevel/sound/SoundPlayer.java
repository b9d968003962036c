/*
 * Plays one looping sound from a SoundPool, picking it by comparing input levels against ascending
 * threshold tables. loadSounds must run first, since it creates the pool and the id list that
 * playback uses. update turns its inputs into a sound index and either stops playback or hands the
 * index to playSoundIndex. currentIndex and streamId track the single live stream, so one sound
 * plays at a time and repeating the same index keeps the loop running. pause, resume and release
 * act on the whole pool.
 */
package com.mellevel.sound;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;
import android.util.Log;

import java.io.IOException;

public class SoundPlayer {

    /**
     * Ascending thresholds read by indexOfLevel; a sound index is the last threshold a value
     * reaches.
     */
    static final double[] levelsPrimary = {0.04, 0.18, 0.32, 0.45, 0.59, 0.73, 0.86};
    static final double[] levelsSecondary = {0.005, 0.04, 0.17, 0.45, 0.59, 0.73, 0.86};
    static final double[] levelsTertiary = {0.000005, 0.015, 0.046, 0.117, 0.259, 0.529};
    /**
     * Five six-entry threshold curves; in curve mode 2, update blends two neighbouring curves by
     * zNorm into blendedLevels.
     */
    double[] curveStart = {0.05, 0.06,  0.08, 0.12, 0.47, 0.72};
    double[] curveLow = {0.05, 0.09,  0.18, 0.4, 0.66, 0.82};
    double[] curveMid = {0.05, 0.2,  0.35, 0.52, 0.69, 0.85};
    double[] curveHigh = {0.05, 0.4,  0.58, 0.69, 0.79, 0.9};
    double[] curveTop = {0.05, 0.5,  0.6, 0.7, 0.8, 0.9};

    /**
     * Written only in curve mode 2 and kept between calls; it is logged on every update, so it
     * shows zeros until that mode runs.
     */
    double[] blendedLevels = {0.0, 0.0,  0.0, 0.0, 0.0, 0.0};

    /**
     * rightVolume is never changed here, so playback goes to the left channel only.
     */
    private float leftVolume = 0.5f, rightVolume = 0.0f;
    private int[] soundIds = new int[0];
    private SoundPool soundPool = null;
    private int maxStreams  = 1;
    private int streamId    = -1;  // stream id created by last call to soundPool.play
    private AudioManager audioManager = null;
    /**
     * -1 while nothing plays; playSoundIndex compares against it so that asking for the same index
     * again does not restart the loop.
     */
    private int currentIndex = -1;
    private MediaPlayer mediaPlayer = null;

    public SoundPlayer(float leftVol) {

        leftVolume = leftVol;
    }

    /**
     * Scans left to right and stops at the first threshold above sLevel, so the result is the last
     * index reached, or -1 below the first entry. Example: 0.40 in levelsPrimary gives 2, since
     * 0.32 <= 0.40 < 0.45.
     */
    private int indexOfLevel(double[] levelList, double sLevel) {

        int index = -1;
        for (int i=0; i<levelList.length; i++) {
            if (sLevel >= levelList[i]) index = i; else break;
        }

        return index;
    }

    public void stop() {
        // Resetting both trackers lets the next playSoundIndex start the same index again.
        if (streamId != -1 ) {
            Log.d("Audio Jack", "  Stop playing streamID is " + streamId );
            soundPool.stop(streamId);
            currentIndex = -1;
            streamId = -1;
        }
    }

    // Picks a sound index from the duty ratio; in curve mode 2 the index comes from level curves
    // blended by zNorm instead. Plays that sound, or stops when no level is reached.
    public void update( double sLevel, double dutyRatio, double zNorm, double curveMode ) {
        int soundIndex;

        // The exponent 9^zNorm / 3 is 1/3 at zNorm 0, 1 at 0.5 and 3 at 1. Example: dutyRatio 0.25
        // at zNorm 0.5 stays 0.25, giving index 1; at zNorm 0 it becomes about 0.63, giving index
        // 4.
        double dist = Math.pow(9,zNorm) / 3.0;
        double sLevelX = Math.pow(dutyRatio, dist);
        soundIndex = indexOfLevel(levelsPrimary, sLevelX);
        if (curveMode == 2.0) {

            double[] upperCurve;
            double[] lowerCurve;
            double weight;
            // zNorm picks a quarter band, and weight is its position inside that band from 0 to 1;
            // zNorm above 1 pushes weight past 1 and extends beyond curveTop. Example: zNorm 0.375
            // blends curveLow and curveMid half and half, giving 0.145 for entry 1.
            if (zNorm < 0.25) {

                lowerCurve = curveStart;
                upperCurve = curveLow;
                weight = zNorm * 4.0;
            } else if (zNorm < 0.50) {

                lowerCurve = curveLow;
                upperCurve = curveMid;
                weight = (zNorm - 0.25) * 4.0;
            } else if (zNorm < 0.75) {

                lowerCurve = curveMid;
                upperCurve = curveHigh;
                weight = (zNorm - 0.50) * 4.0;
            } else {
                lowerCurve = curveHigh;
                upperCurve = curveTop;
                weight = (zNorm - 0.75) * 4.0;
            }
            for (int i = 0; i < blendedLevels.length; i++) {

                blendedLevels[i] = lowerCurve[i] * (1.0 - weight) + upperCurve[i] * weight;
            }
            // In this mode the index compares the raw sLevel against the blended curve, not
            // sLevelX.
            soundIndex = indexOfLevel(blendedLevels, sLevel);
        }

        // In either mode, a raw level of at least 0.06 still plays index 0 when no threshold was
        // reached.
        if ( soundIndex == -1 && (sLevel >= 0.06 ) ) soundIndex = 0;

        Log.d("Audio Jack", "soundLevelList : " + blendedLevels[0] + " " + blendedLevels[1]
                + " " + blendedLevels[2] +" " + blendedLevels[3] +" " + blendedLevels[4]
                + " " + blendedLevels[5]
        );

        Log.d("Audio Jack", "Play sound index " + soundIndex
                        + " SLevel " + sLevelX
                        + " dutyRatio: " + dutyRatio
                        + " syncCof: " + zNorm
                        + " heightX: " + sLevel);

        if ( soundIndex == -1 ) {
            stop();
        } else
            playSoundIndex( soundIndex );

    }

    public void setVolume(float leftVol) {

        leftVolume = leftVol;
        // Only a stream that is playing gets the new volume; otherwise the stored value is used by
        // the next play call.
        if ( currentIndex != -1) {

            soundPool.setVolume(streamId, leftVolume, rightVolume);
        }
    }

    public void playSoundIndex(int soundIndex) {

        Log.d("Audio Jack", "    try playing index : " + soundIndex + " CurrentID: " + currentIndex );

        Log.d("Audio Jack", "    WHS try playing index : " + soundIndex + " CurrentID: " + currentIndex );
        Log.d("Audio Jack", "    WHS try soundIndex : " + soundIndex + " soundIDList.length: " + soundIds.length );
        // Out-of-range indexes and the index already playing are ignored, so repeated updates with
        // the same result keep one loop running.
        if ( (soundIndex < soundIds.length) && (soundIndex != currentIndex) ) {

            stop();
            Log.d("Audio Jack", "  WHS Start playing ....  soundIDList["+ soundIndex +"] = " + soundIds[soundIndex] );
            // Priority 1, loop -1 (endless) and rate 1.0, so the sound repeats until stop is
            // called.
            streamId = soundPool.play(soundIds[soundIndex], leftVolume, rightVolume, 1, -1, 1.0f);
            currentIndex = soundIndex;
            Log.d("Audio Jack", "   WHS streamID playing  is " + streamId + " leftVolume: " + leftVolume + " rightVolume: " + rightVolume);
        }
    }

    /**
     * Loads soundName + i + ".ogg", prefixed with "48" when the output rate contains 48000.
     * Example: "tone" with 2 at 48 kHz loads "48tone0.ogg" and "48tone1.ogg". Loading is
     * asynchronous and the listener only logs, so nothing here waits for it. A file that fails to
     * open leaves its id at 0.
     */
    public void loadSounds(String soundName, int soundCount, Context context) {

        AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        String strSamplingRate = manager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        String strMinBuffer = manager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        Log.d("Audio Jack", " Sampling rate  : " + strSamplingRate + " strMinBuffer:  " + strMinBuffer );
        // Lollipop and later build the pool from audio attributes; older versions use the legacy
        // constructor with maxStreams streams on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes audioAttrib = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttrib)
                    .build();
            Log.d("Audio Jack", " create New sound pool   ");
        }
        else
        {
            Log.d("Audio Jack", " create old sound pool   ");
            soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC, 0);
        }
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.d("Audio Jack", " loading sound done: " + sampleId);
            }
        });
        // Replaces the previous id list; its length sets which indexes playSoundIndex accepts.
        soundIds = new int[soundCount];
        AssetFileDescriptor fd;
        for (int i=0; i<soundCount; i++) {

            String strSound = soundName + i + ".ogg";

            if (strSamplingRate.contains("48000"))
                strSound = "48" + strSound;

            Log.d("Audio Jack", "SoundPool loading sound ... " + strSound);
            try {
                fd = context.getResources().getAssets().openFd(strSound);
                soundIds[i] = soundPool.load(fd, 1);
                Log.d("Audio Jack", "    soundIDList[" + i + "] = " + soundIds[i]);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void pause() {
        // The null check lets pause and resume run before loadSounds or after release without
        // effect; autoPause acts on every active stream in the pool.
        if (soundPool != null)
            soundPool.autoPause();
    }

    public void resume() {
        if (soundPool != null)
            soundPool.autoResume();

    }

    public void release() {

        // Emptying the id list makes playSoundIndex reject every index until loadSounds runs
        // again.
        if (soundPool != null) {

            stop();
            soundPool.release();
            soundPool = null;
            soundIds = new int[0];
        }
    }
}
