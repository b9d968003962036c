/*
 * Tests DccActivity's Setting tab under Robolectric by seeding serialized loco, loco-order and
 * accessory files, tapping rows and buttons, and reading the files back. Each test clears the
 * state singleton first, so launch sees only the seeded files or the first-start defaults. Rows
 * are read through whichever title views they hold, which tells headers, single-title rows and
 * rows with a subtitle apart. The main looper is idled after every action so fragment changes and
 * list rebuilds have run before asserting. Tests with wide qualifiers get two panes, where a page
 * opens in a detail pane beside the list instead of replacing it.
 */
package com.landara.smarttraincontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 9 jobs 1-4, 6, 7: the Setting tab list, its pages, add, delete, accessory editor, copyright. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SettingTabTest {

    private DccActivity a;
    private ActivityController<DccActivity> controller;

    /** The app's state singleton outlives a test: start each one from a fresh one. */
    @Before
    public void freshState() throws Exception {
        java.lang.reflect.Field f = ControllerState.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * These are the files the activity reads at launch and writes on save.
     */
    private static File file(String name) {
        return new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), name);
    }

    private static void write(String name, Object o) throws Exception {
        // try-with-resources closes the stream, so the file is complete before the activity reads
        // it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(name)))) {
            out.writeObject(o);
        }
    }

    private static Object read(String name) throws Exception {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file(name)))) {
            return in.readObject();
        }
    }

    /** Saved data: locos at 3 ("Train A") and 5 ("Loco B"), shown 5 first; accessories 200 and 7. */
    private void seed() throws Exception {
        // The array is indexed by address, so the loco at address 3 sits at index 3 and every
        // other slot is null.
        DccActivity.TrainData[] trains = new DccActivity.TrainData[10000];
        trains[3] = new DccActivity.TrainData(3, "Train A");
        trains[5] = new DccActivity.TrainData(5, "Loco B");
        write("Train.srl", trains);
        // The order file lists addresses. Putting 5 before 3 makes "Loco B" the first loco row.
        write("TrainOrder.srl", new ArrayList<>(Arrays.asList(5, 3)));
        // The third value is the accessory's kind: as the first test shows, 8 lists as "Model
        // Turntable" and 1 as "Turnout (right)".
        write("Accessory.srl", new ArrayList<>(Arrays.asList(
                new Accessory(200, "Example Turntable", 8), new Accessory(7, "Yard", 1))));
    }

    private void start() {
        controller = Robolectric.buildActivity(DccActivity.class).setup();
        a = controller.get();
        // This drops the activity the first launch starts, so later checks for a started web page
        // see only what taps start.
        shadowOf(a).getNextStartedActivity(); // the first start's permission request
        click(R.id.Setting);
    }

    private void idle() {
        // Runs everything posted to the main looper, which includes fragment transactions and the
        // list's rebuild.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        idle();
    }

    private ListView list() {
        return a.findViewById(R.id.SettingListview);
    }

    private SwipeMenuLayout row(int position) {
        // getChildAt counts from the first visible row, so the offset turns an adapter position
        // into a child index. The position must be on screen.
        return (SwipeMenuLayout) list().getChildAt(position - list().getFirstVisiblePosition());
    }

    private String text(View v, int id) {
        TextView t = v.findViewById(id);
        // Returns null when the row lacks that view, which rows() uses to tell the row layouts
        // apart.
        return t == null ? null : t.getText().toString();
    }

    /** Taps a row where the user does, in its left three quarters. */
    private void tapRow(int position) {
        View row = row(position).getContentView();
        long t = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap rather than a swipe.
        row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
    }

    private Fragment shown() {
        return a.getSupportFragmentManager().findFragmentById(R.id.maincontent);
    }

    /** Every row's title, with the subtitle after a '|' where the row has one. */
    private List<String> rows() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++) {
            View r = row(i);
            String t = text(r, R.id.Setting_First_Title);
            // A two-title row gives, for example, "Loco B|Address: 5". Any other row gives its
            // single title or its section header.
            if (t != null) t += "|" + text(r, R.id.Setting_Second_Title);
            else t = text(r, R.id.Setting_One_Title) != null ? text(r, R.id.Setting_One_Title)
                    : text(r, R.id.Setting_Listview_Title);
            out.add(t);
        }
        return out;
    }

    private void rename(int id, String name) {
        EditText e = a.findViewById(id);
        e.setText(name);
        // The Done editor action commits the name; setText alone saves nothing.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();
    }

    private void addOption(int option) {
        click(R.id.Setting_AddItem);
        // In the Add dialog, TwoOption_1 creates a locomotive and TwoOption_2 an accessory.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        idle();
    }

    @Test
    public void job1_listShowsLocosInSavedOrderAccessoriesAndOtherRows() throws Exception {
        seed();
        start();
        // The version is read from the package manager, so the expected list needs no fixed
        // version.
        String version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
        assertEquals(Arrays.asList("Multifunction", "Loco B|Address: 5", "Train A|Address: 3", "Accessory",
                "Example Turntable|Model Turntable-Address 200", "Yard|Turnout (right)-Address 7",
                "Other settings and info", "Analog operation setting", "Review the product|Opens the web site",
                "Copyright", "Application version|" + version), rows());
    }

    @Test
    public void job2_rowsOpenTheirPagesInPlaceOfTheList() throws Exception {
        seed();
        start();
        // Positions count the "Multifunction" header as 0, so row 5 is "Yard" at address 7.
        tapRow(5);
        assertTrue(shown() instanceof AccessoryFragment);
        assertEquals("Yard", ((EditText) a.findViewById(R.id.AccessoryNameInput)).getText().toString());
        assertEquals("Address 7", text(a.getWindow().getDecorView(), R.id.AccessoryAddress));
        click(R.id.AccessoryTitleBackSelection);
        // Row 7 is the analog operation row; row 8 is the review row, which starts a view intent
        // instead of a page.
        tapRow(7);
        assertTrue(shown() instanceof DcOperationFragment);
        click(R.id.DcOperationBackBtn);
        tapRow(8);
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.maker.example/products", web.getDataString());
        // Coming back to the tab rebuilds the list; that must not open the web page again.
        click(R.id.DCC);
        click(R.id.Setting);
        // null shows that rebuilding the list started nothing.
        assertNull(shadowOf(a).getNextStartedActivity());
        tapRow(1);
        assertTrue(shown() instanceof MultifunctionFragment);
        // Row 1 is the first loco in saved order, address 5, and the activity hands that address
        // to its page.
        assertEquals(5, a.settingPassAddress);
    }

    @Test
    public void job3_addOpensANewLocoOrAccessoryAtTheFirstFreeAddress() throws Exception {
        start(); // first start: loco 3 "Train", accessory 200
        addOption(R.id.TwoOption_2);
        assertTrue(shown() instanceof AccessoryFragment);
        assertEquals("New accessory", text(a.getWindow().getDecorView(), R.id.AccessoryTitle));
        // Address 200 is taken and 1 is free, so the new accessory gets 1. Once saved, it is the
        // file's second entry and row 4, after the header, loco, section header and accessory 200.
        assertEquals("Address 1", text(a.getWindow().getDecorView(), R.id.AccessoryAddress));
        click(R.id.AccessoryNewItemSave);
        assertTrue(shown() instanceof SettingFragment);
        ArrayList<Accessory> saved = (ArrayList<Accessory>) read("Accessory.srl");
        assertEquals(2, saved.size());
        assertEquals(1, saved.get(1).getAddress());
        assertEquals("New accessory decoder|Turnout (left)-Address 1", rows().get(4));
        // A second new accessory works too, and Cancel drops it unsaved.
        addOption(R.id.TwoOption_2);
        // Address 1 now belongs to the saved one, so the next free address is 2. Cancel leaves two
        // accessories both in memory and on file.
        assertEquals("Address 2", text(a.getWindow().getDecorView(), R.id.AccessoryAddress));
        click(R.id.AccessoryNewItemCancel);
        assertEquals(2, a.accessoriesDataList.size());
        assertEquals(2, ((ArrayList<?>) read("Accessory.srl")).size());

        addOption(R.id.TwoOption_1);
        assertTrue(shown() instanceof MultifunctionFragment);
        // Slot 3 is used, so the new loco takes slot 4 with functions 1 and 2 enabled, and 4 is
        // appended to the order file after 3.
        DccActivity.TrainData loco = a.trainList[4];
        assertEquals("New locomotive", loco.getName());
        assertEquals(Arrays.asList(1, 2), loco.getFunctionNumbers().subList(0, 2));
        assertEquals(Arrays.asList(true, true), loco.getFunctionEnabled().subList(0, 2));
        assertEquals(4, a.settingPassAddress);
        assertEquals(Arrays.asList(3, 4), read("TrainOrder.srl"));
    }

    @Test
    public void job3_addWithAnEmptyAccessoryListOrNoFreeLocoSlot() throws Exception {
        write("Accessory.srl", new ArrayList<Accessory>());
        start(); // loco 3 "Train", no accessory
        addOption(R.id.TwoOption_2);
        assertEquals("Address 1", text(a.getWindow().getDecorView(), R.id.AccessoryAddress));
        click(R.id.AccessoryNewItemCancel);
        // Every slot from 3 up is taken: Add adds no loco and overwrites none.
        for (int i = 4; i < a.trainList.length; i++) a.trainList[i] = new DccActivity.TrainData(i, "L");
        // With every slot from 4 up filled, Add has nowhere to put a new loco, so loco 3 must keep
        // its name and the list stays shown.
        addOption(R.id.TwoOption_1);
        assertEquals("Train", a.trainList[3].getName());
        assertTrue(shown() instanceof SettingFragment);
    }

    @Test
    public void job3_newAccessoryLeftUnsavedIsDroppedWhenTheTabIsLeft() throws Exception {
        start();
        addOption(R.id.TwoOption_2);
        // Left from its kind list, it is dropped too, and Add opens the editor again.
        click(R.id.AccessoryKind);
        // Leaving the tab while the kind list is open drops the unsaved accessory, and Add can
        // open the editor again afterwards.
        click(R.id.DCC);
        click(R.id.Setting);
        addOption(R.id.TwoOption_2);
        assertTrue(shown() instanceof AccessoryFragment);
        click(R.id.DCC);
        click(R.id.Setting);
        // Leaving from the editor itself drops it too, so only the first-start accessory remains.
        assertEquals(1, a.accessoriesDataList.size());
        addOption(R.id.TwoOption_2);
        // The kind list in between keeps it.
        click(R.id.AccessoryKind);
        // Picking L7 and going back keeps the unsaved accessory, and saving stores that choice as
        // kind 6.
        click(R.id.AccessorySetting_L7);
        click(R.id.AccessoryBackSettingLayout);
        click(R.id.AccessoryNewItemSave);
        ArrayList<Accessory> saved = (ArrayList<Accessory>) read("Accessory.srl");
        assertEquals(2, saved.size());
        assertEquals(6, saved.get(1).getKind());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void job3_twoPaneNewLocoLeftUnsavedIsDroppedWithItsOrderEntry() throws Exception {
        start(); // loco 3 "Train", accessory 200 at row 3
        // In two panes the accessory row is opened first, then a new loco gets address 70. Leaving
        // the tab unsaved must leave slot 70 null and keep only 3 in the order file.
        tapRow(3);
        addOption(R.id.TwoOption_1);
        click(R.id.MultifunctionAddressLayout);
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.AddressNumberPicker)).setValue(70);
        d.findViewById(R.id.MultiAddrSaveBtn).performClick();
        idle();
        click(R.id.DCC);
        click(R.id.Setting);
        assertNull(a.trainList[70]);
        assertEquals(Arrays.asList(3), read("TrainOrder.srl"));
        // Add works again; tapping a locomotive leaves the new one, which is dropped too.
        addOption(R.id.TwoOption_1);
        // Add still works, and tapping loco 3 moves away from the new loco. Renaming loco 3 then
        // saves Train.srl without slot 4 and the order without 4.
        assertEquals("New locomotive", ((EditText) a.findViewById(R.id.MultifunctionNameInput)).getText().toString());
        tapRow(1);
        rename(R.id.MultifunctionNameInput, "Blue");
        assertNull(((DccActivity.TrainData[]) read("Train.srl"))[4]);
        assertEquals(Arrays.asList(3), read("TrainOrder.srl"));
        // A new accessory left for another accessory row is dropped, not saved with its edit.
        addOption(R.id.TwoOption_2);
        // A new accessory is opened, then the existing one at row 3 is renamed. Leaving the tab
        // must save only that one, under its new name.
        tapRow(3);
        rename(R.id.AccessoryNameInput, "Big Turntable");
        click(R.id.DCC);
        ArrayList<Accessory> saved = (ArrayList<Accessory>) read("Accessory.srl");
        assertEquals(1, saved.size());
        assertEquals("Big Turntable", saved.get(0).getName());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void job3_twoPaneAddClearsTheHighlightedRow() throws Exception {
        start(); // row 1, loco 3 "Train", is highlighted and shown
        addOption(R.id.TwoOption_1);
        tapRow(1);
        // Add cleared the highlight, so tapping row 1 again opens loco 3's page rather than being
        // ignored as already shown.
        assertEquals("Train", ((EditText) a.findViewById(R.id.MultifunctionNameInput)).getText().toString());
    }

    @Test
    public void job4_editModeAndSwipeDeleteRemoveRowsAndSave() throws Exception {
        seed();
        start();
        Button edit = a.findViewById(R.id.Setting_EditItem);
        assertEquals("Edit", edit.getText().toString());
        click(R.id.Setting_EditItem);
        assertEquals("Done", edit.getText().toString());
        // Row 2 is loco 3 "Train A", the second loco in the seeded order.
        ImageView icon = row(2).findViewById(R.id.SettingRemoveItem);
        assertTrue(icon.getDrawable() != null);
        // The first accessory has no remove icon.
        assertNull(((ImageView) row(4).findViewById(R.id.SettingRemoveItem)).getDrawable());
        // Edit mode: the red icon opens the row's Delete item.
        icon.performClick();
        // The remove icon only opens the row's menu; child 0 is Delete.
        assertTrue(row(2).isOpen());
        row(2).getMenuView().getChildAt(0).performClick();
        idle();
        // Deleting clears the loco's slot in Train.srl and drops 3 from the order file.
        assertNull(((DccActivity.TrainData[]) read("Train.srl"))[3]);
        assertEquals(Arrays.asList(5), read("TrainOrder.srl"));
        click(R.id.Setting_EditItem);

        // Swipe: drag the "Yard" row (now row 4) to the left from its right edge.
        ListView l = list();
        // One row is gone, so "Yard" has moved up from row 5 to row 4.
        View r = row(4);
        // The drag starts at 95 % of the row's width, at its vertical middle, and moves 200 px
        // left in two steps.
        float y = r.getTop() + r.getHeight() / 2f, x = r.getWidth() * 0.95f;
        long t = SystemClock.uptimeMillis();
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x - 100, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x - 200, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x - 200, y, 0));
        assertTrue(row(4).isOpen());
        row(4).getMenuView().getChildAt(0).performClick();
        idle();
        ArrayList<Accessory> acc = (ArrayList<Accessory>) read("Accessory.srl");
        assertEquals(1, acc.size());
        // Only the accessory at address 200 is left on file.
        assertEquals(200, acc.get(0).getAddress());

        // The last loco is never deleted: a dialog says why.
        click(R.id.Setting_EditItem);
        ((ImageView) row(1).findViewById(R.id.SettingRemoveItem)).performClick();
        row(1).getMenuView().getChildAt(0).performClick();
        idle();
        // Loco 5 is the only one left, so Delete shows a dialog and neither the order nor the row
        // changes.
        assertEquals("Cannot delete", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(Arrays.asList(5), read("TrainOrder.srl"));
        assertEquals("Loco B|Address: 5", rows().get(1));
    }

    @Test
    public void job6_accessoryEditorSavesAddressNameAndKind() throws Exception {
        seed();
        start();
        tapRow(5);
        // Address: one in use is refused, a free one is taken.
        click(R.id.AccessoryAddressLayout);
        // Address 200 belongs to the other accessory, so the editor refuses it with a dialog and
        // keeps 7. Address 9 is free and is taken.
        Dialog d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.AddressNumberPicker)).setValue(200);
        d.findViewById(R.id.MultiAddrSaveBtn).performClick();
        idle();
        assertEquals("Address conflict", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Address 7", text(a.getWindow().getDecorView(), R.id.AccessoryAddress));
        click(R.id.AccessoryAddressLayout);
        d = ShadowDialog.getLatestDialog();
        ((NumberPicker) d.findViewById(R.id.AddressNumberPicker)).setValue(9);
        d.findViewById(R.id.MultiAddrSaveBtn).performClick();
        idle();
        assertEquals("Address 9", text(a.getWindow().getDecorView(), R.id.AccessoryAddress));
        // Name, confirmed with Done.
        EditText name = a.findViewById(R.id.AccessoryNameInput);
        name.setText("Yard West");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Kind: the list ticks the current kind (1); pick Light ON/OFF (6) and confirm.
        click(R.id.AccessoryKind);
        // The tick views show the selection: S2 marks the current kind 1, and after L7 is clicked
        // S7 marks kind 6.
        assertEquals(View.VISIBLE, a.findViewById(R.id.AccessorySetting_S2).getVisibility());
        assertEquals(View.INVISIBLE, a.findViewById(R.id.AccessorySetting_S7).getVisibility());
        click(R.id.AccessorySetting_L7);
        assertEquals(View.VISIBLE, a.findViewById(R.id.AccessorySetting_S7).getVisibility());
        click(R.id.AccessoryBackSettingLayout);
        assertEquals("Light ON/OFF", text(a.getWindow().getDecorView(), R.id.AccessoryFunctionTitle));
        click(R.id.AccessoryTitleBackSelection);
        // Leaving the editor saves it. "Yard" is the file's second entry, and row 5 shows its new
        // name, kind and address.
        Accessory saved = ((ArrayList<Accessory>) read("Accessory.srl")).get(1);
        assertEquals(9, saved.getAddress());
        assertEquals("Yard West", saved.getName());
        assertEquals(6, saved.getKind());
        assertEquals("Yard West|Light ON/OFF-Address 9", rows().get(5));
    }

    @Test
    @Config(qualifiers = "w1000dp-h700dp")
    public void job6_twoPaneKindOfAnExistingAccessoryIsSaved() throws Exception {
        seed();
        start();
        tapRow(5);
        // At 1000dp wide the page opens in the detail container beside the list, and the kind
        // choice must still be saved on return.
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.MultifunctionDetailContainer)
                instanceof AccessoryFragment);
        click(R.id.AccessoryKind);
        click(R.id.AccessorySetting_L7);
        click(R.id.AccessoryBackSettingLayout);
        assertEquals(6, ((ArrayList<Accessory>) read("Accessory.srl")).get(1).getKind());
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void job6_twoPaneRenamesShowInTheList() throws Exception {
        seed();
        start();
        tapRow(2);
        rename(R.id.MultifunctionNameInput, "Blue");
        // In two panes a rename must update the matching row in the list beside it at once.
        assertEquals("Blue|Address: 3", rows().get(2));
        tapRow(5);
        rename(R.id.AccessoryNameInput, "Yard West");
        assertEquals("Yard West|Turnout (right)-Address 7", rows().get(5));
    }

    @Test
    @Config(qualifiers = "sw800dp-w800dp-h1280dp")
    public void job6_twoPaneListRecreatedAtPhoneWidthOpensRowsInPlace() throws Exception {
        seed();
        start();
        tapRow(5);
        // After recreating at phone width, tapping a row must open its page in place of the list,
        // not in a detail pane that no longer exists.
        RuntimeEnvironment.setQualifiers("w411dp-h1280dp");
        a = controller.recreate().get();
        idle();
        tapRow(5);
        assertTrue(shown() instanceof AccessoryFragment);
    }

    @Test
    public void job7_copyrightPageAndBack() throws Exception {
        start();
        // Looking up the row by its title keeps the test independent of how many rows come before
        // it.
        tapRow(rows().indexOf("Copyright"));
        assertTrue(shown() instanceof CopyrightFragment);
        View v = a.getWindow().getDecorView();
        assertEquals("Copyright", text(v, R.id.CopyrightTitle));
        assertEquals("©SAMPLE TRAINS 2016", text(v, R.id.CopyrightText));
        assertEquals("Setting", text(v, R.id.CopyrightSelection));
        click(R.id.CopyrightBackBtn);
        assertTrue(shown() instanceof SettingFragment);
        // Going back rebuilds the list, so it has rows again.
        assertFalse(rows().isEmpty());
    }
}
