/*
 * Robolectric tests that press the DCC activity's sound button (a click on the DCC page, a touch
 * on the Analog tab), build the PlaySoundActivity from the intent it started, and check what the
 * screen sends back. Robolectric starts no activity by itself, so the helpers do the round trip by
 * hand. openSound and startedMusic build each started screen and record its starting intent in the
 * static request map. returnResult later removes that entry and delivers the finished screen's
 * result to its starter, so every opened screen is returned once, and only after it finishes.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/** The sound screen (PlaySoundActivity) as the DCC page and the Analog tab open it (issue 12, jobs 1-3; DCC tab J10, Analog tab job 5). */
@RunWith(RobolectricTestRunner.class)
public class SoundScreenTest {

    /** The intent each screen was started with, as its starter sent it (to hand its result back). */
    private static final Map<Activity, Intent> request = new HashMap<>();

    /**
     * Kept so tests can recreate and pause the activity; recreate builds a new DccActivity, so dcc
     * must be read again from main.get() afterwards.
     */
    private ActivityController<DccActivity> main;
    private DccActivity dcc;

    @Before
    public void startApp() throws Exception {
        // ControllerState holds a static field named instance; nulling it by reflection before the
        // activity is built keeps state left by an earlier test in the same process, such as power
        // or train addresses, out of this one.
        java.lang.reflect.Field f = ControllerState.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        main = Robolectric.buildActivity(DccActivity.class).setup();
        dcc = main.get();
        // Popping this intent from the shadow's queue of started intents lets openSound's later
        // getNextStartedActivityForResult find the sound screen's intent instead of the permission
        // request.
        shadowOf(dcc).getNextStartedActivityForResult(); // the first start's permission request
        idle();
    }

    /**
     * Runs every task queued on the main looper, so posted work such as fragment transactions and
     * delivered results has happened before the next assertion.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A single-pointer event at (x, 20) with equal down and event times and no meta state,
     * dispatched through the view so its touch listener handles it as a finger.
     */
    static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 20, 0));
    }

    /**
     * A down then an up at x = 1 with no move in between, read by the view as a tap.
     */
    static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 1);
        touch(v, MotionEvent.ACTION_UP, 1);
    }

    /** Presses a tab's sound button (DCC: a click, Analog: a touch) and builds the screen it starts. */
    static PlaySoundActivity openSound(DccActivity dcc, int button) {
        // The button is looked up inside the fragment that currently fills R.id.maincontent, so
        // the tab holding it must already be shown.
        View b = dcc.getSupportFragmentManager().findFragmentById(R.id.maincontent).getView().findViewById(button);
        // The Analog tab's sound button is driven by touch events, the DCC page's by its click
        // listener.
        if (button == R.id.anasound) tap(b); else b.performClick();
        Intent i = shadowOf(dcc).getNextStartedActivityForResult().intent;
        assertEquals(PlaySoundActivity.class.getName(), i.getComponent().getClassName());
        // setup takes the screen through create, start and resume; the intent is stored so
        // returnResult can later name the request being answered.
        PlaySoundActivity sound = Robolectric.buildActivity(PlaySoundActivity.class, i).setup().get();
        request.put(sound, i);
        return sound;
    }

    /** Hands a finished screen's result to the screen that started it (as Android does). */
    static void returnResult(Activity from, Activity to) {
        // The assertion fails if the back or close control did not call finish, since only a
        // finishing screen hands back a result.
        assertTrue(from.isFinishing());
        // Removing the entry both supplies the starting intent, which receiveResult uses to find
        // the starter's request code, and keeps the static map from holding finished screens.
        shadowOf(to).receiveResult(request.remove(from), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    /** Presses the music button and builds the music list it starts. */
    static PlayMusic openMusic(PlaySoundActivity sound) {
        sound.findViewById(R.id.PlaySoundMusic).performClick();
        return startedMusic(sound);
    }

    /**
     * Kept apart from openMusic so a test can pick up a music list that PlaySoundActivity started
     * by itself, as job3and8 does after a track is chosen.
     */
    static PlayMusic startedMusic(PlaySoundActivity sound) {
        Intent i = shadowOf(sound).getNextStartedActivityForResult().intent;
        assertEquals(PlayMusic.class.getName(), i.getComponent().getClassName());
        PlayMusic pm = Robolectric.buildActivity(PlayMusic.class, i).setup().get();
        request.put(pm, i);
        idle();
        return pm;
    }

    @Test
    public void job1_dccPageKeepsSyncAndVolumeOfItsLocomotive() throws Exception {
        // a 64 x 64 gallery photo, kept through a turn of the phone; the screen shows it at 1/8 like the others
        File photo = new File(dcc.getFilesDir(), "loco.png");
        // A 64 x 64 PNG set as locomotive 3's gallery image; the check at the image view expects
        // width 8, that is 64 / 8.
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", photo);
        dcc.trainList[3].setGalleryImagePath(photo.getPath());
        dcc.trainList[3].setGalleryImageUsed(true);
        dcc.trainList[3].setMovingSound(1);
        // recreate stands in for turning the phone; the gallery settings and moving sound must
        // survive it.
        main.recreate();
        dcc = main.get();
        idle();
        PlaySoundActivity sound = openSound(dcc, R.id.dccsoundbtn);
        assertEquals("Train", ((TextView) sound.findViewById(R.id.PlaySoundName)).getText().toString());
        assertEquals(8, ((BitmapDrawable) ((ImageView) sound.findViewById(R.id.PlaySoundImage)).getDrawable()).getBitmap().getWidth());
        assertEquals("engine sound kind", 1, sound.getIntent().getIntExtra("MovingSound", -1));
        // The stop's address list holds only locomotive 3, the one whose page is open.
        assertEquals("the stop's locomotives", Arrays.asList(3), ControllerState.getInstance().getTrainAddresses());
        SeekBar sync = sound.findViewById(R.id.PlaySoundSyncBar);
        assertEquals(50, sync.getProgress());
        sync.setProgress(80);
        ((SeekBar) sound.findViewById(R.id.PlaySoundVolumeBar)).setProgress(30);
        sound.findViewById(R.id.PlaySoundBackLayout).performClick();
        returnResult(sound, dcc);
        // The returned values are the bars' progress over 100: 80 gives 0.8 and 30 gives 0.3.
        assertEquals(0.8f, dcc.trainList[3].getSoundSync(), 1e-6);
        assertEquals(0.3f, dcc.trainList[3].getSoundVolume(), 1e-6);

        // Pausing makes the page write trainList to Train.srl; reading it back as a serialized
        // TrainData[] shows the returned values reached the file and not only memory.
        main.pause();
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(dcc.getFilesDir(), "Train.srl")));
        DccActivity.TrainData[] saved = (DccActivity.TrainData[]) in.readObject();
        in.close();
        assertEquals(0.8f, saved[3].getSoundSync(), 1e-6);
        assertEquals(0.3f, saved[3].getSoundVolume(), 1e-6);
    }

    @Test
    public void job2_stopStopsTrainsAndSignalAndResetsTheCallers() throws Exception {
        // Attaching the track device counts the audio frames the app writes, which later shows
        // whether the signal stopped.
        TrackDevice track = TrackDevice.attach();
        // DCC page: the loco runs, the signal is on
        dcc.getSupportFragmentManager().findFragmentById(R.id.maincontent).getView().findViewById(R.id.dccstopbtn).performClick();
        // Speed 20 before the stop; after the result comes back the page must show 0.
        dcc.trainList[3].setSpeed(20);
        assertTrue(ControllerState.getInstance().isPowerOn());
        PlaySoundActivity sound = openSound(dcc, R.id.dccsoundbtn);
        sound.findViewById(R.id.PlaySoundStop).performClick();
        assertFalse(ControllerState.getInstance().isPowerOn());
        sound.findViewById(R.id.PlaySoundBackLayout).performClick();
        returnResult(sound, dcc);
        assertEquals(0, dcc.trainList[3].getSpeed());

        // Analog tab: the pointer goes back to zero
        dcc.findViewById(R.id.Analog).performClick();
        idle();
        View tab = dcc.getSupportFragmentManager().findFragmentById(R.id.maincontent).getView();
        ((VerticalSeekBar) tab.findViewById(R.id.verticalSeekbar)).setProgress(15);
        assertTrue(ControllerState.getInstance().isPowerOn());
        assertEquals(-45f, tab.findViewById(R.id.analogpointer).getRotation(), 0.01f);
        sound = openSound(dcc, R.id.anasound);
        assertEquals(0, sound.getIntent().getIntExtra("MovingSound", -1));
        sound.findViewById(R.id.PlaySoundStop).performClick();
        assertFalse(ControllerState.getInstance().isPowerOn());
        // Audio is written off the main thread, so a frame count that stays the same over 300 ms
        // of real time shows no more signal is sent.
        long frames = track.frames();
        Thread.sleep(300);
        assertEquals("signal off", frames, track.frames());
        sound.findViewById(R.id.PlaySoundBackLayout).performClick();
        returnResult(sound, dcc);
        assertEquals(-90f, tab.findViewById(R.id.analogpointer).getRotation(), 0.01f);
        assertFalse(ControllerState.getInstance().isPowerOn());
        assertEquals(R.drawable.soundstopoff, shadowOf(tab.findViewById(R.id.anastop).getBackground()).getCreatedFromResId());
    }

    @Test
    public void job3and8_musicListOpensReopensOnRequestAndBackReturns() {
        PlaySoundActivity sound = openSound(dcc, R.id.dccsoundbtn);
        PlayMusic pm = openMusic(sound);
        // Choosing a track ends the list with result code 10; on that result the sound screen
        // opens a new music list by itself, picked up by startedMusic.
        MusicListTest.pickTrack(pm, 1);
        assertEquals(10, shadowOf(pm).getResultCode());
        returnResult(pm, sound);
        pm = startedMusic(sound);
        pm.findViewById(R.id.PlayMusicBackLayout).performClick();
        returnResult(pm, sound);
        // Leaving the list with its back control starts nothing new and leaves the sound screen
        // open.
        assertNull(shadowOf(sound).getNextStartedActivityForResult());
        assertFalse(sound.isFinishing());
    }
}
