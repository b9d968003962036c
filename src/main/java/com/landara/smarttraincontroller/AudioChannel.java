/*
 * Pairs one streaming AudioTrack with a volume and a playing flag, which playback code reads and
 * sets through plain accessors.
 */
package com.landara.smarttraincontroller;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

class AudioChannel {
    private AudioTrack track;
    private float volume;
    private boolean playing;

    public AudioChannel() {
        // The buffer is the minimum size the platform reports for 44100 Hz, stereo, 16-bit PCM,
        // which is the same format the track below is built with.
        int size = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT);
        track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
        volume = 0.5f;
        playing = false;
    }

    /**
     * Returns the track this channel owns; it is created once, in the constructor, and no method
     * replaces it.
     */
    public AudioTrack getTrack() {
        return track;
    }

    public void setVolume(float vol) {
        volume = vol;
    }

    public void setPlaying(boolean flag) {
        playing = flag;
    }

    public float getVolume() {
        return volume;
    }

    public boolean isPlaying() {
        return playing;
    }
}
