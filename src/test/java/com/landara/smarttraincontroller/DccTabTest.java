/*
 * Exercises the DCC tab end to end. Each test saves locomotives, page order and the operation
 * setting as serialized files, opens DccActivity and works its pages, cards, buttons and dialogs
 * as a user would. It then checks the views, the files written back, the shared ControllerState
 * and the packets that reach the track. Packets are observed through a TrackDevice attached before
 * each test: sent() waits for a given byte sequence, and clear() empties what was seen, so a later
 * check only matches packets sent after that point. The singleton is reset before each test and
 * its coder is stopped after it, so no signal or power state carries over.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/** The DCC tab (issue 6, jobs J1-J14; J10 J11 in SoundScreenTest and AccessoriesScreenTest), driven through DccActivity as the user does; the track is read from TrackDevice. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalogTabTest.OutputRate44100.class)
public class DccTabTest {

    /**
     * Wait limit that sent() hands to TrackDevice.waitFor for each expected packet.
     */
    static final int MS = 3000;
    DccActivity a;
    /**
     * Kept so tests can recreate, pause and resume the same activity. After recreate, a must be
     * fetched from it again.
     */
    ActivityController<DccActivity> ctrl;
    TrackDevice dev;

    @Before
    public void freshState() throws Exception {
        // Clears the private static instance by reflection, since static fields outlive a single
        // test in the same run.
        java.lang.reflect.Field f = ControllerState.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Attached after the reset, so the device sees every packet the new state sends.
        dev = TrackDevice.attach();
    }

    @After
    public void stopSignal() {
        // A coder exists only once a signal has started. Stopping it here keeps its output from
        // running on into the next test.
        if (ControllerState.getInstance().getCoder() != null)
            ControllerState.getInstance().getCoder().stop();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes straight into the application's files directory, where the activity reads its saved
     * state when it starts.
     */
    static void save(String file, Object o) throws Exception {
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), file)));
        out.writeObject(o);
        out.close();
    }

    /**
     * Reads back what the activity wrote, so tests can check what it saved.
     */
    static Object load(String file) throws Exception {
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), file)));
        Object o = in.readObject();
        in.close();
        return o;
    }

    /** A saved locomotive; fn holds pairs (function, icon kind) that the editor enabled. */
    static DccActivity.TrainData loco(DccActivity.TrainData[] list, int address, String name, int soundKind, int... fn) {
        DccActivity.TrainData t = new DccActivity.TrainData(address, name);
        t.setMovingSound(soundKind);
        t.setCarImage("@drawable/multifcarimg_dieselloco");
        // Function numbers are stored as icon kind plus one. For example, loco(list, 3, "Steam",
        // 0, 0, 0, 4, 4, 9, 11) stores F0 as 1, F4 as 5 and F9 as 12, and enables those three. The
        // list slot is the address, so the array must be longer than the highest address used.
        for (int i = 0; i < fn.length; i += 2) {
            t.getFunctionNumbers().set(fn[i], fn[i + 1] + 1);
            t.getFunctionEnabled().set(fn[i], true);
        }
        list[address] = t;
        return t;
    }

    /** Saves the locomotives in the given page order and the sound curve, then opens the app on the DCC tab. */
    void start(DccActivity.TrainData[] list, Integer... order) throws Exception {
        // TrainOrder.srl lists the addresses in page order. The two values written to
        // DCOperationSetting.srl are what give the 0.5 gain checked in j2j4.
        save("Train.srl", list);
        save("TrainOrder.srl", new ArrayList<>(Arrays.asList(order)));
        save("DCOperationSetting.srl", new ArrayList<Object>(Arrays.asList(0, 1)));
        start();
    }

    void start() {
        // setup() runs create, start, resume and visible, so the DCC tab is on screen once idle
        // has run.
        ctrl = Robolectric.buildActivity(DccActivity.class).setup();
        a = ctrl.get();
        idle();
    }

    View root() {
        // Pages, cards and labels live inside the fragment in the main container, so lookups start
        // from its view.
        return a.getSupportFragmentManager().findFragmentById(R.id.maincontent).getView();
    }

    /** The pager page of the locomotive with this name. */
    View page(String name) {
        ViewGroup pager = root().findViewById(R.id.view_pager);
        // Only pages the ViewPager has created are its children, so a page far from the current
        // one may be missing. Titles read "Address N : name", hence the match on the end of the
        // text.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View p = pager.getChildAt(i);
            if (((TextView) p.findViewById(R.id.dcctitle)).getText().toString().endsWith(name)) return p;
        }
        throw new AssertionError("no page " + name);
    }

    static int drawn(View v) {
        // Robolectric records the resource id a drawable was created from; tests compare it to
        // tell which image a view shows.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    boolean sent(int... packet) {
        // Tests call dev.clear() before an action, so a match comes from that action and not from
        // earlier traffic.
        return dev.waitFor(MS, packet);
    }

    /** J1 J14: saved locomotives come back in the saved order, stopped and forward; pages browse; pause saves them. */
    @Test
    public void j1j14_pagesFollowSavedOrderAndAreSavedOnPause() throws Exception {
        // Indexed by address, so 10000 slots cover every address up to 9999.
        DccActivity.TrainData[] list = new DccActivity.TrainData[10000];
        // Saved with speed -40; the checks below show the first read sets it to 0 and forward.
        loco(list, 3, "Steam", 1).setSpeed(-40);
        loco(list, 5, "Diesel", 0).setCarImage(null);
        // Order 5, 3 puts Diesel at pager item 0 and Steam at item 1. Diesel's null car image
        // falls back to the default picture.
        start(list, 5, 3);

        ViewPager pager = root().findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(Arrays.asList(5, 3), a.dccTrainPageIndex);
        assertEquals("Address 5 : Diesel", ((TextView) page("Diesel").findViewById(R.id.dcctitle)).getText().toString());
        assertEquals(R.drawable.multifcarimg_default, shadowOf(((ImageView) page("Diesel").findViewById(R.id.dccimage)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.multifcarimg_dieselloco, shadowOf(((ImageView) page("Steam").findViewById(R.id.dccimage)).getDrawable()).getCreatedFromResId());
        // The first page's previous button and the last page's next button show the rewind and
        // forward images. Each page's indicator has two children, one per page.
        assertEquals(R.drawable.rewind_white, drawn(page("Diesel").findViewById(R.id.dccpreviousbtn)));
        assertEquals(R.drawable.forward_white, drawn(page("Steam").findViewById(R.id.dccnextbtn)));
        assertEquals(2, ((ViewGroup) page("Diesel").findViewById(R.id.indicator)).getChildCount());
        assertEquals("first read stops every locomotive", 0, a.trainList[3].getSpeed());
        assertTrue(a.trainList[3].isForward());

        page("Diesel").findViewById(R.id.dccnextbtn).performClick();
        assertEquals(1, pager.getCurrentItem());
        page("Steam").findViewById(R.id.dccpreviousbtn).performClick();
        assertEquals(0, pager.getCurrentItem());

        // The rename is made only in memory. Switching to the Analog tab is what writes Train.srl,
        // which the load then shows.
        a.trainList[5].setName("Renamed");
        a.findViewById(R.id.Analog).performClick();
        idle();
        assertEquals("Renamed", ((DccActivity.TrainData[]) load("Train.srl"))[5].getName());
    }

    /** J14: a first start makes the default locomotive 3 and the example turntable and saves them. */
    @Test
    public void j14_firstStartMakesDefaults() throws Exception {
        // Nothing is saved before this start, so the activity makes its own defaults and writes
        // them.
        start();
        assertEquals(Arrays.asList(3), a.dccTrainPageIndex);
        assertEquals("Train", a.trainList[3].getName());
        assertEquals(Arrays.asList(3), load("TrainOrder.srl"));
        ArrayList<Accessory> acc = (ArrayList<Accessory>) load("Accessory.srl");
        assertEquals(200, acc.get(0).getAddress());
        assertEquals("Example Turntable", acc.get(0).getName());
        View p = page("Train");
        assertNotNull(p.findViewById(R.id.dccf0btn));
        assertNotNull(p.findViewById(R.id.dccf1btn));
        // The default locomotive has F0 and F1 enabled and F2 not, so only the first two buttons
        // are inflated.
        assertNull("only enabled functions show", p.findViewById(R.id.dccf2btn));
    }

    /** J2 J4 (slip S3): the slider sends speed with meter and engine sound; direction resends it; the page made again (turning the phone) shows the step. */
    @Test
    public void j2j4_sliderAndDirectionSendSpeed() throws Exception {
        DccActivity.TrainData[] list = new DccActivity.TrainData[10000];
        loco(list, 3, "Steam", 1);
        start(list, 3);
        // Progress 15 gives speed 63 and the meter15 image. The first move also turns power on,
        // selects the engine sound and applies the gain from the saved curve.
        View p = page("Steam");
        ((VerticalSeekBar) p.findViewById(R.id.verticalDccSeekbar)).setProgress(15);
        assertEquals(R.drawable.meter15, drawn(p.findViewById(R.id.dccspeedbarbg)));
        assertEquals(63, a.trainList[3].getSpeed());
        assertTrue("forward 63", sent(3, 0x3F, 0xBE));
        assertTrue(ControllerState.getInstance().isPowerOn());
        assertTrue(a.trainList[3].isSoundSelected());
        assertEquals("linear curve from DCOperationSetting.srl", 0.5, ControllerState.getInstance().getGainLevel(), 1e-9);
        assertNotNull(ControllerState.getInstance().getEngineSound());

        // Cleared so the reverse check cannot match the forward packet just sent. Reversing keeps
        // the step and flips the sign of the speed to -63.
        dev.clear();
        p.findViewById(R.id.dccreverse).performClick();
        assertEquals(R.drawable.dccreverseon, drawn(p.findViewById(R.id.dccreverse)));
        assertEquals(R.drawable.dccforwardoff, drawn(p.findViewById(R.id.dccforward)));
        assertEquals(-63, a.trainList[3].getSpeed());
        assertTrue("reverse 63", sent(3, 0x3F, 0x3F));
        dev.clear();
        // Forward resends the same step in the forward packet and swaps the button images back.
        p.findViewById(R.id.dccforward).performClick();
        assertTrue(sent(3, 0x3F, 0xBE));
        assertEquals(R.drawable.dccforwardon, drawn(p.findViewById(R.id.dccforward)));

        ((VerticalSeekBar) p.findViewById(R.id.verticalDccSeekbar)).setProgress(1);
        // Recreate rebuilds the activity and its fragments, leaving the old reference stale. The
        // new page must show step 1, taken from the stored speed.
        ctrl.recreate();
        a = ctrl.get();
        idle();
        assertEquals("one step, as sent", 1, ((VerticalSeekBar) page("Steam").findViewById(R.id.verticalDccSeekbar)).getProgress());
    }

    /** J3 J13 J8 (slip S2): landscape has one card per locomotive; its slider and the stop button drive the track. */
    @Test
    @Config(qualifiers = "land")
    public void j3j8j13_landscapeCards() throws Exception {
        DccActivity.TrainData[] list = new DccActivity.TrainData[10000];
        loco(list, 3, "Steam", 1);
        loco(list, 7, "Diesel", 0);
        start(list, 7, 3);
        // The title counts the locomotives. Cards follow the saved order: Diesel (7) in row 1 and
        // Steam (3) in row 2.
        assertEquals("Locomotives (2)", ((TextView) root().findViewById(R.id.dcclandtitle)).getText().toString());
        LinearLayout card = (LinearLayout) ((ViewGroup) root().findViewById(R.id.DccLandRow_2)).getChildAt(0);
        assertEquals("Steam", ((TextView) card.getChildAt(0)).getText().toString());
        assertEquals("Address: 3", ((TextView) card.getChildAt(1)).getText().toString());
        LinearLayout first = (LinearLayout) ((ViewGroup) root().findViewById(R.id.DccLandRow_1)).getChildAt(0);
        assertEquals("Diesel", ((TextView) first.getChildAt(0)).getText().toString());

        dev.clear();
        // Card children are 0 name, 1 address, 3 the direction pair with reverse second, and 4 the
        // speed slider. Progress 30 gives the same reverse full-speed packet as the portrait
        // slider at 30 in j8.
        Button reverse = (Button) ((ViewGroup) card.getChildAt(3)).getChildAt(1);
        reverse.performClick();
        assertEquals(R.drawable.dcclandbuttonbg_2, drawn(reverse));
        ((SeekBar) card.getChildAt(4)).setProgress(30);
        assertTrue("reverse full speed", sent(3, 0x3F, 0x7F));

        dev.clear();
        // The stop button sends a stop packet for locomotive 3, sets speed 0 and forward, and cuts
        // power.
        root().findViewById(R.id.DccLandStopBtn).performClick();
        assertTrue("stop", sent(3, 0x3F, 0x80));
        assertEquals(0, a.trainList[3].getSpeed());
        assertTrue(a.trainList[3].isForward());
        assertFalse(ControllerState.getInstance().isPowerOn());
        // After a short settle, the frame count must not grow over 300 ms, which shows the output
        // is no longer being produced.
        Thread.sleep(100);
        long frames = dev.frames();
        Thread.sleep(300);
        assertEquals("signal off", frames, dev.frames());
    }

    /** J5 (slip S1): only enabled functions show; a press flips state and image and sends the group; F4 off keeps F0. */
    @Test
    public void j5_functionsToggle() throws Exception {
        DccActivity.TrainData[] list = new DccActivity.TrainData[10000];
        // Pairs 0,0, 4,4 and 9,11 enable F0, F4 and F9 with icon kinds 0, 4 and 11. F1 stays off,
        // so its button is absent, and F9 shows the dccf11bg1 image from its kind.
        loco(list, 3, "Steam", 0, 0, 0, 4, 4, 9, 11);
        start(list, 3);
        View p = page("Steam");
        assertNull(p.findViewById(R.id.dccf1btn));
        assertEquals("Function 4", ((TextView) p.findViewById(R.id.f4text1)).getText().toString());
        assertEquals(R.drawable.dccf0bg, drawn(p.findViewById(R.id.dccf0btn)));

        // F0 and F4 share one group packet: 0x90 with F0 on, 0x98 with F4 added, and back to 0x90
        // when F4 goes off, so F0's bit is kept.
        p.findViewById(R.id.dccf0btn).performClick();
        assertEquals(1, (int) a.trainList[3].getFunctionOnStates().get(0));
        assertEquals(R.drawable.dccf0bg1, drawn(p.findViewById(R.id.dccf0btn)));
        assertTrue("F0 on", sent(3, 0x90));
        dev.clear();
        p.findViewById(R.id.dccf4btn).performClick();
        assertTrue("F4 on", sent(3, 0x98));
        dev.clear();
        p.findViewById(R.id.dccf4btn).performClick();
        assertEquals(0, (int) a.trainList[3].getFunctionOnStates().get(4));
        assertTrue("F4 off, F0 stays on", sent(3, 0x90));
        // F9 is sent in a different group byte, 0xA1.
        p.findViewById(R.id.dccf9btn).performClick();
        assertTrue("F9 on", sent(3, 0xA1));
        assertEquals(R.drawable.dccf11bg1, drawn(p.findViewById(R.id.dccf9btn)));
    }

    /** J6 J9: the signal button starts the track (warning without an output), stops every locomotive when off; the label follows the output. */
    @Test
    public void j6j9_signalButtonAndAudioOutput() throws Exception {
        start();
        View p = page("Train");
        // The first press starts the signal with no locomotive moving, so only idle packets go
        // out. With nothing on the headphone jack, a warning dialog appears.
        p.findViewById(R.id.dccstopbtn).performClick();
        assertTrue(ControllerState.getInstance().isPowerOn());
        assertEquals(R.drawable.soundstopon, drawn(p.findViewById(R.id.dccstopbtn)));
        assertTrue("idle packets", sent(0xFF, 0x00));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Connect the track adapter to the headphone jack.", shadowOf(warning).getMessage().toString());

        // The second press stops locomotive 3 and turns power off.
        p.findViewById(R.id.dccstopbtn).performClick();
        assertEquals(R.drawable.soundstopoff, drawn(p.findViewById(R.id.dccstopbtn)));
        assertTrue(sent(3, 0x3F, 0x80));
        assertFalse(ControllerState.getInstance().isPowerOn());

        // Headset plug broadcasts with state 1 and then 0 switch the label between headphones and
        // speaker. The speaker text is drawn in the colour 0xFFF50606.
        a.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        idle();
        TextView label = p.findViewById(R.id.DccAudioOutput);
        assertEquals("Audio output: Headphones", label.getText().toString());
        assertTrue(ControllerState.getInstance().isAudioPortConnected());
        a.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        idle();
        assertEquals("Audio output: Speaker", label.getText().toString());
        assertEquals(0xFFF50606, label.getCurrentTextColor());

        // Issue 26.21: Bluetooth on, no A2DP device connected: the speaker stays the output.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        // With an A2DP proxy set but no device connected, an unplug still reports the speaker and
        // no audio port.
        a.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 0));
        idle();
        assertEquals("Audio output: Speaker", label.getText().toString());
        assertFalse(ControllerState.getInstance().isAudioPortConnected());
    }

    /** J7: volume keys change the music volume and the volume bar, clamped to the stream range. */
    @Test
    public void j7_volumeKeys() throws Exception {
        start();
        // The bar tracks the music stream, whose maximum is also the bar's max.
        AudioManager audio = (AudioManager) a.getSystemService("audio");
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        ProgressBar bar = page("Train").findViewById(R.id.Dccvolbar);
        assertEquals(max, bar.getMax());
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        int v = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Two ups and one down leave the volume one above where it began. Then max + 1 more ups
        // must stop at max, on both the stream and the bar.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(v + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(v + 1, bar.getProgress());
        for (int i = 0; i <= max; i++)
            a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, up);
        assertEquals(max, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(max, bar.getProgress());
    }

    /** J8: leaving the DCC tab stops the running locomotive and the signal. */
    @Test
    public void j8_leavingTheTabStopsAll() throws Exception {
        start();
        ((VerticalSeekBar) page("Train").findViewById(R.id.verticalDccSeekbar)).setProgress(30);
        // Locomotive 3 made on first start runs in reverse, so progress 30 sends the reverse
        // full-speed packet.
        assertTrue("a new locomotive starts in reverse", sent(3, 0x3F, 0x7F));
        dev.clear();
        // Switching to the Setting tab stops the locomotive and turns power off.
        a.findViewById(R.id.Setting).performClick();
        idle();
        assertTrue(sent(3, 0x3F, 0x80));
        assertFalse(ControllerState.getInstance().isPowerOn());
    }

    /** J12: the car list opens with the paged locomotives; a choice moves the pager, Done leaves it. */
    @Test
    public void j12_carListChoosesPage() throws Exception {
        DccActivity.TrainData[] list = new DccActivity.TrainData[10000];
        loco(list, 3, "Steam", 0);
        loco(list, 5, "Diesel", 0);
        loco(list, 8, "Electric", 0);
        start(list, 3, 5, 8);
        ViewPager pager = root().findViewById(R.id.view_pager);
        // The car list button starts DccFragmentContent for a result. It passes the paged
        // addresses and names as strings, plus the current address.
        page("Steam").findViewById(R.id.dcccarlistbtnImage).performClick();
        ShadowActivity.IntentForResult cars = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(DccFragmentContent.class.getName(), cars.intent.getComponent().getClassName());
        // When a fragment starts an activity, the support library puts the fragment's index in the
        // upper 16 bits of the request code. Only the low 16 bits hold the code 1.
        assertEquals(1, cars.requestCode & 0xFFFF);
        Bundle b = cars.intent.getBundleExtra("extraAddress");
        assertEquals(Arrays.asList("3", "5", "8"), b.getSerializable("CarAddress"));
        assertEquals(Arrays.asList("Steam", "Diesel", "Electric"), b.getSerializable("CarName"));
        assertEquals(3, b.getSerializable("CurrentAddress"));
        // Returning address "8" moves the pager to item 2, the third page in order 3, 5, 8. A
        // result with no data then leaves it there.
        shadowOf(a).receiveResult(cars.intent, 0, new Intent().putExtra("CarAddress", "8"));
        idle();
        assertEquals(2, pager.getCurrentItem());
        shadowOf(a).receiveResult(cars.intent, 0, null);
        idle();
        assertEquals(2, pager.getCurrentItem());
    }

    /** Issue 15.1: Home while locomotive 3 (no moving sound, so no sound pool) runs pauses and resumes the app; issue 26.12 26.24: the headset is still heard after, the receivers go with the view. */
    @Test
    public void homeWhileRunningWithoutEngineSound() throws Exception {
        start();
        ((VerticalSeekBar) page("Train").findViewById(R.id.verticalDccSeekbar)).setProgress(5);
        // Progress 5 sends step byte 0x15. Home is then played as pause, stop, start and resume,
        // and power must survive it.
        assertTrue(sent(3, 0x3F, 0x15));
        ctrl.pause().stop().start().resume();
        assertTrue(ControllerState.getInstance().isPowerOn());
        // The headset receiver still works after resuming; leaving the tab then unregisters every
        // receiver.
        a.sendBroadcast(new Intent("android.intent.action.HEADSET_PLUG").putExtra("state", 1));
        idle();
        assertEquals("Audio output: Headphones", ((TextView) page("Train").findViewById(R.id.DccAudioOutput)).getText().toString());
        a.findViewById(R.id.Setting).performClick();
        idle();
        assertTrue(shadowOf(a.getApplication()).getRegisteredReceivers().isEmpty());
    }

    /** Issue 15.3: two locomotives run, the sound screen's Stop; the page comes back stopped, signal off. */
    @Test
    public void stopOnSoundScreenStaysStopped() throws Exception {
        DccActivity.TrainData[] list = new DccActivity.TrainData[10000];
        loco(list, 1234, "Steam", 0);
        loco(list, 5, "Diesel", 0);
        start(list, 1234, 5);
        ((VerticalSeekBar) page("Steam").findViewById(R.id.verticalDccSeekbar)).setProgress(15);
        ((VerticalSeekBar) page("Diesel").findViewById(R.id.verticalDccSeekbar)).setProgress(10);
        // With both locomotives running, the sound screen's Stop and back return a result the page
        // applies. This leaves Diesel's slider at 0, power off and the stop button showing its off
        // image.
        PlaySoundActivity sound = SoundScreenTest.openSound(a, R.id.dccsoundbtn);
        sound.findViewById(R.id.PlaySoundStop).performClick();
        sound.findViewById(R.id.PlaySoundBackLayout).performClick();
        SoundScreenTest.returnResult(sound, a);
        assertEquals(0, ((VerticalSeekBar) page("Diesel").findViewById(R.id.verticalDccSeekbar)).getProgress());
        assertFalse(ControllerState.getInstance().isPowerOn());
        assertEquals(R.drawable.soundstopoff, drawn(page("Steam").findViewById(R.id.dccstopbtn)));
    }

    /** Issue 15.6: locomotive 100 set to Long runs and stops (page, then sound screen) with long-address packets only. */
    @Test
    public void longAddressReachesTheTrack() throws Exception {
        DccActivity.TrainData[] list = new DccActivity.TrainData[10000];
        // Address length 2 marks a long address, so 100 is sent as the two bytes 0xC0 and 0x64,
        // the latter being 100.
        loco(list, 100, "Long", 0).setAddressLength(2);
        start(list, 100);
        View p = page("Long");
        ((VerticalSeekBar) p.findViewById(R.id.verticalDccSeekbar)).setProgress(15);
        assertTrue(sent(0xC0, 0x64, 0x3F, 0xBE));
        // The slider already turned power on, so the two presses turn the signal off and back on.
        // The sound screen's Stop then sends the long-address stop.
        p.findViewById(R.id.dccstopbtn).performClick();
        p.findViewById(R.id.dccstopbtn).performClick();
        PlaySoundActivity sound = SoundScreenTest.openSound(a, R.id.dccsoundbtn);
        sound.findViewById(R.id.PlaySoundStop).performClick();
        assertTrue(sent(0xC0, 0x64, 0x3F, 0x80));
        // No packet may start with the byte 100, which a short-address packet for this locomotive
        // would.
        assertFalse("no short-address packet", dev.waitFor(k -> k[0] == 100, 0));
    }

    /** Issue 26.4: a sound screen result without the address extra still refreshes the page. */
    @Test
    public void soundResultWithoutAddress() throws Exception {
        start();
        // The stop button turns power on before the sound screen opens. Its result is RESULT_OK
        // (-1), with level extras as strings but no address, and the page must still show power
        // on.
        page("Train").findViewById(R.id.dccstopbtn).performClick();
        page("Train").findViewById(R.id.dccsoundbtn).performClick();
        Intent sound = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(sound, -1, new Intent().putExtra("soundsyncbarLv", "0.7").putExtra("soundvolumebarLv", "0.3"));
        idle();
        assertEquals(R.drawable.soundstopon, drawn(page("Train").findViewById(R.id.dccstopbtn)));
    }

    /** Issue 26.26 26.37: the saved order names an empty slot (7); the first slider move and the car list skip it. */
    @Test
    public void savedOrderWithEmptySlot() throws Exception {
        // Slot 9 holds a locomotive that is not in the order, and slot 7, named in the order, is
        // empty. Only Steam and Diesel become pages, and only 3 and 5 reach the car list.
        DccActivity.TrainData[] list = new DccActivity.TrainData[10000];
        loco(list, 3, "Steam", 0);
        loco(list, 5, "Diesel", 0);
        loco(list, 9, "Electric", 0);
        start(list, 3, 5, 7);
        ((VerticalSeekBar) page("Steam").findViewById(R.id.verticalDccSeekbar)).setProgress(15);
        // The first slider move must still select the sound even though the order names an empty
        // slot.
        assertTrue(a.trainList[3].isSoundSelected());
        page("Steam").findViewById(R.id.dcccarlistbtnImage).performClick();
        Bundle b = shadowOf(a).getNextStartedActivityForResult().intent.getBundleExtra("extraAddress");
        assertEquals(Arrays.asList("3", "5"), b.getSerializable("CarAddress"));
    }
}
