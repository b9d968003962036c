/*
 * Drives the locomotive editor from the Setting tab of a real DccActivity under Robolectric. After
 * each user step it checks the in-memory trainList, the views, and the Train.srl and
 * TrainOrder.srl files the editor writes. Helpers tap rows with synthetic touches, click views,
 * type text ending with the Done action and open the address dialog. Each helper drains the main
 * looper, so dialogs and fragment changes are in place before the next step. Files are read back
 * in each check, so every change must already be written when its step ends.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

/** Issue 9 job 5: the locomotive editor, opened from the Setting tab as a user does. */
@RunWith(RobolectricTestRunner.class)
public class MultifunctionEditorTest {

    private DccActivity a;

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private Dialog dialog() {
        // Robolectric keeps the most recently shown dialog, which is the one the last click
        // opened.
        return ShadowDialog.getLatestDialog();
    }

    /** Taps a row of the Settings list (its touch listener takes the left three quarters). */
    private void tapRow(int position) {
        ListView list = a.findViewById(R.id.SettingListview);
        // Uses the position as a child index directly, which holds while the list is at the top.
        // Row 0 is a header, so row 1 is the first locomotive.
        View row = ((SwipeMenuLayout) list.getChildAt(position)).getContentView();
        long t = SystemClock.uptimeMillis();
        // Touching at (1, 1) lands in the part of the row whose touch listener opens the editor,
        // away from the swipe menu.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private void type(int id, String text) {
        EditText e = a.findViewById(id);
        e.setText(text);
        // The editor saves text on the Done action, so setText alone would write nothing.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private Object read(String file) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(a.getFilesDir(), file)))) {
            return in.readObject();
        }
    }

    private DccActivity.TrainData saved(int address) throws Exception {
        // Train.srl holds the array indexed by address, so the slot is the locomotive's address.
        return ((DccActivity.TrainData[]) read("Train.srl"))[address];
    }

    private NumberPicker openAddressDialog() {
        click(R.id.MultifunctionAddressLayout);
        // The picker sits in the dialog, not the activity, so it is found through the latest
        // dialog.
        return dialog().findViewById(R.id.AddressNumberPicker);
    }

    private void startOnSettingTab() {
        a = Robolectric.buildActivity(DccActivity.class).setup().get();
        idle();
        click(R.id.Setting);
    }

    @Test
    public void editsLocomotiveAndSavesEachChange() throws Exception {
        startOnSettingTab();

        // New locomotive: Cancel drops it, Save keeps it (first free address from 3 is 4)
        click(R.id.Setting_AddItem);
        // TwoOption_1 in the add dialog starts a new locomotive, and the editor opens with the
        // new-locomotive title.
        dialog().findViewById(R.id.TwoOption_1).performClick();
        idle();
        assertEquals(a.getString(R.string.Multifunction_Title_New), ((TextView) a.findViewById(R.id.Multifunction_Title)).getText().toString());
        // Cancel clears slot 4 and leaves the saved order as just 3.
        click(R.id.Multifunction_Cancel);
        assertNull(a.trainList[4]);
        assertEquals(Arrays.asList(3), read("TrainOrder.srl"));
        // leaving the tab drops an unsaved new locomotive too, and Add works again afterwards
        click(R.id.Setting_AddItem);
        dialog().findViewById(R.id.TwoOption_1).performClick();
        idle();
        // Switching to the DCC tab and back with the editor open drops the unsaved locomotive the
        // same way.
        click(R.id.DCC);
        click(R.id.Setting);
        assertNull(a.trainList[4]);
        assertEquals(Arrays.asList(3), read("TrainOrder.srl"));
        click(R.id.Setting_AddItem);
        dialog().findViewById(R.id.TwoOption_1).performClick();
        idle();
        // Save writes it under its default name and appends 4 to the order.
        click(R.id.Multifunction_Save);
        assertEquals("New locomotive", saved(4).getName());
        assertEquals(Arrays.asList(3, 4), read("TrainOrder.srl"));

        // Existing locomotive 3: every change is written at once
        tapRow(1);
        assertEquals(a.getString(R.string.Multifunction_Title), ((TextView) a.findViewById(R.id.Multifunction_Title)).getText().toString());
        // The typed name reaches Train.srl as soon as Done is sent.
        type(R.id.MultifunctionNameInput, "Blue");
        assertEquals("Blue", saved(3).getName());

        // Address dialog: 3..127 for a short address; an address in use is refused
        NumberPicker picker = openAddressDialog();
        assertEquals(3, picker.getMinValue());
        assertEquals(127, picker.getMaxValue());
        // 4 is taken by the saved locomotive, so Save raises the conflict alert and neither 3 nor
        // 4 changes.
        picker.setValue(4);
        dialog().findViewById(R.id.MultiAddrSaveBtn).performClick();
        idle();
        AlertDialog conflict = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(R.string.AddressConflictMsg), shadowOf(conflict).getMessage().toString());
        assertEquals("Blue", a.trainList[3].getName());
        assertEquals("New locomotive", a.trainList[4].getName());
        picker = openAddressDialog();
        // 50 is free, so the locomotive moves from slot 3 to slot 50 with its name. It keeps its
        // first place in the order, giving 50, 4.
        picker.setValue(50);
        dialog().findViewById(R.id.MultiAddrSaveBtn).performClick();
        idle();
        assertNull(a.trainList[3]);
        assertEquals(50, saved(50).getAddress());
        assertEquals("Blue", saved(50).getName());
        assertEquals(Arrays.asList(50, 4), read("TrainOrder.srl"));
        assertTrue(((TextView) a.findViewById(R.id.MultifunctionAddress)).getText().toString().contains("50"));
        // the dialog starts at the current address, so Save without scrolling keeps it
        picker = openAddressDialog();
        assertEquals(50, picker.getValue());
        dialog().findViewById(R.id.MultiAddrSaveBtn).performClick();
        idle();
        assertEquals("Blue", a.trainList[50].getName());

        // Long address: up to 9999
        click(R.id.MultifunctionLengthBtn2);
        assertEquals(2, saved(50).getAddressLength());
        picker = openAddressDialog();
        assertEquals(9999, picker.getMaxValue());
        picker.setValue(1234);
        dialog().findViewById(R.id.MultiAddrSaveBtn).performClick();
        idle();
        DccActivity.TrainData loco = saved(1234);
        assertEquals("Blue", loco.getName());
        assertEquals(2, loco.getAddressLength());
        assertEquals(Arrays.asList(1234, 4), read("TrainOrder.srl"));

        // Built-in car image
        click(R.id.MultifunctionImageLayout);
        // TwoOption_2 opens the built-in picture list. Item L4 is saved as the passenger drawable
        // reference and shown in the editor.
        dialog().findViewById(R.id.TwoOption_2).performClick();
        idle();
        click(R.id.Multifucntion_Carimage_L4);
        assertEquals("@drawable/multifcarimg_passenger", saved(1234).getIconPath());
        ImageView car = a.findViewById(R.id.MultifunctionImage);
        assertEquals(R.drawable.multifcarimg_passenger, shadowOf(car.getDrawable()).getCreatedFromResId());

        // Moving sound (the picker's listener is what a user's scroll calls)
        NumberPicker sound = a.findViewById(R.id.MultifunctionSoundPicker);
        // setValue does not notify the listener, so it is called by hand to save moving sound 1.
        sound.setValue(1);
        shadowOf(sound).getOnValueChangeListener().onValueChange(sound, 0, 1);
        assertEquals(1, saved(1234).getMovingSound());

        // F3: enable, label, type picked from the list; F1: type "none" switches it off
        click(R.id.Multifunction_Switch_3);
        assertTrue(saved(1234).getFunctionEnabled().get(3));
        type(R.id.Multifunction_Function_I3, "Smoke");
        assertEquals("Smoke", saved(1234).getLabels().get(3));
        // Item L9 stores function number 9 but shows label T8, one below the stored number,
        // matching the kind plus one that DccTabTest.loco stores. The typed label stays.
        click(R.id.Multifunction_Function_3);
        click(R.id.MultifunctionFunction_L9);
        click(R.id.MultifunctionFunctionBtn);
        loco = saved(1234);
        assertEquals(9, (int) loco.getFunctionNumbers().get(3));
        assertTrue(loco.getFunctionEnabled().get(3));
        assertEquals(a.getString(R.string.Multifunction_Function_T8), ((TextView) a.findViewById(R.id.Multifunction_Function_T3)).getText().toString());
        assertEquals("Smoke", ((EditText) a.findViewById(R.id.Multifunction_Function_I3)).getText().toString());
        click(R.id.Multifunction_Function_1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.MultifunctionFunction_S2).getVisibility());
        // Choosing L0 for F1 stores 0 and disables the function; the name set earlier is
        // untouched.
        click(R.id.MultifunctionFunction_L0);
        click(R.id.MultifunctionFunctionBtn);
        assertEquals(0, (int) saved(1234).getFunctionNumbers().get(1));
        assertFalse(saved(1234).getFunctionEnabled().get(1));
        assertEquals("Blue", saved(1234).getName());
    }

    @Test
    public void galleryCancelledStillDropsAnUnsavedNewLocomotive() throws Exception {
        startOnSettingTab();
        click(R.id.Setting_AddItem);
        dialog().findViewById(R.id.TwoOption_1).performClick();
        idle();
        click(R.id.MultifunctionImageLayout);
        // TwoOption_1 in the picture dialog starts the gallery for a result, which is answered
        // with RESULT_CANCELED and no data.
        dialog().findViewById(R.id.TwoOption_1).performClick();
        idle();
        // Back in the gallery
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        // Leaving the tab after the cancelled pick still drops slot 4 and keeps the order at just
        // 3.
        click(R.id.DCC);
        assertNull(a.trainList[4]);
        assertEquals(Arrays.asList(3), read("TrainOrder.srl"));
    }

    @Test
    public void keepOrReplaceGalleryPhotoInCarImageList() throws Exception {
        startOnSettingTab();
        tapRow(1);
        // as a gallery pick leaves it
        a.trainList[3].setGalleryImagePath("/sdcard/loco.jpg");
        a.trainList[3].setGalleryImageUsed(true);

        // "Keep the current picture" keeps the photo
        click(R.id.MultifunctionImageLayout);
        dialog().findViewById(R.id.TwoOption_2).performClick();
        idle();
        // Item L1 keeps the gallery photo in use, both in memory and in Train.srl.
        click(R.id.Multifucntion_Carimage_L1);
        assertTrue(a.trainList[3].isGalleryImageUsed());
        assertTrue(saved(3).isGalleryImageUsed());

        // a built-in picture replaces it
        click(R.id.MultifunctionImageLayout);
        dialog().findViewById(R.id.TwoOption_2).performClick();
        idle();
        // Item L3 replaces the photo with the diesel picture and clears the gallery flag.
        click(R.id.Multifucntion_Carimage_L3);
        assertFalse(saved(3).isGalleryImageUsed());
        assertEquals("@drawable/multifcarimg_dieselloco", saved(3).getIconPath());
        ImageView car = a.findViewById(R.id.MultifunctionImage);
        assertEquals(R.drawable.multifcarimg_dieselloco, shadowOf(car.getDrawable()).getCreatedFromResId());

        // Left by a tab, the picture list goes with the Setting screen.
        click(R.id.MultifunctionImageLayout);
        dialog().findViewById(R.id.TwoOption_2).performClick();
        idle();
        // Switching to the DCC tab with the picture list open leaves a single fragment in the
        // manager, so the list did not stay behind.
        click(R.id.DCC);
        assertEquals(1, a.getSupportFragmentManager().getFragments().size());
    }
}
