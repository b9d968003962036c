/*
 * Drives the Setting tab's analog operation page through the real DccActivity under Robolectric.
 * It checks what the page shows and what it writes to DCOperationSetting.srl. Each test resets the
 * ControllerState singleton, builds the activity, taps the Setting tab and then taps the list row
 * with a synthetic touch. The main looper is drained after each step, so fragment commits and
 * posted work have run before anything is asserted. The second test repeats the flow on a wide
 * screen, where the page opens beside the list instead of replacing it.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;
import com.wx.wheelview.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

/** Issue 8 jobs 8-9: DC operation settings, the Setting tab's "Analog operation setting" row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class DcOperationSettingTest {

    /**
     * This is an adapter position; openPage turns it into a child index before touching the row.
     */
    private static final int ANALOG_ROW = 5; // first start: header, 1 loco, header, 1 accessory, header, this row

    /**
     * Set by start; every helper reads its views through it.
     */
    private DccActivity a;

    /** The app's state singleton outlives a test: start each one from a fresh one. */
    @Before
    public void freshState() throws Exception {
        // Static fields survive from one test to the next in the same run, so the private instance
        // field is cleared by reflection. Without this, a power state or a choice loaded by an
        // earlier test would leak in.
        java.lang.reflect.Field f = ControllerState.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void idle() {
        // Robolectric's paused main looper runs queued messages only when asked. Every action is
        // therefore followed by this, so clicks, fragment commits and posted runnables have
        // finished.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private void openPage() {
        ListView list = a.findViewById(R.id.SettingListview);
        // getChildAt counts only the rows currently laid out, so the adapter position is shifted
        // by the first visible one. The row is a SwipeMenuLayout, and its content view carries the
        // touch listener that opens the page.
        View row = ((SwipeMenuLayout) list.getChildAt(ANALOG_ROW - list.getFirstVisiblePosition())).getContentView();
        long t = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make a tap near the left edge. A touch
        // listener reacts only to touch events, so performClick would not reach it.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Object saved() throws Exception {
        // Throws if the file has not been written yet, which is why the first test checks for the
        // file with exists() before any choice is made.
        try (ObjectInputStream in = new ObjectInputStream(
                new FileInputStream(new File(a.getFilesDir(), "DCOperationSetting.srl")))) {
            return in.readObject();
        }
    }

    private void start() {
        a = Robolectric.buildActivity(DccActivity.class).setup().get();
        click(R.id.Setting);
        openPage();
    }

    @Test
    public void job8and9_choicesAreSavedShownAgainAndBackReturnsToTheList() throws Exception {
        start();
        // On this narrow screen the page replaces the settings list in the main container.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.maincontent) instanceof DcOperationFragment);
        NumberPicker sound = a.findViewById(R.id.DC_OperationSoundPicker);
        assertEquals(0, sound.getValue());
        assertEquals(a.getString(R.string.ThrottleContent_1), text(R.id.DcOperationText));
        assertFalse("showing the stored choice saves nothing",
                new File(a.getFilesDir(), "DCOperationSetting.srl").exists());

        sound.setValue(2); // the user scrolls to "Commuter"
        // NumberPicker.setValue does not call the value-change listener. The listener the page
        // registered is therefore called by hand with old value 0 and new value 2, as a scroll
        // would.
        shadowOf(sound).getOnValueChangeListener().onValueChange(sound, 0, 2);
        WheelView<?> wheel = a.findViewById(R.id.DCOperationWheel);
        // The wheel's item click is what saves. After it, the page shows ThrottleContent_3 and the
        // file holds two values, both 2, since both controls were set to 2.
        wheel.performItemClick(wheel.getChildAt(2), 2, 2); // the user picks the third curve
        idle();
        assertEquals(a.getString(R.string.ThrottleContent_3), text(R.id.DcOperationText));
        assertEquals(Arrays.asList(2, 2), saved());

        // Job 9: back shows the settings list again.
        click(R.id.DcOperationBackBtn);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.maincontent) instanceof SettingFragment);
        // Opening the page again builds a fresh fragment. The picker at 2 and the
        // ThrottleContent_3 text therefore prove the choices are read back from the file, and the
        // file is left as it was.
        openPage();
        assertEquals(2, ((NumberPicker) a.findViewById(R.id.DC_OperationSoundPicker)).getValue());
        assertEquals(a.getString(R.string.ThrottleContent_3), text(R.id.DcOperationText));
        assertEquals(Arrays.asList(2, 2), saved());
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    public void job9_twoPaneBackLeavesTheEmptyDetailPane() {
        start();
        // On the wide screen the page goes into the detail container while the main container
        // keeps the settings list.
        Fragment detail = a.getSupportFragmentManager().findFragmentById(R.id.MultifunctionDetailContainer);
        assertTrue(detail instanceof DcOperationFragment);
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.maincontent) instanceof SettingFragment);
        assertEquals(a.getString(R.string.SettingTitleTwo), text(R.id.DcOperationBackText));
        // Back removes the page fragment and puts the settings title fragment into the detail
        // pane. That pane shows the same SettingTitleTwo text the back label showed.
        click(R.id.DcOperationBackBtn);
        assertFalse(detail.isAdded());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.MultifunctionDetailContainer)
                instanceof SettingTitleFragment);
        View pane = a.findViewById(R.id.MultifunctionDetailContainer);
        assertEquals(a.getString(R.string.SettingTitleTwo),
                ((TextView) pane.findViewById(R.id.SettingTitle)).getText().toString());
    }
}
