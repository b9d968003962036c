/*
 * Robolectric tests of the accessories screen opened from the DCC page. Before each test the
 * ControllerState singleton is cleared, and a serialized list of four accessories is written to
 * the file the screen loads. A TrackDevice is then attached to observe the signal, the DCC page is
 * built, and its accessories button is clicked; the captured intent builds the Accessories
 * activity under test. Tests press tiles and buttons, run the main looper, and check drawables,
 * the saved file, the packets the device sees and the result handed back to the DCC page. After
 * each test the coder is stopped so its writer thread ends.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/** The accessories screen as the DCC page's accessories button opens it (issue 7, jobs 1-5). */
@RunWith(RobolectricTestRunner.class)
public class AccessoriesScreenTest {

    /**
     * Long enough for AudioCoder's writer thread to start and send a packet; sent() fails only
     * after this wait.
     */
    static final int ON_TRACK_MS = 3000;

    DccActivity dcc;
    ActivityController<Accessories> screen;
    Accessories acc;
    TrackDevice dev;

    /** Saved list: two left turnouts (5, 9), a lit lamp (12), the turntable (200); the DCC page has loco 3. */
    @Before
    public void openAccessories() throws Exception {
        // Sets the static instance field to null through reflection before anything in this test
        // reads ControllerState.
        java.lang.reflect.Field f = ControllerState.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        ArrayList<Accessory> list = new ArrayList<>();
        list.add(new Accessory(5, "Left A", 0));
        list.add(new Accessory(9, "Left B", 0));
        list.add(new Accessory(12, "Lamp", 6));
        // Saved as flagged, so the lamp tile starts with the light-on image that job1 expects.
        list.get(2).setFlagged(true);
        list.add(new Accessory(200, "Turntable", 8));
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), "Accessory.srl")));
        out.writeObject(list);
        out.close();
        dev = TrackDevice.attach();
        dcc = Robolectric.buildActivity(DccActivity.class).setup().get();
        idle();
        dcc.getSupportFragmentManager().findFragmentById(R.id.maincontent).getView()
                .findViewById(R.id.dccaccesbtn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(dcc).peekNextStartedActivityForResult();
        assertEquals(Accessories.class.getName(), started.intent.getComponent().getClassName());
        // Only the low 16 bits are compared. A start from a support fragment carries the
        // fragment's index in the high bits and its own request code, here 2, in the low ones.
        assertEquals("DccFragment request 2", 2, started.requestCode & 0xFFFF);
        screen = Robolectric.buildActivity(Accessories.class, started.intent).setup();
        acc = screen.get();
        idle();
    }

    @After
    public void stopSignal() {
        // Stops the writer thread so it does not keep running into the next test.
        if (ControllerState.getInstance().getCoder() != null)
            ControllerState.getInstance().getCoder().stop();
    }

    static void idle() {
        // Runs the tasks posted to the main looper, such as fragment transactions and broadcasts,
        // before the test reads the views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses and releases a button that acts on its touch listener. */
    static void press(View v) {
        long t = SystemClock.uptimeMillis();
        // Down then up at the same time and point, which reaches a listener that reacts to touch
        // events rather than clicks.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    /** Hands a finished screen's result to the screen that started it (as Android does). */
    static void returnResult(Activity from, Activity to) {
        assertTrue(from.isFinishing());
        // Takes the start entry off the queue, so each call pairs with one startActivityForResult.
        Intent started = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        idle();
    }

    static int drawn(View v) {
        // The resource id the view's background was inflated from, so images can be compared by
        // drawable id.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    /** Tile n of the saved list: the entries are dealt across the three rows in turn. */
    ViewGroup tile(int n) {
        // Example: entry 3 lands in row 3 % 3 = 0 at position 3 / 3 = 1, so the first row holds
        // entries 0 and 3.
        ViewGroup row = acc.findViewById(new int[]{R.id.Accessory_1_Row, R.id.Accessory_2_Row, R.id.Accessory_3_Row}[n % 3]);
        return (ViewGroup) row.getChildAt(n / 3);
    }

    boolean sent(int... packet) {
        // Waits up to ON_TRACK_MS for the device to see these packet bytes.
        return dev.waitFor(ON_TRACK_MS, packet);
    }

    /** Signal on: packets reach the track. Then loco 3 runs at speed 20 (as the DCC page left it). */
    void signalOnAndLoco3Runs() {
        // Any packet at all shows the writer is running.
        assertTrue("signal on", dev.waitFor(p -> true, ON_TRACK_MS));
        // Speed char 20 gives the speed byte 0x94 that is checked next (0x80 | 20).
        ControllerState.getInstance().getCoder().sendCommand(3, 1, (char) 20, '\u0080', '\u00b0', '\u00a0');
        assertTrue(sent(3, 0x3F, 0x94));
        // Forgets what was seen, so later checks match only packets sent after this point.
        dev.clear();
    }

    /** Opens the turntable screen with its tile, as the user does. */
    Landara openTurntable() {
        tile(3).performClick();
        ShadowActivity.IntentForResult started = shadowOf(acc).peekNextStartedActivityForResult();
        assertEquals(Landara.class.getName(), started.intent.getComponent().getClassName());
        // Compared whole, unlike the fragment's masked code in the setup.
        assertEquals(0, started.requestCode);
        Landara l = Robolectric.buildActivity(Landara.class, started.intent).setup().get();
        idle();
        return l;
    }

    @Test
    public void job1_showsOneTilePerSavedAccessory() {
        // Four entries over three rows leave two tiles in the first row.
        assertEquals(2, ((ViewGroup) acc.findViewById(R.id.Accessory_1_Row)).getChildCount());
        String[] names = {"Left A", "Left B", "Lamp", "Turntable"};
        int[] addresses = {5, 9, 12, 200};
        int[] images = {R.drawable.accessturnoutleft2, R.drawable.accessturnoutleft2, R.drawable.accesslighton,
                R.drawable.accessturntable};
        for (int n = 0; n < 4; n++) {
            assertEquals(names[n], ((TextView) tile(n).getChildAt(1)).getText().toString());
            assertEquals("Address: " + addresses[n], ((TextView) tile(n).getChildAt(2)).getText().toString());
            assertEquals(images[n], drawn(tile(n).getChildAt(0)));
        }
    }

    @Test
    public void job2_tileSendsItsOwnAddressFlipsImageAndSavesState() throws Exception {
        tile(0).performClick();
        assertTrue(ControllerState.getInstance().isPowerOn());
        assertEquals(R.drawable.accessturnoutleft1, drawn(tile(0).getChildAt(0)));
        // Address 5 with output 0 gives 0x85, 0xF8, as AudioCoder.sendAccessory builds it. This
        // first click also turned the power on.
        assertTrue(sent(0x85, 0xF8));
        tile(1).performClick();
        assertTrue("same kind, own address", sent(0x89, 0xF8));
        tile(2).performClick();
        // The lamp was flagged, so the click switches it to output 1 (0xF9) and shows the
        // light-off image.
        assertTrue(sent(0x8C, 0xF9));
        assertEquals(R.drawable.accesslightoff, drawn(tile(2).getChildAt(0)));
        tile(0).performClick();
        // A second click on tile 0 flips it back, to output 1 and the other turnout image.
        assertTrue(sent(0x85, 0xF9));
        assertEquals(R.drawable.accessturnoutleft2, drawn(tile(0).getChildAt(0)));

        // Pausing writes the list back to Accessory.srl, where the checks below read it.
        screen.pause();
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(acc.getFilesDir(), "Accessory.srl")));
        ArrayList<Accessory> saved = (ArrayList<Accessory>) in.readObject();
        in.close();
        // Tile 0 was pressed twice, tile 1 once and the flagged lamp once, so only entry 1 ends
        // flagged.
        assertFalse(saved.get(0).isFlagged());
        assertTrue(saved.get(1).isFlagged());
        assertFalse(saved.get(2).isFlagged());
    }

    @Test
    public void job3_turntableTileOpensTurntableScreen() {
        Landara l = openTurntable();
        assertEquals("Model Turntable", ((TextView) l.findViewById(R.id.LandaraBackTitle)).getText().toString());
    }

    @Test
    public void job4_powerOnThenStopAllTellsTheDccPage() throws Exception {
        // Music state used to check the reset: a 125 s track played to 30 s.
        TrainInfo track = new TrainInfo("/music/a.mp3");
        track.setDurationSeconds("125");
        track.setPositionSeconds(30);
        ControllerState.getInstance().getMusicTracks().add(track);
        ControllerState.getInstance().setSelectedTrack(0);
        dcc.trainList[3].setSpeed(20);
        View power = acc.findViewById(R.id.accessory_stop);
        // The first press turns the power on and starts the signal.
        press(power);
        assertTrue(ControllerState.getInstance().isPowerOn());
        assertEquals(R.drawable.soundstopon, drawn(power));
        signalOnAndLoco3Runs();

        press(power);
        assertFalse(ControllerState.getInstance().isPowerOn());
        assertEquals(R.drawable.soundstopoff, drawn(power));
        // Speed byte 0x80 is step 0 forward: the stop packet queued before the coder stops.
        assertTrue("saved loco 3 stopped", sent(3, 0x3F, 0x80));
        long frames = dev.frames();
        // A frame count unchanged over 300 ms shows the writer thread has ended.
        Thread.sleep(300);
        assertEquals("signal off", frames, dev.frames());
        // The position is back to 0, leaving the full 125 s, shown as 2 minutes and 05 seconds.
        assertEquals(0, track.getPositionSeconds());
        assertEquals("2", track.getRemainingMinutes());
        assertEquals("05", track.getRemainingSeconds());
        // the DCC page behind: its slider and F0, reset on return
        View page = dcc.getSupportFragmentManager().findFragmentById(R.id.maincontent).getView();
        ((VerticalSeekBar) page.findViewById(R.id.verticalDccSeekbar)).setProgress(20);
        // The slider and F0 are moved away from rest so the reset done on return is visible.
        page.findViewById(R.id.dccf0btn).performClick();

        acc.findViewById(R.id.accessory_done).performClick();
        assertEquals("StopFromAccessories", shadowOf(acc).getResultIntent().getStringExtra("StopFromAccessories"));
        // Delivers the result the way Android would when the screen finishes.
        returnResult(acc, dcc);
        assertEquals(0, dcc.trainList[3].getSpeed());
        assertEquals(0, ((VerticalSeekBar) page.findViewById(R.id.verticalDccSeekbar)).getProgress());
        assertEquals("function redrawn off", R.drawable.dccf0bg, drawn(page.findViewById(R.id.dccf0btn)));
        assertEquals(0, (int) dcc.trainList[3].getFunctionOnStates().get(0));
    }

    /** Issue 25.15: after a pause and resume (the DCC page behind it paused) the screen still hears the headset jack. */
    @Test
    public void headsetTrackedAfterPauseAndResume() {
        // The DCC activity was built without a kept controller, so it is paused through the
        // instrumentation.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(dcc);
        screen.pause().resume();
        // A headset broadcast with state 1 reports a plugged jack; state 0 reports an unplugged
        // one.
        acc.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(ControllerState.getInstance().isAudioPortConnected());
        acc.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(ControllerState.getInstance().isAudioPortConnected());
    }

    @Test
    public void job5_closeReturnsToDccPage() {
        dcc.trainList[3].setSpeed(20);
        acc.findViewById(R.id.accessory_done).performClick();
        assertTrue(acc.isFinishing());
        // Closing without a stop sets no result, so the DCC page gets RESULT_CANCELED and keeps
        // its speed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(acc).getResultCode());
        assertNull(shadowOf(acc).getResultIntent());
        assertFalse(ControllerState.getInstance().isPauseOnLeave());
        returnResult(acc, dcc);
        assertEquals("nothing stopped", 20, dcc.trainList[3].getSpeed());
    }
}
