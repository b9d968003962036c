/*
 * Clicks each tab of DccActivity's bar in turn. After each click the content area must hold
 * exactly one view and the matching fragment, and only the clicked tab's label may be highlighted.
 * Clicking the same tab again must keep the same fragment instance.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Each tab of the bar (android:onClick="changeFragment") shows its own screen. */
@RunWith(RobolectricTestRunner.class)
public class AppTabsTest {

    @Test
    public void eachTabShowsItsScreen() {
        DccActivity a = Robolectric.buildActivity(DccActivity.class).setup().get();
        // The three arrays are parallel: index i names a tab, its label and the fragment class it
        // must show. DCC comes last, so the first click already leaves the start screen.
        int[] tabs = {R.id.Analog, R.id.Setting, R.id.CV, R.id.Tutorial, R.id.DCC};
        int[] texts = {R.id.AnalogText, R.id.SettingText, R.id.CVText, R.id.TutorialText, R.id.DCCText};
        Class<?>[] screens = {AnalogFragment.class, SettingFragment.class, CvSettingsFragment.class,
                TutorialListFragment.class, DccFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            a.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Fragment shown = a.getSupportFragmentManager().findFragmentById(R.id.maincontent);
            assertEquals(screens[i], shown.getClass());
            // A single child shows that each switch replaces the previous screen rather than
            // stacking on top of it.
            assertEquals(1, ((ViewGroup) a.findViewById(R.id.maincontent)).getChildCount());
            for (int t : texts) {
                assertEquals(t == texts[i] ? 0xff2f6fa6 : 0xffa29d9d, ((TextView) a.findViewById(t)).getCurrentTextColor());
            }
            // the tab already shown keeps its screen
            a.findViewById(tabs[i]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(shown, a.getSupportFragmentManager().findFragmentById(R.id.maincontent));
        }
    }
}
