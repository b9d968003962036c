/*
 * Robolectric tests of DccActivity's Analog tab that act like a user and read the output through a
 * TrackDevice. Each test clears the ControllerState singleton and attaches the device before the
 * activity is built, then stops the coder afterwards so no writer thread outlives it. Helpers open
 * the tab, synthesize touch events on the slider and buttons, and poll the device until the pulse
 * train shows the expected amplitude and duty. The checks cover the pulse train, the pointer and
 * button drawables, the engine sound index, the volume keys, and the audio-route label as headset
 * and Bluetooth broadcasts arrive.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.mellevel.sound.SoundPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Analog tab (issue 8, jobs 1-7; job 5 in SoundScreenTest): what the user does there and what reaches the track. */
@RunWith(RobolectricTestRunner.class)
public class AnalogTabTest {
    /**
     * Encoder's amplitude for level 0.5: 0.5 * 32767 = 16383.5, truncated by the short cast.
     */
    private static final int LEVEL = 16383;   // the default track level 0.5 of full scale
    private ActivityController<DccActivity> ac;
    private DccActivity a;
    private View tab;
    private TrackDevice track;

    @Before
    public void freshState() throws Exception {
        // Clears the singleton before the device is attached and any activity reads it.
        ReflectionHelpers.setStaticField(ControllerState.class, "instance", null);
        track = TrackDevice.attach();
    }

    @After
    public void stopSignal() {
        if (ControllerState.getInstance().getCoder() != null) ControllerState.getInstance().getCoder().stop();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds and starts DccActivity, switches to the Analog tab and keeps its fragment view in
     * tab.
     */
    private void open() {
        ac = Robolectric.buildActivity(DccActivity.class).setup();
        a = ac.get();
        // idle() lets the tab's fragment transaction commit before its view is fetched.
        a.findViewById(R.id.Analog).performClick();
        idle();
        tab = a.getSupportFragmentManager().findFragmentById(R.id.maincontent).getView();
    }

    private static void touch(View v, int action, float y) {
        long t = SystemClock.uptimeMillis();
        // x is fixed at 5; only y matters on the vertical slider.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 5, y, 0));
    }

    /**
     * Touch down and up instead of performClick, for controls that act on their touch listener.
     */
    private void tap(int id) {
        touch(tab.findViewById(id), MotionEvent.ACTION_DOWN, 5);
        touch(tab.findViewById(id), MotionEvent.ACTION_UP, 5);
        idle();
    }

    /** Drags the speed slider to a step (0..30) as a finger does: a few steps per move. */
    private void slide(int to) {
        VerticalSeekBar bar = tab.findViewById(R.id.verticalSeekbar);
        int p = bar.getProgress();
        // Step p sits at height * (30 - p + 0.5) / 30 from the top, the middle of its band. On a
        // 300-pixel bar, step 15 is at y = 155 and step 30 at y = 5.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getHeight() * (30 - p + 0.5f) / 30);
        while (p != to) {
            // At most 3 steps per move: going from 0 to 15 takes moves to 3, 6, 9, 12 and 15.
            p += Math.max(-3, Math.min(3, to - p));
            touch(bar, MotionEvent.ACTION_MOVE, bar.getHeight() * (30 - p + 0.5f) / 30);
        }
        touch(bar, MotionEvent.ACTION_UP, 0);
        // Checks that releasing the finger left the bar on the target step.
        assertEquals(to, bar.getProgress());
        idle();
    }

    /**
     * Rotation in degrees of the pointer view.
     */
    private float pointer() {
        return tab.findViewById(R.id.analogpointer).getRotation();
    }

    private int background(int id) {
        return shadowOf(tab.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private String route() {
        return ((TextView) tab.findViewById(R.id.audioOutput)).getText().toString();
    }

    /** Waits until the track carries this pulse train (signed amplitude, duty) and two pulses gave its period. */
    private void awaitPulses(int amplitude, double duty) throws InterruptedException {
        // Polls every 20 ms for up to 3 s until the amplitude is within 1 and the duty within
        // 0.01, with a period measured. The asserts after the loop report the values if it timed
        // out.
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end
                && (Math.abs(track.amplitude() - amplitude) > 1 || Math.abs(track.duty() - duty) > 0.01 || track.period() == 0)) {
            Thread.sleep(20);
        }
        assertEquals(amplitude, track.amplitude(), 1);
        assertEquals(duty, track.duty(), 0.01);
    }

    private boolean signalRunning() throws InterruptedException {
        // A running signal adds frames within 300 ms; a stopped one adds none.
        long f = track.frames();
        Thread.sleep(300);
        return track.frames() > f;
    }

    @Test
    public void job1_sliderDrivesThePulseTrainAndThePointer() throws Exception {
        open();
        slide(15);   // default curve: exponent 2, so half travel is a quarter duty
        awaitPulses(LEVEL, 0.25);
        // 44100 / 100 = 441 samples per period, the length of one Encoder block.
        assertEquals(441, track.period());   // 100 Hz
        // The asserts put the pointer at -90 at rest, -45 at quarter duty and 90 at full duty, so
        // it sweeps 180 degrees over the duty range.
        assertEquals(-45f, pointer(), 0.01f);
        slide(30);
        awaitPulses(LEVEL, 1.0);
        assertEquals(90f, pointer(), 0.01f);
    }

    @Test
    public void job2_directionButtonsSwitchPolarityAtTheSameSpeed() throws Exception {
        open();
        slide(15);
        // Reversing keeps the duty and flips the sign of the amplitude.
        tab.findViewById(R.id.anareverseBn).performClick();
        awaitPulses(-LEVEL, 0.25);
        assertEquals(R.drawable.anareverseon, background(R.id.anareverseBn));
        assertEquals(R.drawable.anaforwardoff, background(R.id.anaforwardBn));
        tab.findViewById(R.id.anaforwardBn).performClick();
        awaitPulses(LEVEL, 0.25);
        assertEquals(R.drawable.anaforewardon, background(R.id.anaforwardBn));
    }

    @Test
    public void job3_stopButtonStartsAndStopsTheSignal() throws Exception {
        open();
        tap(R.id.anastop);
        assertTrue(ControllerState.getInstance().isPowerOn());
        assertEquals(R.drawable.soundstopon, background(R.id.anastop));
        assertTrue(signalRunning());
        assertEquals(0, track.amplitude());   // running, speed 0: silence
        slide(15);
        awaitPulses(LEVEL, 0.25);
        tap(R.id.anastop);
        assertFalse(ControllerState.getInstance().isPowerOn());
        assertEquals(R.drawable.soundstopoff, background(R.id.anastop));
        // After the second tap the signal stops, and the pointer and slider return to rest.
        assertFalse(signalRunning());
        assertEquals(-90f, pointer(), 0.01f);
        assertEquals(0, ((VerticalSeekBar) tab.findViewById(R.id.verticalSeekbar)).getProgress());
    }

    /** The phone's audio output rate; Robolectric leaves it at 0, so AudioManager would report none. */
    @Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
    public static class OutputRate44100 extends ShadowAudioSystem {
        @Implementation
        protected static int getPrimaryOutputSamplingRate() {
            return 44100;
        }
    }

    @Test
    @Config(shadows = OutputRate44100.class)
    public void job4_engineSoundFollowsTheSliderAndStopsAtZero() throws Exception {
        // DC operation settings: steam ("SL_") sound, linear curve
        File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "DCOperationSetting.srl");
        // Written before open() so the tab reads these saved settings when it is created.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(new ArrayList<>(Arrays.asList(1, 1)));
        }
        open();
        slide(15);
        // With the linear curve, step 15 of 30 gives duty 0.5 instead of 0.25.
        awaitPulses(LEVEL, 0.5);   // linear curve
        SoundPlayer sound = ControllerState.getInstance().getEngineSound();
        // Seven sound ids. The asserts put the index at 3 for step 15, 6 for step 30 and -1 for
        // step 0.
        assertEquals(7, ((int[]) ReflectionHelpers.getField(sound, "soundIds")).length);
        assertEquals(3, (int) ReflectionHelpers.getField(sound, "currentIndex"));
        slide(30);
        assertEquals(6, (int) ReflectionHelpers.getField(sound, "currentIndex"));
        slide(0);
        assertEquals(-1, (int) ReflectionHelpers.getField(sound, "currentIndex"));
    }

    @Test
    public void job6_volumeKeysChangeMusicVolumeAndBar() {
        AudioManager am = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // Set before open() so the bar is filled from it when the tab is created.
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 12, 0);
        open();
        ProgressBar bar = tab.findViewById(R.id.anavolbar);
        assertEquals(12, bar.getProgress());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(13, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(13, bar.getProgress());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Two down presses from 13 give 11 on both the stream and the bar.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(11, am.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(11, bar.getProgress());
    }

    @Test
    public void job7_routeLabelShowsSpeakerHeadphonesOrBluetooth() throws Exception {
        // Sticky, so the receiver the tab registers on open gets state 0 at once and the route
        // starts on the speaker.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        open();
        assertEquals(a.getString(R.string.AudioOutput) + " Speaker", route());
        // The text color the label uses for the speaker route.
        assertEquals(0xfff50606, ((TextView) tab.findViewById(R.id.audioOutput)).getCurrentTextColor());
        slide(3);   // starting on the speaker warns that no adapter is on the jack
        // ShadowDialog keeps the latest dialog shown; null would mean no warning appeared.
        assertNotNull(ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals(a.getString(R.string.AudioOutput) + " Headphones", route());
        assertTrue(ControllerState.getInstance().isAudioPortConnected());
        a.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        idle();
        assertEquals(a.getString(R.string.AudioOutput) + " BluetoothA2DPOutput", route());
    }

    /** Issue 25.2: after the screen goes off and on, the tab still follows the headset jack. */
    @Test
    public void routeFollowsTheJackAfterPauseAndResume() {
        open();
        ac.pause().resume();
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertEquals(a.getString(R.string.AudioOutput) + " Headphones", route());
    }

    /** Issue 25.17: headphones pulled with the adapter on: Bluetooth only with an A2DP device connected. */
    @Test
    public void jackPulledShowsBluetoothOnlyWithADevice() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Shadow.newInstanceOf creates the profile object without running its real constructor.
        BluetoothA2dp a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        open();
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(a.getString(R.string.AudioOutput) + " Speaker", route());
        assertFalse(ControllerState.getInstance().isAudioPortConnected());
        // Once a device is connected, the same unplug broadcast yields the Bluetooth label instead
        // of Speaker.
        shadowOf(a2dp).addDevice(adapter.getRemoteDevice("00:11:22:33:44:55"), BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp); // the app closed the last one
        a.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertEquals(a.getString(R.string.AudioOutput) + " BluetoothA2DPOutput", route());
    }

    /** Issue 25.20: after a rotation the volume keys still reach the Analog tab. */
    @Test
    public void volumeKeyReachesTheTabAfterRotation() {
        open();
        // recreate() gives a new activity and new views, so the tab view is fetched again.
        a = ac.recreate().get();
        tab = a.getSupportFragmentManager().findFragmentById(R.id.maincontent).getView();
        ProgressBar bar = tab.findViewById(R.id.anavolbar);
        int before = bar.getProgress();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // One volume-up press raises the bar by one.
        assertEquals(before + 1, bar.getProgress());
    }

    /** Issue 15.2: the DCC tab drives the track after the Analog tab ran. */
    @Test
    public void dccTabSendsAfterTheAnalogTab() throws Exception {
        open();
        // Runs the Analog tab first, so the DCC tab takes over from a coder that already ran.
        slide(20);
        a.findViewById(R.id.DCC).performClick();
        idle();
        View dcc = a.getSupportFragmentManager().findFragmentById(R.id.maincontent).getView();
        ((VerticalSeekBar) dcc.findViewById(R.id.verticalDccSeekbar)).setProgress(15);
        // Waits for a three-byte speed packet to address 3 whose step is above 1, since in the
        // 128-step byte 0 is stop and 1 is emergency stop.
        assertTrue(track.waitFor(p -> p.length == 3 && p[0] == 3 && (p[2] & 0x7F) > 1, 3000));
    }
}
