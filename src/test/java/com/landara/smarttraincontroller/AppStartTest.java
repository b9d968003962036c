/*
 * Starts the app the way the launcher does and checks its first screens. The splash activity is
 * built, and real time passes with the main looper idled until the splash starts its next
 * activity. That intent then builds DccActivity, whose content area must hold the DCC screen with
 * the DCC tab's label highlighted. A second test checks that a fresh DccActivity requests
 * dangerous permissions that the package also declares, and that a recreated instance requests
 * nothing.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

/** The app as the launcher starts it: splash, then the DCC tab (DccTabTest checks the first start's locomotive and accessory). */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensDccTab() throws Exception {
        // The wall-clock start time lets the assert after the loop prove that the splash held for
        // at least 1500 ms.
        long t0 = System.currentTimeMillis();
        splashscreen splash = Robolectric.buildActivity(splashscreen.class).setup().get();
        Intent next = null;
        long deadline = System.currentTimeMillis() + 10000;
        // Polls every 50 ms for up to 10 s. Each round sleeps in real time and then runs whatever
        // the main looper has due, so a hand-off that arrives late or from another thread is still
        // picked up.
        while (next == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("splash never opened the main screen", next);
        assertTrue(System.currentTimeMillis() - t0 >= 1500);
        assertEquals(DccActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building from the splash's own intent starts DccActivity with whatever the splash put
        // into it.
        DccActivity main = Robolectric.buildActivity(DccActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.maincontent);
        assertTrue(shown instanceof DccFragment);
        TextView dccTab = main.findViewById(R.id.DCCText);
        // The shown tab's label takes the colour 0xff2f6fa6, and AppTabsTest checks this value
        // against the other tabs' 0xffa29d9d.
        assertEquals(0xff2f6fa6, dccTab.getCurrentTextColor());
        TextView title = shown.getView().findViewById(R.id.dcctitle);
        System.out.println("App started: " + main.getClass().getSimpleName() + ", tab " + dccTab.getText()
                + ", shows \"" + title.getText() + "\"");
    }

    /** Issue 15.7: the first start asks once for the dangerous permissions the manifest declares. */
    @Test
    public void firstStartAsksForTheManifestsDangerousPermissions() throws Exception {
        ActivityController<DccActivity> c = Robolectric.buildActivity(DccActivity.class).setup();
        // getLastRequestedPermission gives the most recent requestPermissions call recorded on
        // this activity, or null when there was none.
        List<String> asked = Arrays.asList(shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);
        List<String> declared = Arrays.asList(c.get().getPackageManager().getPackageInfo(c.get().getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        for (String p : new String[]{"android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_IMAGES"}) {
            // Each permission must be both requested and declared, because Android refuses a
            // request the manifest lacks.
            assertTrue(p, asked.contains(p) && declared.contains(p));
        }
        // recreate builds a new activity instance, as a configuration change does, so its null
        // request proves the question comes only on the first start.
        c.recreate();
        assertNull(shadowOf(c.get()).getLastRequestedPermission());
    }
}
