/*
 * Robolectric tests of the Landara turntable screen, using an AccessoriesScreenTest instance as a
 * fixture. openAccessories builds the screens that lead to the accessories screen, openTurntable
 * opens the turntable from its tile, and sent checks the packets the track device decoded. @After
 * calls stopSignal, which ends the audio signal so it does not run on into the next test. The
 * tests touch the turntable image at positions given in percent and check the bytes sent, the
 * flash that disables the image, the power dialog when the signal is off, the power toggle,
 * headset tracking after pause and resume, and the back and close results.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.TransitionDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The turntable screen (Landara) as the accessories screen's turntable tile opens it (issue 7, jobs 6-10). */
@RunWith(RobolectricTestRunner.class)
public class TurntableScreenTest {

    /**
     * JUnit makes a new test object for each test method, so each test gets a fresh fixture.
     */
    AccessoriesScreenTest app = new AccessoriesScreenTest();
    Landara tt;

    @Before
    public void openTurntable() throws Exception {
        app.openAccessories();
        tt = app.openTurntable();
    }

    @After
    public void stopSignal() {
        app.stopSignal();
    }

    /** Touches the turntable image at px, py percent of its size. */
    void touchRoad(float px, float py) {
        View image = tt.findViewById(R.id.LandaraImage);
        // The extra 0.5 puts the point inside the percent cell rather than on its edge; for
        // example, a 400 px wide image with px = 50 gives x = 400 * 50.5 / 100 = 202.
        float x = image.getWidth() * (px + 0.5f) / 100, y = image.getHeight() * (py + 0.5f) / 100;
        long t = SystemClock.uptimeMillis();
        // Only a down event is sent; the asserts in job6 show it is enough to send the road.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AccessoriesScreenTest.idle();
    }

    void power() {
        AccessoriesScreenTest.press(tt.findViewById(R.id.LandaraPowerBtn));
    }

    CharSequence dialogTitle() {
        // Reads the title of the most recently shown dialog, as used for the "Power off" prompt.
        return shadowOf(ShadowDialog.getLatestDialog()).getTitle();
    }

    @Test
    public void job6_roadTouchSendsRoadAndFlashesItsHighlight() {
        power();
        View image = tt.findViewById(R.id.LandaraImage);
        assertTrue(image.getWidth() > 0);
        touchRoad(50, 17);
        // The last byte is the road: the touch at (50, 17) sends 1, and the one at (50, 86) sends
        // 13.
        assertTrue(app.sent(0xB2, 0x71, 1));
        TransitionDrawable flash = (TransitionDrawable) image.getBackground();
        assertEquals(R.drawable.turn1, shadowOf(flash.getDrawable(0)).getCreatedFromResId());
        assertEquals(R.drawable.turn2, shadowOf(flash.getDrawable(1)).getCreatedFromResId());
        // The image stays disabled while the highlight transition plays; idleFor moves the looper
        // clock 1300 ms forward, after which it is enabled again.
        assertFalse("busy while flashing", image.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1300));
        assertTrue(image.isEnabled());

        touchRoad(50, 86);
        assertTrue(app.sent(0xB2, 0x71, 13));
        flash = (TransitionDrawable) image.getBackground();
        // The second highlight drawable is one above the road number: road 1 flashes turn2 and
        // road 13 flashes turn14.
        assertEquals(R.drawable.turn14, shadowOf(flash.getDrawable(1)).getCreatedFromResId());
    }

    @Test
    public void job7_stepButtonsSendRightAndLeft() {
        power();
        tt.findViewById(R.id.LandaraRightTurnBtn).performClick();
        // The right step sends 0 and the left step sends 0xFF as the last byte.
        assertTrue(app.sent(0xB2, 0x71, 0));
        tt.findViewById(R.id.LandaraLeftTurnBtn).performClick();
        assertTrue(app.sent(0xB2, 0x71, 0xFF));
    }

    @Test
    public void job8_signalOffAsksForPowerInsteadOfSending() {
        // Without power() the signal is off, so each of the three controls must show a dialog; a
        // frame count of 0 at the end means no audio was written at all.
        assertFalse(ControllerState.getInstance().isPowerOn());
        touchRoad(50, 17);
        assertEquals("Power off", dialogTitle());
        ShadowDialog.getLatestDialog().dismiss();
        tt.findViewById(R.id.LandaraRightTurnBtn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        tt.findViewById(R.id.LandaraLeftTurnBtn).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(0, app.dev.frames());
    }

    @Test
    public void job9_powerButtonTogglesSignalAndOffStopsSavedLocos() throws Exception {
        View button = tt.findViewById(R.id.LandaraPowerBtn);
        power();
        assertTrue(ControllerState.getInstance().isPowerOn());
        assertEquals(R.drawable.soundstopon, AccessoriesScreenTest.drawn(button));
        // With the signal on and saved locomotive 3 running, turning power off must send a packet
        // to address 3 and then stop the audio, shown by a frame count that stays steady over 300
        // ms.
        app.signalOnAndLoco3Runs();
        power();
        assertFalse(ControllerState.getInstance().isPowerOn());
        assertEquals(R.drawable.soundstopoff, AccessoriesScreenTest.drawn(button));
        assertTrue("saved loco 3 stopped", app.sent(3, 0x3F, 0x80));
        long frames = app.dev.frames();
        Thread.sleep(300);
        assertEquals("signal off", frames, app.dev.frames());
    }

    /** Issue 25.7: after a pause and resume (the screens behind it paused) the turntable still hears the headset jack. */
    @Test
    public void headsetTrackedAfterPauseAndResume() {
        // Pauses the DCC and accessories screens behind the turntable, then pauses and resumes the
        // turntable. Headset broadcasts with state 1 and then 0 must set and clear
        // ControllerState's audio port flag, which shows the turntable listens again after resume.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.dcc);
        app.screen.pause();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(tt);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(tt);
        tt.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AccessoriesScreenTest.idle();
        assertTrue(ControllerState.getInstance().isAudioPortConnected());
        tt.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        AccessoriesScreenTest.idle();
        assertFalse(ControllerState.getInstance().isAudioPortConnected());
    }

    @Test
    public void job10_backReturnsToAccessoriesAndCloseClosesBoth() {
        tt.findViewById(R.id.LandaraBackBtn).performClick();
        // Back leaves the accessories screen open; close returns RESULT_OK, and on receiving it
        // the accessories screen finishes too.
        AccessoriesScreenTest.returnResult(tt, app.acc);
        assertFalse(app.acc.isFinishing());

        tt = app.openTurntable();
        tt.findViewById(R.id.LandaraCloseBtn).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(tt).getResultCode());
        AccessoriesScreenTest.returnResult(tt, app.acc);
        assertTrue(app.acc.isFinishing());
    }
}
