/*
 * Opens the CV tab of DccActivity and works its three pages (easy programming, CV read and write,
 * and easy checker) through their buttons, pickers and confirmation dialogs. The helpers look
 * views up in the fragment tagged CVRWFrag, so they always act on whichever page is shown.
 * pressAndConfirm waits in real time for the background work to end before a test reads
 * TrackDevice's CVs or the page's text. The last test walks between the pages and checks that
 * volume keys reach the shown page, even across a pause and resume.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.function.BooleanSupplier;

/** Issue 10: the CV tab's three pages against the TrackDevice decoder stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CvTabTest {
    /**
     * Kept so that a test can pause and resume the same activity.
     */
    private ActivityController<DccActivity> controller;
    private DccActivity activity;

    /**
     * Builds a started DccActivity and taps the CV tab; idling lets the fragment switch finish
     * before any view is looked up.
     */
    private DccActivity openCvTab() {
        controller = Robolectric.buildActivity(DccActivity.class).setup();
        activity = controller.get();
        activity.findViewById(R.id.CV).performClick();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every page sits under this same tag, so the lookup finds the current page whichever one it
     * is.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentByTag("CVRWFrag");
    }

    private View view(int id) {
        return shown().getView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /** A user scrolling a picker to value (fires its change listener). */
    private void pick(int id, int value) {
        // setValue alone would not notify the change listener, so the picker's private
        // setValueInternal is called with notify set to true.
        ReflectionHelpers.callInstanceMethod(view(id), "setValueInternal",
                ClassParameter.from(int.class, value), ClassParameter.from(boolean.class, true));
    }

    private static void waitUntil(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            // On timeout the test fails here instead of this method returning. Idling each round
            // applies the results that background work posts to the main thread.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    /** Taps the page's big image button, answers Yes and waits until the work has ended. */
    private void pressAndConfirm(int id) throws InterruptedException {
        View v = view(id);
        long t = SystemClock.uptimeMillis();
        // A down and an up at (1, 1), inside the view, make one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        // Yes on the confirmation starts the work, and the progress dialog it opens then becomes
        // the latest dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        final Dialog progress = ShadowDialog.getLatestDialog();
        // The wait allows up to 60 s because reads and writes run over the audio signal. The sleep
        // and idle after it let results posted when the dialog closes reach the page.
        waitUntil(() -> !progress.isShowing(), 60000);
        Thread.sleep(100);
        idle();
    }

    /** A touch that slides off the page's big image button before it is released, answered No. */
    private void slideOffAndDecline(int id) {
        View v = view(id);
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Moving to (-5000, -5000) leaves the view's bounds before the up, so the press ends off
        // the button.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -5000, -5000, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, -5000, -5000, 0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private String latestAlertTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /**
     * Picks the address type first, then sets the number in the address dialog and saves it.
     */
    private void setAddress(int typeButton, int address) {
        click(typeButton);
        click(R.id.CVAddressId);
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.AddressNumberPicker)).setValue(address);
        d.findViewById(R.id.MultiAddrSaveBtn).performClick();
    }

    private void setOption(int switchId, int barId, boolean on, int value) {
        ((CompoundButton) view(switchId)).setChecked(on);
        // An option switched off keeps its bar as it was; the second write below shows that the CV
        // then gets 0.
        if (on) {
            ((SeekBar) view(barId)).setProgress(value);
        }
    }

    @Test
    public void easyProgrammingWritesAddressSpeedsAndDirection() throws Exception {
        TrackDevice dev = TrackDevice.attach();
        openCvTab();
        assertTrue(shown() instanceof CvSettingsFragment);

        setAddress(R.id.CVAddressBtn2, 1000);
        setOption(R.id.CVStartVoltageSW, R.id.CVStartVoltageSB, true, 10);
        setOption(R.id.CVAccelerationRateSW, R.id.CVAccelerationRateSB, true, 20);
        setOption(R.id.CVDecelerationRateSW, R.id.CVDecelerationRateSB, true, 30);
        setOption(R.id.CVMaxVoltageSW, R.id.CVMaxVoltageSB, true, 200);
        click(R.id.CVDirectionReverse);
        slideOffAndDecline(R.id.CVWriteImg); // does not cancel the next confirmed write
        pressAndConfirm(R.id.CVWriteImg);
        // 1000 is 0x3E8, so CV17 is 0xC0 | 3 = 0xC3 and CV18 is 0xE8. CV29 = 6 | 0x20 | 1 sets bit
        // 5 for the long address and bit 0 for reverse.
        assertEquals(0xC0 | 1000 >> 8, dev.cv(17));
        assertEquals(1000 & 0xFF, dev.cv(18));
        assertEquals(10, dev.cv(2));
        assertEquals(20, dev.cv(3));
        assertEquals(30, dev.cv(4));
        assertEquals(200, dev.cv(5));
        assertEquals(6 | 0x20 | 1, dev.cv(29));

        click(R.id.CVAddressBtn1); // address 1000 is cut to the short range
        // Switching to short clips 1000 to the short maximum 127, both in ControllerState and in
        // the shown text.
        assertEquals(127, ControllerState.getInstance().getProgramAddress());
        assertTrue(text(R.id.CVAddressId).contains("127"));
        // Short address, forward, start voltage switched off: CV1, CV2 = 0, CV29 bits 5 and 0 clear.
        setAddress(R.id.CVAddressBtn1, 42);
        setOption(R.id.CVStartVoltageSW, R.id.CVStartVoltageSB, false, 0);
        click(R.id.CVDirectionForward);
        pressAndConfirm(R.id.CVWriteImg);
        assertEquals(42, dev.cv(1));
        assertEquals(0, dev.cv(2));
        // CV3 is still 20 because the acceleration option set earlier stays on.
        assertEquals(20, dev.cv(3));
        assertEquals(6, dev.cv(29));
    }

    @Test
    public void readCvShowsTheDecodersValueAndNothingWithoutDecoder() throws Exception {
        openCvTab();
        click(R.id.ReadWriteCVBtn);
        click(R.id.CVReadBtn1);
        pick(R.id.CVRWNoPicker, 8);
        pressAndConfirm(R.id.CVRWImg);
        // With no TrackDevice attached, no decoder answers and the read shows -1.
        assertEquals("-1", text(R.id.CVRWValueValue));
        click(R.id.CVWriteBtn1); // a write that no decoder acknowledges shows the connection help
        pressAndConfirm(R.id.CVRWImg);
        assertEquals(activity.getString(R.string.HowToConnect), latestAlertTitle());
        click(R.id.CVReadBtn1);

        // A device attached partway through the test is heard on the next read.
        TrackDevice dev = TrackDevice.attach();
        dev.setCv(8, 165);
        slideOffAndDecline(R.id.CVRWImg); // does not cancel the next confirmed read
        pressAndConfirm(R.id.CVRWImg);
        assertEquals("165", text(R.id.CVRWValueValue));
    }

    @Test
    public void writeCvSetsTheDecodersCv() throws Exception {
        TrackDevice dev = TrackDevice.attach();
        openCvTab();
        click(R.id.ReadWriteCVBtn);
        click(R.id.CVReadBtn1); // leaving the page in read mode ...
        click(R.id.EasyProgrammingBtn1);
        click(R.id.ReadWriteCVBtn); // ... it opens again in write mode, as shown
        pick(R.id.CVRWNoPicker, 3);
        pick(R.id.CVRWValuePicker, 12);
        pressAndConfirm(R.id.CVRWImg);
        assertEquals(12, dev.cv(3));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // no help shown after it
    }

    @Test
    public void easyCheckerShowsShortAndLongAddress() throws Exception {
        TrackDevice dev = TrackDevice.attach();
        openCvTab();
        click(R.id.EasyCheckerBtn);
        dev.setCv(1, 5);
        // With bit 5 of CV29 clear the short address is used, so CV1 = 5 is shown.
        dev.setCv(29, 0x02);
        slideOffAndDecline(R.id.CVReadImg); // does not cancel the next confirmed check
        pressAndConfirm(R.id.CVReadImg);
        assertEquals("5", text(R.id.CVAddressId));
        assertTrue(((CompoundButton) view(R.id.CVCheckerAddressBtn1)).isChecked());

        dev.setCv(17, 195);
        dev.setCv(18, 10);
        dev.setCv(29, 0x22);
        pressAndConfirm(R.id.CVReadImg);
        // With bit 5 set the long address is (195 & 0x3F) << 8 | 10 = 3 * 256 + 10 = 778.
        assertEquals("778", text(R.id.CVAddressId));
        assertTrue(((CompoundButton) view(R.id.CVCheckerAddressBtn2)).isChecked());
    }

    @Test
    public void pagesReplaceOneAnotherAndVolumeKeysReachTheShownPage() {
        openCvTab();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        ViewGroup content = activity.findViewById(R.id.maincontent);
        // From each page, each of its two buttons: button, page it opens, that page's output bar.
        Object[][] moves = {
                {R.id.ReadWriteCVBtn, CvReadWriteFragment.class, R.id.CVAudioOutputBar1},
                {R.id.EasyCheckerBtn1, EasyCheckerFragment.class, R.id.CVAudioOutputBar2},
                {R.id.EasyProgrammingBtn2, CvSettingsFragment.class, R.id.CVAudioOutputBar},
                {R.id.EasyCheckerBtn, EasyCheckerFragment.class, R.id.CVAudioOutputBar2},
                {R.id.ReadWriteCVBtn2, CvReadWriteFragment.class, R.id.CVAudioOutputBar1},
                {R.id.EasyProgrammingBtn1, CvSettingsFragment.class, R.id.CVAudioOutputBar},
        };
        // A known starting level, so that each key press must raise it by exactly one.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        for (Object[] m : moves) {
            click((Integer) m[0]);
            controller.pause().resume(); // e.g. the screen went off: the page stays the key target
            assertEquals(1, content.getChildCount());
            assertTrue(((Class<?>) m[1]).isInstance(shown()));
            int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
            assertEquals(before + 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
            // The page's output bar mirrors the stream volume, so it must follow the key press as
            // well.
            assertEquals(before + 1, ((ProgressBar) view((Integer) m[2])).getProgress());
        }
    }
}
