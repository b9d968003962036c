/*
 * Edits one train record held in DccActivity.trainList at the index settingPassAddress: its
 * address and address length, name, car image, moving sound, and thirteen function rows, each with
 * an on/off switch, a label and a chosen function icon. Every control writes straight into that
 * shared TrainData object. For an existing train, each change then serializes the whole trainList
 * to Train.srl. A new train is written only by Save, and it is dropped by Cancel or, in single
 * pane, by onPause(). onCreateView builds the form and calls bindViews last, while ControllerState
 * flags carry state across the detail screens and the gallery picker.
 */
package com.landara.smarttraincontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Works only inside DccActivity, because onCreateView casts getActivity() to it. The activity owns
 * trainList, dccTrainPageIndex and the pane and new-train flags that this class reads and writes.
 */
public class MultifunctionFragment extends android.support.v4.app.Fragment {

    /**
     * Kept as a field so that onPause() can record the scroll offsets and onResume() can restore
     * them around a trip to a function detail screen.
     */
    private ScrollView scrollView;
    /**
     * Index into dccActivity.trainList for the train being edited, copied from settingPassAddress.
     * showAddressDialog() changes it when the train moves to another slot, so every later handler
     * follows the moved train.
     */
    private int selectedAddress = 0;
    /**
     * isNewTrain turns off every immediate save. navigatingAway records that this fragment
     * replaced itself with a detail screen in single-pane mode, so onPause() keeps an unsaved new train.
     */
    private boolean isNewTrain = false, navigatingAway = false;
    /**
     * Set at the top of onCreateView. Every listener is attached after that point and reaches the
     * train data and the pane mode through it.
     */
    private DccActivity dccActivity;
    /**
     * address starts at 3 but is overwritten with selectedAddress when the view is built.
     * screenWidth is read from ControllerState.getScreenWidth(), and every width in this file
     * scales from it.
     */
    private int address = 3, addressLength = 1, screenWidth;
    private EditText nameInput;
    private String trainName;
    /**
     * Indexed by a function number minus one: number 1 picks dccf0bg and number 12 picks dccf11bg.
     * Twelve names serve thirteen rows, and each string is a resource name that setFunctionImage
     * resolves at run time.
     */
    private String[] functionImageNames = {"@drawable/dccf0bg", "@drawable/dccf1bg", "@drawable/dccf2bg", "@drawable/dccf3bg",
            "@drawable/dccf4bg", "@drawable/dccf5bg", "@drawable/dccf6bg", "@drawable/dccf7bg", "@drawable/dccf8bg",
            "@drawable/dccf9bg", "@drawable/dccf10bg", "@drawable/dccf11bg"};

    private TextView titleText, addressSectionTitle, addressText, addressTitleText, lengthTitleText, nameSectionTitle, nameTitleText, imageTitleText;
    private TextView soundSectionTitle, functionSectionTitle, noteLabel0, noteLabel1, noteLabel2, noteLabel3, noteLabel4, noteLabel5, noteLabel6;
    private TextView noteLabel7, noteLabel8, noteLabel9, noteLabel10, noteLabel11, noteLabel12;
    private TextView backKeyText;
    private Button cancelButton, saveButton;
    private ImageView backKeyImage;
    private LinearLayout addressLayout, imageLayout, backKeyLayout;
    private RelativeLayout functionLayout0, functionLayout1, functionLayout2, functionLayout3, functionLayout4, functionLayout5;
    private RelativeLayout functionLayout6, functionLayout7, functionLayout8, functionLayout9, functionLayout10, functionLayout11, functionLayout12;
    /**
     * carImage shows the train's picture. onActivityResult replaces its drawable with a freshly
     * picked photo.
     */
    private ImageView carImage, functionImage0, functionImage1, functionImage2, functionImage3, functionImage4, functionImage5;
    private ImageView functionImage6, functionImage7, functionImage8, functionImage9, functionImage10, functionImage11, functionImage12;
    private ImageView functionIcon0, functionIcon1, functionIcon2, functionIcon3, functionIcon4, functionIcon5;
    private ImageView functionIcon6, functionIcon7, functionIcon8, functionIcon9, functionIcon10, functionIcon11, functionIcon12;

    private TextView switchLabel0, switchLabel1, switchLabel2, switchLabel3, switchLabel4, switchLabel5, switchLabel6, switchLabel7;
    private TextView switchLabel8, switchLabel9, switchLabel10, switchLabel11, switchLabel12;
    private TextView functionLabel0, functionLabel1, functionLabel2, functionLabel3, functionLabel4, functionLabel5, functionLabel6, functionLabel7;
    private TextView functionLabel8, functionLabel9, functionLabel10, functionLabel11, functionLabel12;
    /**
     * carImageBitmap holds the photo decoded when the form is built, and pickedImageBitmap holds
     * the one just chosen in the picker. Both stay referenced until onDestroy() recycles them.
     */
    Bitmap carImageBitmap, pickedImageBitmap;
    private EditText functionInput0, functionInput1, functionInput2, functionInput3, functionInput4, functionInput5, functionInput6;
    private EditText functionInput7, functionInput8, functionInput9, functionInput10, functionInput11, functionInput12;
    /**
     * The four lists hold the thirteen row widgets in row order. Position i in each list is
     * function row i and matches position i in the train's per-function lists.
     */
    private ArrayList<EditText> functionInputs;
    private ArrayList<TextView> functionLabels;
    private ArrayList<ImageView> functionImages;
    private ArrayList<SwitchButton> switchButtons;
    private SwitchButton switchButton0, switchButton1, switchButton2, switchButton3, switchButton4, switchButton5;
    private SwitchButton switchButton6, switchButton7, switchButton8, switchButton9, switchButton10, switchButton11, switchButton12;

    /**
     * The most recent detail screen opened from the image dialog or, in two pane, from a row tap.
     * In two pane it fills MultifunctionDetailContainer beside this form.
     */
    android.support.v4.app.Fragment detailFragment;

    /**
     * Finds the thirteen function rows, sizes them and fills them from the selected train. It
     * reads dccActivity, selectedAddress and screenWidth, so onCreateView(LayoutInflater, ...) must set those
     * first. The train's per-function lists are copied by position into 13-entry view lists, so a
     * list longer than 13 throws IndexOutOfBoundsException.
     */
    private void bindViews(View view) {

        switchLabel0 = (TextView) view.findViewById(R.id.Multifunction_Switch_T0);
        switchLabel1 = (TextView) view.findViewById(R.id.Multifunction_Switch_T1);
        switchLabel2 = (TextView) view.findViewById(R.id.Multifunction_Switch_T2);
        switchLabel3 = (TextView) view.findViewById(R.id.Multifunction_Switch_T3);
        switchLabel4 = (TextView) view.findViewById(R.id.Multifunction_Switch_T4);
        switchLabel5 = (TextView) view.findViewById(R.id.Multifunction_Switch_T5);
        switchLabel6 = (TextView) view.findViewById(R.id.Multifunction_Switch_T6);
        switchLabel7 = (TextView) view.findViewById(R.id.Multifunction_Switch_T7);
        switchLabel8 = (TextView) view.findViewById(R.id.Multifunction_Switch_T8);
        switchLabel9 = (TextView) view.findViewById(R.id.Multifunction_Switch_T9);
        switchLabel10 = (TextView) view.findViewById(R.id.Multifunction_Switch_T10);
        switchLabel11 = (TextView) view.findViewById(R.id.Multifunction_Switch_T11);
        switchLabel12 = (TextView) view.findViewById(R.id.Multifunction_Switch_T12);

        switchButton0 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_0);
        switchButton1 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_1);
        switchButton2 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_2);
        switchButton3 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_3);
        switchButton4 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_4);
        switchButton5 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_5);
        switchButton6 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_6);
        switchButton7 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_7);
        switchButton8 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_8);
        switchButton9 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_9);
        switchButton10 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_10);
        switchButton11 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_11);
        switchButton12 = (SwitchButton) view.findViewById(R.id.Multifunction_Switch_12);

        //Reset width of labels
        if (dccActivity.isTwoPane) {
            // Integer division runs before the multiply, so the width drops the remainder and is
            // always even: with screenWidth 2048, 2048 / 22 = 93, so each switch label is 186 px
            // wide.
            switchLabel0.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel1.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel2.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel3.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel4.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel5.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel6.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel7.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel8.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel9.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel10.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel11.getLayoutParams().width = screenWidth / 22 * 2;
            switchLabel12.getLayoutParams().width = screenWidth / 22 * 2;
        } else {
            // Single pane gives the switch labels a larger share of the width: with screenWidth
            // 1080, 1080 / 13 = 83, so each label is 166 px wide.
            switchLabel0.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel1.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel2.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel3.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel4.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel5.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel6.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel7.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel8.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel9.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel10.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel11.getLayoutParams().width = screenWidth / 13 * 2;
            switchLabel12.getLayoutParams().width = screenWidth / 13 * 2;
        }

        //Create the switch arrayList
        switchButtons = new ArrayList<SwitchButton>();
        switchButtons.add(switchButton0);
        switchButtons.add(switchButton1);
        switchButtons.add(switchButton2);
        switchButtons.add(switchButton3);
        switchButtons.add(switchButton4);
        switchButtons.add(switchButton5);
        switchButtons.add(switchButton6);
        switchButtons.add(switchButton7);
        switchButtons.add(switchButton8);
        switchButtons.add(switchButton9);
        switchButtons.add(switchButton10);
        switchButtons.add(switchButton11);
        switchButtons.add(switchButton12);

        // The stored flags are applied before bindFunctionSwitch attaches any listener. Loading
        // them therefore neither writes back into the train nor triggers saveMultifunctions().
        // Switches past the list's size keep the state set in the layout.
        for (int i = 0; i < dccActivity.trainList[selectedAddress].getFunctionEnabled().size(); i++) {
            if (dccActivity.trainList[selectedAddress].getFunctionEnabled().get(i)) {
                switchButtons.get(i).setChecked(true);
            } else {
                switchButtons.get(i).setChecked(false);
            }
        }

        // Each listener captures its row number, and that number indexes getFunctionEnabled() when
        // the switch is flipped.
        bindFunctionSwitch(switchButton0, 0);
        bindFunctionSwitch(switchButton1, 1);
        bindFunctionSwitch(switchButton2, 2);
        bindFunctionSwitch(switchButton3, 3);
        bindFunctionSwitch(switchButton4, 4);
        bindFunctionSwitch(switchButton5, 5);
        bindFunctionSwitch(switchButton6, 6);
        bindFunctionSwitch(switchButton7, 7);
        bindFunctionSwitch(switchButton8, 8);
        bindFunctionSwitch(switchButton9, 9);
        bindFunctionSwitch(switchButton10, 10);
        bindFunctionSwitch(switchButton11, 11);
        bindFunctionSwitch(switchButton12, 12);

        functionInput0 = (EditText) view.findViewById(R.id.Multifunction_Function_I0);
        functionInput1 = (EditText) view.findViewById(R.id.Multifunction_Function_I1);
        functionInput2 = (EditText) view.findViewById(R.id.Multifunction_Function_I2);
        functionInput3 = (EditText) view.findViewById(R.id.Multifunction_Function_I3);
        functionInput4 = (EditText) view.findViewById(R.id.Multifunction_Function_I4);
        functionInput5 = (EditText) view.findViewById(R.id.Multifunction_Function_I5);
        functionInput6 = (EditText) view.findViewById(R.id.Multifunction_Function_I6);
        functionInput7 = (EditText) view.findViewById(R.id.Multifunction_Function_I7);
        functionInput8 = (EditText) view.findViewById(R.id.Multifunction_Function_I8);
        functionInput9 = (EditText) view.findViewById(R.id.Multifunction_Function_I9);
        functionInput10 = (EditText) view.findViewById(R.id.Multifunction_Function_I10);
        functionInput11 = (EditText) view.findViewById(R.id.Multifunction_Function_I11);
        functionInput12 = (EditText) view.findViewById(R.id.Multifunction_Function_I12);

        if (dccActivity.isTwoPane) {
            // Inputs, function labels and note labels share one column width. In two pane it is a
            // quarter of the screen (2048 / 8 = 256, so 512 px). In single pane it is half (1080 /
            // 4 = 270, so 540 px).
            functionInput0.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput1.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput2.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput3.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput4.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput5.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput6.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput7.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput8.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput9.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput10.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput11.getLayoutParams().width = screenWidth / 8 * 2;
            functionInput12.getLayoutParams().width = screenWidth / 8 * 2;
        } else {
            functionInput0.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput1.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput2.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput3.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput4.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput5.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput6.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput7.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput8.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput9.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput10.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput11.getLayoutParams().width = screenWidth / 4 * 2;
            functionInput12.getLayoutParams().width = screenWidth / 4 * 2;
        }

        //Create the function input arrayList
        functionInputs = new ArrayList<EditText>();
        functionInputs.add(functionInput0);
        functionInputs.add(functionInput1);
        functionInputs.add(functionInput2);
        functionInputs.add(functionInput3);
        functionInputs.add(functionInput4);
        functionInputs.add(functionInput5);
        functionInputs.add(functionInput6);
        functionInputs.add(functionInput7);
        functionInputs.add(functionInput8);
        functionInputs.add(functionInput9);
        functionInputs.add(functionInput10);
        functionInputs.add(functionInput11);
        functionInputs.add(functionInput12);

        //Create labels for function keys
        for (int i = 0; i < dccActivity.trainList[selectedAddress].getLabels().size(); i++) {
            if (dccActivity.trainList[selectedAddress].getLabels().get(i) != null) {
                String label = dccActivity.trainList[selectedAddress].getLabels().get(i);
                functionInputs.get(i).setText(label);
            }
        }

        // The editor listeners go on after the stored labels are filled in. The index passed here
        // is the position that getLabels().set writes when a label is committed.
        bindFunctionInput(functionInput0, 0);
        bindFunctionInput(functionInput1, 1);
        bindFunctionInput(functionInput2, 2);
        bindFunctionInput(functionInput3, 3);
        bindFunctionInput(functionInput4, 4);
        bindFunctionInput(functionInput5, 5);
        bindFunctionInput(functionInput6, 6);
        bindFunctionInput(functionInput7, 7);
        bindFunctionInput(functionInput8, 8);
        bindFunctionInput(functionInput9, 9);
        bindFunctionInput(functionInput10, 10);
        bindFunctionInput(functionInput11, 11);
        bindFunctionInput(functionInput12, 12);

        functionLabel0 = (TextView) view.findViewById(R.id.Multifunction_Function_T0);
        // Every row starts with the MovingSoundNone text. The loop further down gives rows with a
        // non-zero function number their own name.
        functionLabel0.setText(R.string.MovingSoundNone);
        functionLabel1 = (TextView) view.findViewById(R.id.Multifunction_Function_T1);
        functionLabel1.setText(R.string.MovingSoundNone);
        functionLabel2 = (TextView) view.findViewById(R.id.Multifunction_Function_T2);
        functionLabel2.setText(R.string.MovingSoundNone);
        functionLabel3 = (TextView) view.findViewById(R.id.Multifunction_Function_T3);
        functionLabel3.setText(R.string.MovingSoundNone);
        functionLabel4 = (TextView) view.findViewById(R.id.Multifunction_Function_T4);
        functionLabel4.setText(R.string.MovingSoundNone);
        functionLabel5 = (TextView) view.findViewById(R.id.Multifunction_Function_T5);
        functionLabel5.setText(R.string.MovingSoundNone);
        functionLabel6 = (TextView) view.findViewById(R.id.Multifunction_Function_T6);
        functionLabel6.setText(R.string.MovingSoundNone);
        functionLabel7 = (TextView) view.findViewById(R.id.Multifunction_Function_T7);
        functionLabel7.setText(R.string.MovingSoundNone);
        functionLabel8 = (TextView) view.findViewById(R.id.Multifunction_Function_T8);
        functionLabel8.setText(R.string.MovingSoundNone);
        functionLabel9 = (TextView) view.findViewById(R.id.Multifunction_Function_T9);
        functionLabel9.setText(R.string.MovingSoundNone);
        functionLabel10 = (TextView) view.findViewById(R.id.Multifunction_Function_T10);
        functionLabel10.setText(R.string.MovingSoundNone);
        functionLabel11 = (TextView) view.findViewById(R.id.Multifunction_Function_T11);
        functionLabel11.setText(R.string.MovingSoundNone);
        functionLabel12 = (TextView) view.findViewById(R.id.Multifunction_Function_T12);
        functionLabel12.setText(R.string.MovingSoundNone);

        //Reset width of labels
        if (dccActivity.isTwoPane) {
            functionLabel0.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel1.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel2.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel3.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel4.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel5.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel6.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel7.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel8.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel9.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel10.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel11.getLayoutParams().width = screenWidth / 8 * 2;
            functionLabel12.getLayoutParams().width = screenWidth / 8 * 2;
        } else {
            functionLabel0.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel1.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel2.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel3.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel4.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel5.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel6.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel7.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel8.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel9.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel10.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel11.getLayoutParams().width = screenWidth / 4 * 2;
            functionLabel12.getLayoutParams().width = screenWidth / 4 * 2;
        }

        //Create the function label arrayList
        functionLabels = new ArrayList<TextView>();
        functionLabels.add(functionLabel0);
        functionLabels.add(functionLabel1);
        functionLabels.add(functionLabel2);
        functionLabels.add(functionLabel3);
        functionLabels.add(functionLabel4);
        functionLabels.add(functionLabel5);
        functionLabels.add(functionLabel6);
        functionLabels.add(functionLabel7);
        functionLabels.add(functionLabel8);
        functionLabels.add(functionLabel9);
        functionLabels.add(functionLabel10);
        functionLabels.add(functionLabel11);
        functionLabels.add(functionLabel12);

        functionImage0 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_0);
        functionImage1 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_1);
        functionImage2 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_2);
        functionImage3 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_3);
        functionImage4 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_4);
        functionImage5 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_5);
        functionImage6 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_6);
        functionImage7 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_7);
        functionImage8 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_8);
        functionImage9 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_9);
        functionImage10 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_10);
        functionImage11 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_11);
        functionImage12 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_12);

        if (dccActivity.isTwoPane) {
            // Function images take a sixth of the width in two pane (2048 / 12 = 170, so 340 px)
            // and a quarter in single pane (1080 / 8 = 135, so 270 px).
            functionImage0.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage1.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage2.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage3.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage4.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage5.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage6.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage7.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage8.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage9.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage10.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage11.getLayoutParams().width = screenWidth / 12 * 2;
            functionImage12.getLayoutParams().width = screenWidth / 12 * 2;
        } else {
            functionImage0.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage1.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage2.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage3.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage4.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage5.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage6.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage7.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage8.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage9.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage10.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage11.getLayoutParams().width = screenWidth / 8 * 2;
            functionImage12.getLayoutParams().width = screenWidth / 8 * 2;
        }

        //Create the function image arrayList
        functionImages = new ArrayList<ImageView>();
        functionImages.add(functionImage0);
        functionImages.add(functionImage1);
        functionImages.add(functionImage2);
        functionImages.add(functionImage3);
        functionImages.add(functionImage4);
        functionImages.add(functionImage5);
        functionImages.add(functionImage6);
        functionImages.add(functionImage7);
        functionImages.add(functionImage8);
        functionImages.add(functionImage9);
        functionImages.add(functionImage10);
        functionImages.add(functionImage11);
        functionImages.add(functionImage12);

        // A value v from 1 to 12 selects functionImageNames[v - 1] and the matching name, and 0 keeps
        // the defaults. A value above 12 runs past the end of functionImageNames.
        for (int i = 0; i < dccActivity.trainList[selectedAddress].getFunctionNumbers().size(); i++) {
            // Example: a stored number 5 gives iconSelection 4, so the row shows drawable dccf4bg
            // and the string Multifunction_Function_T4. A row with number 0 keeps the image from
            // the layout and the MovingSoundNone text.
            if (dccActivity.trainList[selectedAddress].getFunctionNumbers().get(i) != 0) {
                int iconSelection = dccActivity.trainList[selectedAddress].getFunctionNumbers().get(i) - 1;
                // By this point onCreateView(LayoutInflater, ...) has already cleared the saveOnReturn flag, so
                // the save check inside setFunctionImage does nothing while the rows are filled.
                setFunctionImage(functionImages.get(i), iconSelection);
                setFunctionName(functionLabels.get(i), iconSelection);
            }
        }

        functionLayout0 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_0);
        functionLayout1 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_1);
        functionLayout2 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_2);
        functionLayout3 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_3);
        functionLayout4 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_4);
        functionLayout5 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_5);
        functionLayout6 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_6);
        functionLayout7 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_7);
        functionLayout8 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_8);
        functionLayout9 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_9);
        functionLayout10 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_10);
        functionLayout11 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_11);
        functionLayout12 = (RelativeLayout) view.findViewById(R.id.Multifunction_Function_12);

        // A tap anywhere on a row opens the detail screen for that row's index. bindFunctionLayout
        // sets the flags that let this form restore its scroll and save once on return.
        bindFunctionLayout(functionLayout0, 0);
        bindFunctionLayout(functionLayout1, 1);
        bindFunctionLayout(functionLayout2, 2);
        bindFunctionLayout(functionLayout3, 3);
        bindFunctionLayout(functionLayout4, 4);
        bindFunctionLayout(functionLayout5, 5);
        bindFunctionLayout(functionLayout6, 6);
        bindFunctionLayout(functionLayout7, 7);
        bindFunctionLayout(functionLayout8, 8);
        bindFunctionLayout(functionLayout9, 9);
        bindFunctionLayout(functionLayout10, 10);
        bindFunctionLayout(functionLayout11, 11);
        bindFunctionLayout(functionLayout12, 12);

        functionIcon0 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_0_0);
        functionIcon1 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_1_1);
        functionIcon2 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_2_2);
        functionIcon3 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_3_3);
        functionIcon4 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_4_4);
        functionIcon5 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_5_5);
        functionIcon6 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_6_6);
        functionIcon7 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_7_7);
        functionIcon8 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_8_8);
        functionIcon9 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_9_9);
        functionIcon10 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_10_10);
        functionIcon11 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_11_11);
        functionIcon12 = (ImageView) view.findViewById(R.id.Multifucntion_Fimage_12_12);

        if (dccActivity.isTwoPane) {
            // The small icons form the narrowest column: 2048 / 48 = 42, so 84 px in two pane, and
            // 1080 / 29 = 37, so 74 px in single pane.
            functionIcon0.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon1.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon2.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon3.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon4.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon5.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon6.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon7.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon8.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon9.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon10.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon11.getLayoutParams().width = screenWidth / 48 * 2;
            functionIcon12.getLayoutParams().width = screenWidth / 48 * 2;
        } else {
            functionIcon0.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon1.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon2.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon3.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon4.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon5.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon6.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon7.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon8.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon9.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon10.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon11.getLayoutParams().width = screenWidth / 29 * 2;
            functionIcon12.getLayoutParams().width = screenWidth / 29 * 2;
        }
    }

    /**
     * Selections 0–11 map to the strings Multifunction_Function_T0 to T11. Any other value leaves
     * functionName null, and null is passed to setText.
     */
    private void setFunctionName(TextView label, int iconSelection) {
        // Starting as null means any selection outside 0–11 reaches setText(null), which a
        // TextView shows as empty text.
        String functionName = null;

        switch (iconSelection) {
            case 0:
                functionName = getString(R.string.Multifunction_Function_T0);
                break;
            case 1:
                functionName = getString(R.string.Multifunction_Function_T1);
                break;
            case 2:
                functionName = getString(R.string.Multifunction_Function_T2);
                break;
            case 3:
                functionName = getString(R.string.Multifunction_Function_T3);
                break;
            case 4:
                functionName = getString(R.string.Multifunction_Function_T4);
                break;
            case 5:
                functionName = getString(R.string.Multifunction_Function_T5);
                break;
            case 6:
                functionName = getString(R.string.Multifunction_Function_T6);
                break;
            case 7:
                functionName = getString(R.string.Multifunction_Function_T7);
                break;
            case 8:
                functionName = getString(R.string.Multifunction_Function_T8);
                break;
            case 9:
                functionName = getString(R.string.Multifunction_Function_T9);
                break;
            case 10:
                functionName = getString(R.string.Multifunction_Function_T10);
                break;
            case 11:
                functionName = getString(R.string.Multifunction_Function_T11);
                break;
        }
        label.setText(functionName);
    }

    /**
     * iconSelection must be 0–11 because it indexes functionImageNames. The drawable is looked up by
     * name through getIdentifier at run time.
     */
    private void setFunctionImage(ImageView imageView, int iconSelection) {
        String imageName = functionImageNames[iconSelection];
        // getIdentifier returns 0 when no resource has that name, and getDrawable(0) then throws
        // Resources.NotFoundException.
        int id = getResources().getIdentifier(imageName, null, getActivity().getPackageName());
        Drawable image = getResources().getDrawable(id);
        imageView.setImageDrawable(image);

        // This is the same one-shot saveOnReturn check as in onCreateView(LayoutInflater, ...). If the flag is
        // still set, it is cleared and the list is written once; for a new train the flag is only
        // cleared.
        if (ControllerState.getInstance().isSaveOnReturn()) {
            ControllerState.getInstance().setSaveOnReturn(false);
            if (!isNewTrain) {
                saveMultifunctions();
            }
        }
    }

    /**
     * Uses the window token of the activity's decor view, so the keyboard closes whichever field
     * held focus. Flag 0 asks for a plain hide with no extra conditions.
     */
    private void hideKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(
                activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Commits a row label when the user presses Enter or the keyboard's Done action. Any other
     * editor action returns false and is left to the default handling.
     */
    private void bindFunctionInput(EditText editText, final int index) {
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The event is null when the call comes from a keyboard action such as Done, so it
                // is checked before its key code is read.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    String labelText = editText.getText().toString();
                    // Writes into the shared TrainData label list at this row's position. List.set
                    // does not grow a list, so the list must already hold at least index + 1
                    // entries.
                    dccActivity.trainList[selectedAddress].getLabels().set(index, labelText);
                    functionInputs.get(index).setText(labelText);

                    // setFocusable(false) takes focus away from the field.
                    // setFocusableInTouchMode(true) makes it focusable again, so the next tap can
                    // edit it.
                    editText.setFocusable(false);                               //Clear focus on edit text
                    editText.setFocusableInTouchMode(true);
                    hideKeyboard(getActivity());

                    // A new train is written only by the Save button, so until then its edits stay
                    // in memory.
                    if (!isNewTrain) {
                        saveMultifunctions();
                    }

                    editText.setFocusable(false);                               //Clear focus on edit text
                    editText.setFocusableInTouchMode(true);
                    // Returning true marks the action as handled, so the default Enter or Done
                    // behaviour does not also run.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Each row tap opens MultifunctionFunctionFragment. The row number is left on the activity,
     * which outlives this fragment when the fragment is replaced.
     */
    private void bindFunctionLayout(RelativeLayout layout, final int index) {

        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saveOnReturn flag makes the rebuild after returning write the list once. The
                // restoreScroll flag makes onPause() record the scroll position and onResume() restore it.
                ControllerState.getInstance().setSaveOnReturn(true);
                ControllerState.getInstance().setRestoreScroll(true);
                dccActivity.multifunctionCarFunctionPassIndex = index;

                // In two pane only the detail container changes and this form stays on screen.
                // navigatingAway is not needed there, because onPause() never discards a train in
                // two pane.
                if (dccActivity.isTwoPane) {
                    detailFragment = new MultifunctionFunctionFragment();

                    android.support.v4.app.FragmentTransaction sta = getFragmentManager().beginTransaction();
                    sta.replace(R.id.MultifunctionDetailContainer, detailFragment);
                    sta.commit();

                } else {
                    // This must be set before the replace, so that onPause() running as this fragment
                    // leaves does not discard a new train.
                    navigatingAway = true;
                    // Stored in dccActivity.settingFragment under the tag SettingFrag, the same
                    // slot and tag the settings screens use for maincontent.
                    dccActivity.settingFragment = new MultifunctionFunctionFragment();

                    android.support.v4.app.FragmentTransaction st = getFragmentManager().beginTransaction();
                    st.replace(R.id.maincontent, dccActivity.settingFragment, "SettingFrag");
                    st.commit();
                }
            }
        });
    }

    /**
     * Each flip writes the new state into the train's getFunctionEnabled() at this row. For an
     * existing train it then rewrites Train.srl at once. The index must be below that list's size.
     */
    private void bindFunctionSwitch(SwitchButton switchButton, final int index) {
        switchButton.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    dccActivity.trainList[selectedAddress].getFunctionEnabled().set(index, true);
                } else {
                    dccActivity.trainList[selectedAddress].getFunctionEnabled().set(index, false);
                }

                if (!isNewTrain) {
                    saveMultifunctions();
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with attachToRoot set to false, because the fragment manager adds the returned
        // view to the container itself.
        View view = inflater.inflate(R.layout.fragment_multifunction, container, false);
        dccActivity = (DccActivity) getActivity();
        scrollView = (ScrollView) view.findViewById(R.id.MultifunctionScrollView);

        // settingPassAddress is the train's slot in trainList. That slot must hold a train,
        // because the address text, length, name, image and sound below all read it.
        selectedAddress = dccActivity.settingPassAddress;
        // Copied once, so this screen's mode does not change when Save or Cancel clears
        // dccActivity.isNewMultifunction.
        isNewTrain = dccActivity.isNewMultifunction;
        address = selectedAddress;
        // Screen width in pixels, shared through ControllerState. All column widths here and in
        // bindViews are fractions of it.
        screenWidth = ControllerState.getInstance().getScreenWidth();

        //Title text
        titleText = (TextView) view.findViewById(R.id.Multifunction_Title);
        if (!isNewTrain) {
            titleText.setText(R.string.Multifunction_Title);
        } else {
            titleText.setText(R.string.Multifunction_Title_New);
        }

        addressSectionTitle = (TextView) view.findViewById(R.id.Multifunction_Title_1);
        addressSectionTitle.setText(R.string.Multifunction_Title_1);

        addressTitleText = (TextView) view.findViewById(R.id.MultifunctionAddressTitle);
        addressTitleText.setText(R.string.MultifunctionAddressTitle);

        lengthTitleText = (TextView) view.findViewById(R.id.MultifunctionLengthTitle);
        lengthTitleText.setText(R.string.MultifunctionLengthTitle);

        nameSectionTitle = (TextView) view.findViewById(R.id.Multifunction_Title_2);
        nameSectionTitle.setText(R.string.Multifunction_Title_2);

        nameTitleText = (TextView) view.findViewById(R.id.MultifunctionNameTitle);
        nameTitleText.setText(R.string.MultifunctionNameTitle);

        imageTitleText = (TextView) view.findViewById(R.id.MultifunctionImageTitle);
        imageTitleText.setText(R.string.MultifunctionImageTitle);

        soundSectionTitle = (TextView) view.findViewById(R.id.Multifunction_Title_3);
        soundSectionTitle.setText(R.string.Multifunction_Title_3);

        functionSectionTitle = (TextView) view.findViewById(R.id.Multifunction_Title_4);
        functionSectionTitle.setText(R.string.Multifunction_Title_4);

        // Each row's note text is set here. The block after it sizes the notes like the function
        // labels: a quarter of screenWidth in two pane and half in single pane.
        noteLabel0 = (TextView) view.findViewById(R.id.Multifunction_Function_N0);
        noteLabel0.setText(R.string.Multifunction_Note);
        noteLabel1 = (TextView) view.findViewById(R.id.Multifunction_Function_N1);
        noteLabel1.setText(R.string.Multifunction_Note);
        noteLabel2 = (TextView) view.findViewById(R.id.Multifunction_Function_N2);
        noteLabel2.setText(R.string.Multifunction_Note);
        noteLabel3 = (TextView) view.findViewById(R.id.Multifunction_Function_N3);
        noteLabel3.setText(R.string.Multifunction_Note);
        noteLabel4 = (TextView) view.findViewById(R.id.Multifunction_Function_N4);
        noteLabel4.setText(R.string.Multifunction_Note);
        noteLabel5 = (TextView) view.findViewById(R.id.Multifunction_Function_N5);
        noteLabel5.setText(R.string.Multifunction_Note);
        noteLabel6 = (TextView) view.findViewById(R.id.Multifunction_Function_N6);
        noteLabel6.setText(R.string.Multifunction_Note);
        noteLabel7 = (TextView) view.findViewById(R.id.Multifunction_Function_N7);
        noteLabel7.setText(R.string.Multifunction_Note);
        noteLabel8 = (TextView) view.findViewById(R.id.Multifunction_Function_N8);
        noteLabel8.setText(R.string.Multifunction_Note);
        noteLabel9 = (TextView) view.findViewById(R.id.Multifunction_Function_N9);
        noteLabel9.setText(R.string.Multifunction_Note);
        noteLabel10 = (TextView) view.findViewById(R.id.Multifunction_Function_N10);
        noteLabel10.setText(R.string.Multifunction_Note);
        noteLabel11 = (TextView) view.findViewById(R.id.Multifunction_Function_N11);
        noteLabel11.setText(R.string.Multifunction_Note);
        noteLabel12 = (TextView) view.findViewById(R.id.Multifunction_Function_N12);
        noteLabel12.setText(R.string.Multifunction_Note);

        //Reset width of labels
        if (dccActivity.isTwoPane) {
            noteLabel0.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel1.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel2.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel3.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel4.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel5.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel6.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel7.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel8.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel9.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel10.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel11.getLayoutParams().width = screenWidth / 8 * 2;
            noteLabel12.getLayoutParams().width = screenWidth / 8 * 2;
        } else {
            noteLabel0.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel1.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel2.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel3.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel4.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel5.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel6.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel7.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel8.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel9.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel10.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel11.getLayoutParams().width = screenWidth / 4 * 2;
            noteLabel12.getLayoutParams().width = screenWidth / 4 * 2;
        }

        backKeyImage = (ImageView) view.findViewById(R.id.Multifunction_BackKeyImg);
        Drawable backKey = getResources().getDrawable(R.drawable.keyboard_arrow_left);
        // LightingColorFilter multiplies each pixel's RGB by the first value and adds the second,
        // keeping alpha. With a multiplier of 0, every visible pixel of the arrow becomes
        // 0x2F6FA6, the same blue the length buttons use.
        ColorFilter colorFilter = new LightingColorFilter(0, 0xFF2F6FA6);
        backKey.setColorFilter(colorFilter);
        backKeyImage.setImageDrawable(backKey);

        backKeyText = (TextView) view.findViewById(R.id.Multifunction_BackKeyText);
        backKeyText.setText(R.string.SettingTitle);

        backKeyLayout = (LinearLayout) view.findViewById(R.id.Multifunction_BackKey);
        backKeyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns to the settings list in maincontent. This back key is visible only for
                // an existing train in single pane.
                dccActivity.settingFragment = new SettingFragment();

                android.support.v4.app.FragmentTransaction st = getFragmentManager().beginTransaction();
                st.replace(R.id.maincontent, dccActivity.settingFragment, "SettingFrag");
                st.commit();
            }
        });

        cancelButton = (Button) view.findViewById(R.id.Multifunction_Cancel);
        cancelButton.setText(R.string.Multifunction_Cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel is shown only for a new train. It empties the train's slot and removes
                // its address from the page order, which is then saved to TrainOrder.srl.
                // Train.srl is not rewritten here.
                dccActivity.trainList[selectedAddress] = null;

                // indexOf gives -1 when the address is not in the order, and the removal is then
                // skipped. remove is called with the position found, not with the address.
                int index = dccActivity.dccTrainPageIndex.indexOf(selectedAddress);
                if (index >= 0) {
                    dccActivity.dccTrainPageIndex.remove(index);
                    saveTrainOrder();
                }

                // Clearing the flag stops onPause() from repeating the removal.
                dccActivity.isNewMultifunction = false;

                dccActivity.settingFragment = new SettingFragment();

                android.support.v4.app.FragmentTransaction st = getFragmentManager().beginTransaction();
                st.replace(R.id.maincontent, dccActivity.settingFragment, "SettingFrag");
                st.commit();
            }
        });

        saveButton = (Button) view.findViewById(R.id.Multifunction_Save);
        saveButton.setText(R.string.Multifunction_Save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before the fragment is replaced, so onPause() does not delete the
                // train that was just saved.
                dccActivity.isNewMultifunction = false;
                // Writes the whole trainList, this new train included, to Train.srl. The two
                // activity fields set next are left on the activity for the settings screen that
                // is built right after.
                saveMultifunctions();
                dccActivity.settingPreClick = dccActivity.multifunctionNewItemPreClick;
                dccActivity.isNewItem = true;
                dccActivity.settingFragment = new SettingFragment();

                android.support.v4.app.FragmentTransaction st = getFragmentManager().beginTransaction();
                st.replace(R.id.maincontent, dccActivity.settingFragment, "SettingFrag");
                st.commit();
            }
        });

        // INVISIBLE hides the buttons but keeps their space in the layout. An existing train gets
        // no Save or Cancel, because each of its changes is saved as it happens.
        if (!isNewTrain) {
            cancelButton.setVisibility(View.INVISIBLE);
            saveButton.setVisibility(View.INVISIBLE);

            if (!dccActivity.isTwoPane) {
                backKeyLayout.setVisibility(View.VISIBLE);
            } else {
                backKeyLayout.setVisibility(View.INVISIBLE);
            }
        } else {
            cancelButton.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            backKeyLayout.setVisibility(View.INVISIBLE);
        }

        addressText = (TextView) view.findViewById(R.id.MultifunctionAddress);
        // The shown address comes from the train's getAddress(), placed between two string
        // resources.
        addressText.setText(getString(R.string.MultifunctionAddress) + String.valueOf(dccActivity.trainList[selectedAddress].getAddress()) + getString(R.string.MultifunctionAddress1));

        addressLayout = (LinearLayout) view.findViewById(R.id.MultifunctionAddressLayout);
        addressLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddressDialog();
            }
        });

        SegmentedGroup lengthButtons = (SegmentedGroup) view.findViewById(R.id.MultifunctionLengthBtn);
        lengthButtons.setTintColor(0xFF2F6FA6);

        // The button is checked before its listener is attached, so loading the length causes no
        // save. Any stored length other than 2 keeps the layout's default selection and leaves
        // addressLength at 1.
        if (dccActivity.trainList[selectedAddress].getAddressLength() == 2) {
            addressLength = 2;
            lengthButtons.check(R.id.MultifunctionLengthBtn2);
        }

        // The length is stored through setAddressLength as 1 or 2. The addressLength guard skips a write
        // when the selection is unchanged.
        lengthButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.MultifunctionLengthBtn1) {
                    if (addressLength != 1) {
                        addressLength = 1;
                        dccActivity.trainList[selectedAddress].setAddressLength(addressLength);
                        if (!isNewTrain) {
                            saveMultifunctions();
                        }
                    }
                } else if (checkedId == R.id.MultifunctionLengthBtn2) {
                    if (addressLength != 2) {
                        addressLength = 2;
                        dccActivity.trainList[selectedAddress].setAddressLength(addressLength);
                        if (!isNewTrain) {
                            saveMultifunctions();
                        }
                    }
                }
            }
        });

        nameInput = (EditText) view.findViewById(R.id.MultifunctionNameInput);
        nameInput.setText(dccActivity.trainList[selectedAddress].getName());
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                    // The name is committed only on Enter or Done. Typing alone changes nothing in
                    // the train.
                    trainName = nameInput.getText().toString();
                    dccActivity.trainList[selectedAddress].setName(trainName);
                    nameInput.setFocusable(false);                  //Clear focus on edit text
                    nameInput.setFocusableInTouchMode(true);
                    hideKeyboard(getActivity());
                    if (!isNewTrain) {
                        saveMultifunctions();
                        // In two-pane mode the list beside is rebuilt so it shows the new name.
                        if (dccActivity.isTwoPane) {
                            dccActivity.settingFragment = new SettingFragment();
                            android.support.v4.app.FragmentTransaction st = getFragmentManager().beginTransaction();
                            st.replace(R.id.maincontent, dccActivity.settingFragment, "SettingFrag");
                            st.commit();
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        imageLayout = (LinearLayout) view.findViewById(R.id.MultifunctionImageLayout);
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showImageDialog();
            }
        });

        carImage = (ImageView) view.findViewById(R.id.MultifunctionImage);

        // A picked photo is stored as a file path in groupName with isGalleryImageUsed set (see the result
        // handler). Otherwise iconPath names a drawable, with a default when it is null.
        if ((dccActivity.trainList[selectedAddress].getGalleryImagePath() != null) & (dccActivity.trainList[selectedAddress].isGalleryImageUsed())) {

            // The decoded bitmap is kept in carImageBitmap so that onDestroy() can recycle it.
            carImageBitmap = BitmapFactory.decodeFile(dccActivity.trainList[selectedAddress].getGalleryImagePath(), ControllerState.getInstance().getBitmapOptions());
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // and the drawable then draws nothing.
            BitmapDrawable bitmapDrawable = new BitmapDrawable(carImageBitmap);
            carImage.setImageDrawable(bitmapDrawable);
        } else {

            // iconPath is resolved with getIdentifier just like the default name, so it must be a
            // resource name of that form. An unknown name yields id 0, and getDrawable then
            // throws.
            String carImageName = null;
            if (dccActivity.trainList[selectedAddress].getIconPath() != null) {
                carImageName = dccActivity.trainList[selectedAddress].getIconPath();
            } else {
                carImageName = "@drawable/multifcarimg_default";
            }
            int carImageId = getResources().getIdentifier(carImageName, null, getActivity().getPackageName());
            Drawable image = getResources().getDrawable(carImageId);
            carImage.setImageDrawable(image);
        }

        // Consumes the flag set by a row tap or by the car image option, so the first rebuild
        // after returning writes trainList once. For a new train the flag is only cleared. This
        // check must run before bindViews, which relies on it already being cleared.
        if (ControllerState.getInstance().isSaveOnReturn()) {
            ControllerState.getInstance().setSaveOnReturn(false);
            if (!isNewTrain) {
                saveMultifunctions();
            }
        }

        // Picker positions 0–2 show none, SL and commuter, and the choice is stored through
        // setMovingSound.
        NumberPicker movingSoundPicker = (NumberPicker) view.findViewById(R.id.MultifunctionSoundPicker);
        movingSoundPicker.setMinValue(0);
        movingSoundPicker.setMaxValue(2);
        movingSoundPicker.setDisplayedValues(new String[]{getString(R.string.MovingSoundNone), getString(R.string.MovingSoundSL), getString(R.string.MovingSoundCommuter)});
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so a
        // value can only be scrolled to, not typed.
        movingSoundPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // The stored value is set before the listener is attached, so loading it does not save.
        // getMovingSound is expected to be 0–2.
        movingSoundPicker.setValue(dccActivity.trainList[selectedAddress].getMovingSound());
        movingSoundPicker.setWrapSelectorWheel(false);
        // Inside the listener getValue() equals newVal. The train stores the picker position 0, 1
        // or 2, and an existing train is saved on every step of the wheel.
        movingSoundPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                dccActivity.trainList[selectedAddress].setMovingSound(movingSoundPicker.getValue());
                if (!isNewTrain) {
                    saveMultifunctions();
                }
            }
        });

        // This must stay last: it needs dccActivity, selectedAddress and screenWidth set above,
        // and the saveOnReturn check above must run before the function images are filled.
        bindViews(view);

        return view;
    }

    /**
     * Lets the user move the train to another slot. The range depends on the stored length: 3–127
     * for a short address (any length but 2) and 3–9999 for a long one.
     */
    public void showAddressDialog() {
        int maxAddress = 127;

        if (dccActivity.trainList[selectedAddress].getAddressLength() == 2) {
            maxAddress = 9999;
        }

        final Dialog dialog = new Dialog(getActivity());
        // Window.FEATURE_NO_TITLE has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);

        TextView title = (TextView) dialog.findViewById(R.id.MultiAddrDialogTitle);
        title.setText(R.string.Multifunction_Change);
        final Button cancel = (Button) dialog.findViewById(R.id.MultiAddrCancelBtn);
        final Button save = (Button) dialog.findViewById(R.id.MultiAddrSaveBtn);
        final NumberPicker picker = (NumberPicker) dialog.findViewById(R.id.AddressNumberPicker);
        picker.setMaxValue(maxAddress);
        picker.setMinValue(3);
        // The picker starts at address, the train's current slot index, which onCreateView sets
        // and a successful move updates.
        picker.setValue(address);

        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int oldVal, int newVal) {

            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the chosen value equals the current address, nothing changes and the dialog
                // just closes.
                if (address != picker.getValue()) {
                    // An occupied slot means another train already holds that address, so only a
                    // warning is shown. The chosen value indexes trainList directly, so the array
                    // must be longer than maxAddress.
                    if (dccActivity.trainList[picker.getValue()] != null) {
                        AlertDialog conflictDialog = new AlertDialog.Builder(getActivity()).create();
                        conflictDialog.setTitle(R.string.AddressConflict);
                        conflictDialog.setMessage(getString(R.string.AddressConflictMsg));
                        // OK only closes the warning. The address dialog itself is closed by the
                        // dismiss call below, which runs right after show() returns.
                        conflictDialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                conflictDialog.dismiss();
                            }
                        });
                        conflictDialog.show();
                    } else {
                        address = picker.getValue();
                        addressText.setText(getString(R.string.MultifunctionAddress) + String.valueOf(address) + getString(R.string.MultifunctionAddress1));

                        dccActivity.trainList[address] = new DccActivity.TrainData(address, "Temp");
                        // The same TrainData object moves to the new slot and takes the new
                        // address, and then the old slot is emptied. Example: moving from 3 to 10
                        // leaves trainList[3] null and trainList[10] holding the train with
                        // address 10.
                        dccActivity.trainList[address] = dccActivity.trainList[selectedAddress];
                        dccActivity.trainList[address].setAddress(address);
                        dccActivity.trainList[selectedAddress] = null;

                        // The page-order entry for the old address is replaced in place, so the
                        // train keeps its position in the order. The old address must be listed
                        // there, because indexOf returns -1 otherwise and set rejects that index.
                        int index = dccActivity.dccTrainPageIndex.indexOf(dccActivity.settingPassAddress);
                        dccActivity.dccTrainPageIndex.set(index, address);
                        saveTrainOrder();
                        // The activity and this fragment both now point at the new slot, so later
                        // handlers and onPause() act on the moved train.
                        dccActivity.settingPassAddress = address;
                        selectedAddress = dccActivity.settingPassAddress;

                        // An existing train is saved and the screen rebuilt: the settings list in
                        // two pane, or a fresh copy of this form that reads the new
                        // settingPassAddress in single pane. A new train stays open with only its
                        // address text updated.
                        if (!isNewTrain) {
                            saveMultifunctions();
                            if (dccActivity.isTwoPane) {
                                dccActivity.settingFragment = new SettingFragment();
                            } else {
                                dccActivity.settingFragment = new MultifunctionFragment();
                            }

                            android.support.v4.app.FragmentTransaction st = getFragmentManager().beginTransaction();
                            st.replace(R.id.maincontent, dccActivity.settingFragment, "SettingFrag");
                            st.commit();
                        }
                    }
                }

                // Runs on every path, so the dialog closes after a move, after a warning or when
                // nothing changed.
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Offers two ways to set the car image: a gallery pick, or the MultifunctionCarImageFragment screen.
     */
    public void showImageDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.two_option_dialog);

        TextView title = (TextView) dialog.findViewById(R.id.TwoOptionTitle);
        title.setText(R.string.EditCarImage);

        if (!dccActivity.isTwoPane) {
            // setTextSize(float) takes scaled pixels, so the single-pane title is 25 sp.
            title.setTextSize(25);
        }

        TextView button1 = (TextView) dialog.findViewById(R.id.TwoOption_1);
        button1.setText(R.string.EditCarImageContent2);
        TextView button2 = (TextView) dialog.findViewById(R.id.TwoOption_2);
        button2.setText(R.string.EditCarImageContent1);
        TextView cancel = (TextView) dialog.findViewById(R.id.TwoOptionCancel);
        cancel.setText(R.string.SettingCancel);

        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the picker opens so that onPause() does not discard a new train while the
                // picker is showing. Any pick result, a cancel too, clears it.
                ControllerState.getInstance().setPickingImage(true);
                pickImage();
                dialog.dismiss();
            }
        });

        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Makes the form that is rebuilt after the car image screen write trainList once;
                // the check sits in onCreateView.
                ControllerState.getInstance().setSaveOnReturn(true);

                if (dccActivity.isTwoPane) {
                    detailFragment = new MultifunctionCarImageFragment();

                    android.support.v4.app.FragmentTransaction st = getFragmentManager().beginTransaction();
                    st.replace(R.id.MultifunctionDetailContainer, detailFragment);
                    st.commit();

                } else {
                    // Keeps onPause() from discarding a new train when this fragment is replaced in
                    // single pane.
                    navigatingAway = true;
                    // Unlike a row tap, this single-pane detail screen is not stored in
                    // dccActivity.settingFragment.
                    detailFragment = new MultifunctionCarImageFragment();

                    android.support.v4.app.FragmentTransaction st = getFragmentManager().beginTransaction();
                    st.replace(R.id.maincontent, detailFragment, "SettingFrag");
                    st.commit();
                }

                dialog.dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Serializes the whole trainList array, empty slots included, over Train.srl in the app's
     * files directory, replacing the old contents. Every stored TrainData must be Serializable. An
     * IOException, NotSerializableException included, is only printed, so callers cannot tell that
     * a save failed.
     */
    public void saveMultifunctions() {
        System.out.println("WHS Write in Multifunction");
        try {
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(dccActivity.getFilesDir(), "")
                    + File.separator + "Train.srl"));
            out.writeObject(dccActivity.trainList);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes dccTrainPageIndex, the ordered list of train addresses, to TrainOrder.srl in the
     * same way. Failures are only printed.
     */
    public void saveTrainOrder() {
        try {
            ObjectOutput out = new ObjectOutputStream(new FileOutputStream(new File(dccActivity.getFilesDir(), "")
                    + File.separator + "TrainOrder.srl"));
            out.writeObject(dccActivity.dccTrainPageIndex);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system gallery picker. Request code 10 is matched in onActivityResult, and the
     * fragment's own startActivityForResult routes the result back to this fragment.
     */
    public void pickImage() {
        Intent pickPhoto = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(pickPhoto, 10);
    }

    /**
     * Any result other than Activity.RESULT_OK leaves the image unchanged. Every result clears
     * pickingImage, so a cancelled pick no longer keeps a new train from being discarded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

        switch (requestCode) {
            case 10:
                ControllerState.getInstance().setPickingImage(false);
                if (resultCode == Activity.RESULT_OK) {
                    if (imageReturnedIntent != null) {
                        try {
                            Uri selectedImage = imageReturnedIntent.getData();
                            // The MediaStore DATA column gives the picked image's file path. The
                            // train stores that path, and onCreateView decodes it the next time
                            // the form is built.
                            String[] filePathColumn = {MediaStore.Images.Media.DATA};
                            Cursor cursor = getActivity().getContentResolver().query(selectedImage,
                                    filePathColumn, null, null, null);
                            // A null cursor or an empty result makes the following calls throw.
                            // The catch below then leaves the shown image and the train unchanged.
                            cursor.moveToFirst();
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String picturePath = cursor.getString(columnIndex);
                            cursor.close();

                            // The new bitmap goes into pickedImageBitmap rather than
                            // carImageBitmap, so both stay referenced until onDestroy() recycles
                            // them.
                            pickedImageBitmap = BitmapFactory.decodeFile(picturePath, ControllerState.getInstance().getBitmapOptions());
                            System.out.println("SelectedImage： " + pickedImageBitmap);
                            BitmapDrawable bitmapDrawable = new BitmapDrawable(pickedImageBitmap);
                            carImage.setImageDrawable(bitmapDrawable);

                            // The path and isGalleryImageUsed are set together, because
                            // onCreateView shows the photo only when the path is set and the flag
                            // is true.
                            dccActivity.trainList[selectedAddress].setGalleryImagePath(picturePath);
                            dccActivity.trainList[selectedAddress].setGalleryImageUsed(true);
                            if (!isNewTrain) {
                                saveMultifunctions();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Restores the scroll position saved by onPause(), once, after a function detail screen set restoreScroll.
     * The flag is cleared so later calls do nothing, and the scroll is posted so it runs after the
     * ScrollView has been laid out.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (ControllerState.getInstance().isRestoreScroll()) {
            ControllerState.getInstance().setRestoreScroll(false);
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(ControllerState.getInstance().getSavedScrollX(), ControllerState.getInstance().getSavedScrollY());
                }
            });
        }
    }

    /**
     * While restoreScroll is set, stores the scroll X and Y in ControllerState savedScrollX and
     * savedScrollY for onResume(). It then discards an unsaved new train in single pane, unless leaving
     * for a detail screen or the image picker.
     */
    @Override
    public void onPause() {
        super.onPause();

        // The offsets are recorded only when a row tap set restoreScroll, so ordinary pauses leave
        // the saved position alone.
        if (ControllerState.getInstance().isRestoreScroll()) {
            ControllerState.getInstance().setSavedScrollX(scrollView.getScrollX());
            ControllerState.getInstance().setSavedScrollY(scrollView.getScrollY());
        }

        // pickingImage is set while the gallery picker is open.
        if(!ControllerState.getInstance().isPickingImage()) {
            // Example: the user creates a new train in single pane and then leaves the app without
            // pressing Save or Cancel. The pause empties the slot and drops its address from
            // TrainOrder.srl. Clearing isNewMultifunction means a later pause does not repeat
            // this.
            if (dccActivity.isNewMultifunction && !dccActivity.isTwoPane && !navigatingAway) {
                dccActivity.trainList[selectedAddress] = null;
                dccActivity.isNewMultifunction = false;
                int index = dccActivity.dccTrainPageIndex.indexOf(selectedAddress);
                if (index >= 0) {
                    dccActivity.dccTrainPageIndex.remove(index);
                    saveTrainOrder();
                }
            }
        }
    }

    /**
     * Recycles both decoded photos so their pixel memory is freed, with isRecycled guarding
     * against a second recycle. System.gc() only asks the runtime to collect.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (carImageBitmap != null && !carImageBitmap.isRecycled()){
            carImageBitmap.recycle();
            carImageBitmap = null;
            System.out.println("WHS Multi SelectedImage ");
        }

        if(pickedImageBitmap != null && !pickedImageBitmap.isRecycled()){
            pickedImageBitmap.recycle();
            pickedImageBitmap = null;
            System.out.println("WHS Multi SelectedImage1 ");
        }
        System.gc();
    }
}
