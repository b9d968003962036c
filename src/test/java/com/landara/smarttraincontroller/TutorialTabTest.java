/*
 * Robolectric tests of DccActivity's tutorial tab: a four-row list whose first three rows open a
 * TutorialImageFragment with a ViewPager of images, and whose fourth row starts PlayVideoActivity.
 * Rows and pages are driven by real touch events spaced 100 ms apart, so the pager sees a slow
 * drag it follows rather than a fling. shown() reads whichever fragment currently fills
 * R.id.maincontent, which lets the tests check what the row taps and back button switch to.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

/** Tutorial tab: the list, the image pages and the video (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class TutorialTabTest {
    private DccActivity activity;

    @Before
    public void openTutorialTab() {
        activity = Robolectric.buildActivity(DccActivity.class).setup().get();
        // The tab click commits a fragment transaction, which only takes effect once the looper
        // runs.
        activity.findViewById(R.id.Tutorial).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.maincontent);
    }

    private static int resOf(View v) {
        // Backgrounds are compared by the resource id the drawable was created from, not by their
        // pixels.
        return shadowOf(v.getBackground()).getCreatedFromResId();
    }

    private static void touch(View v, int action, float x) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, 10, 0));
        SystemClock.sleep(100);   // a slow drag: the page follows the finger, no fling
    }

    private void tapRow(int position) {
        // getChildAt indexes the visible rows, which equal adapter positions only because all four
        // rows fit with nothing scrolled.
        View row = ((ListView) activity.findViewById(R.id.TutorialList)).getChildAt(position);
        touch(row, MotionEvent.ACTION_DOWN, 10);
        touch(row, MotionEvent.ACTION_UP, 10);
        idle();
    }

    @Test
    public void listShowsFourRows() {
        assertEquals("Tutorial", ((TextView) activity.findViewById(R.id.TutorialTitle)).getText().toString());
        ListView list = activity.findViewById(R.id.TutorialList);
        assertEquals(4, list.getChildCount());
        int[] images = {R.drawable.tutoriallist1, R.drawable.tutoriallist2, R.drawable.tutoriallist3, R.drawable.tutoriallist4};
        for (int i = 0; i < 4; i++) {
            assertEquals(images[i], resOf(list.getChildAt(i).findViewById(R.id.TutorialListImage)));
        }
    }

    @Test
    public void rowsOpenImagePagesThatSwipeAndGoBack() {
        int[] titles = {R.string.TutorialImageTitle1, R.string.TutorialImageTitle2, R.string.TutorialImageTitle3};
        int[] lastImages = {R.drawable.tutorial_1_4, R.drawable.tutorial_2_5, R.drawable.tutorial_3_6};
        for (int row = 0; row < 3; row++) {
            tapRow(row);
            assertTrue(shown() instanceof TutorialImageFragment);
            assertEquals(activity.getString(titles[row]),
                    ((TextView) activity.findViewById(R.id.TutorialImageTitle)).getText().toString());
            ViewPager pager = activity.findViewById(R.id.TutViewpager_1);
            // Row 0 holds 4 pages, row 1 holds 5 and row 2 holds 6, matching the last images
            // tutorial_1_4, tutorial_2_5 and tutorial_3_6.
            int pages = 4 + row;
            assertEquals(pages, pager.getAdapter().getCount());
            for (int p = 1; p < pages; p++) {   // swipe right-to-left, one page at a time
                int w = pager.getWidth();
                // The drag runs from 90 % of the width down to 5 % in 10 % moves, past half the
                // page, so on release the pager settles one page further on.
                touch(pager, MotionEvent.ACTION_DOWN, w * 0.9f);
                for (float x = 0.8f; x > 0.05f; x -= 0.1f) touch(pager, MotionEvent.ACTION_MOVE, w * x);
                touch(pager, MotionEvent.ACTION_UP, w * 0.05f);
                for (int f = 0; f < 40; f++) {   // the frames that settle the page (no drawing here)
                    SystemClock.sleep(16);
                    // Without drawing, nothing calls computeScroll, so it is called 40 times at 16
                    // ms steps until the scroller finishes and the current item reaches p.
                    pager.computeScroll();
                }
                idle();
                assertEquals(p, pager.getCurrentItem());
            }
            boolean lastShown = false;
            // The pager keeps only pages near the current one as children, so the last image is
            // searched for among them rather than read at a fixed index.
            for (int c = 0; c < pager.getChildCount(); c++) {
                lastShown |= resOf(pager.getChildAt(c).findViewById(R.id.TutorialImageView)) == lastImages[row];
            }
            assertTrue(lastShown);
            activity.findViewById(R.id.TutorialTitleBackBtn).performClick();
            idle();
            assertTrue(shown() instanceof TutorialListFragment);
        }
    }

    @Test
    public void videoRowPlaysDemoWithControls() {
        tapRow(3);
        // The video row uses a plain start, not a start for result, so it is read with
        // getNextStartedActivity.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), intent.getComponent().getClassName());
        PlayVideoActivity video = Robolectric.buildActivity(PlayVideoActivity.class, intent).setup().get();
        VideoView view = video.findViewById(R.id.videoView);
        ShadowVideoView player = shadowOf(view);
        assertEquals("android.resource://" + video.getPackageName() + "/raw/demo", player.getVideoURIString());
        assertTrue(video.getResources().getIdentifier("demo", "raw", video.getPackageName()) != 0);
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());
        // A media controller set on the video view by reflection shows the player got its
        // controls; the earlier checks show it plays the raw demo resource, which exists in the
        // package, and has been started.
        assertNotNull(ReflectionHelpers.getField(view, "mMediaController"));
    }
}
