/*
 * Lets the user choose which of thirteen function numbers, 0 to 12, goes into one slot of the
 * train being edited, and writes the choice back when the confirm row is tapped. onCreateView
 * caches the host DccActivity, then bindViews fills the labels. It also puts the thirteen rows and
 * thirteen check icons into two lists in the same order and shows the check on the number already
 * stored. Each row's listener from setupItemClick updates selectedIndex and the highlight; the
 * confirm listener copies selectedIndex into the train's function-number and enabled lists at
 * activity.multifunctionCarFunctionPassIndex, then calls returnToEditor. The activity must have
 * set the slot index and train index before this screen opens.
 */
package com.landara.smarttraincontroller;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MultifunctionFunctionFragment extends android.support.v4.app.Fragment {

    private TextView titleView;
    private TextView backButtonText;
    private ImageView backArrowImage;
    /**
     * Set in onCreateView before bindViews runs and before any listener exists; bindViews and
     * every listener read shared state through it.
     */
    private DccActivity activity;
    android.support.v4.app.Fragment detailFragment;

    private LinearLayout functionLayout0;
    private LinearLayout functionLayout1;
    private LinearLayout functionLayout2;
    private LinearLayout functionLayout3;
    private LinearLayout functionLayout4;
    private LinearLayout functionLayout5;
    private LinearLayout functionLayout6;
    private LinearLayout functionLayout7;
    private LinearLayout functionLayout8;
    private LinearLayout functionLayout9;
    private LinearLayout functionLayout10;
    private LinearLayout functionLayout11;
    private LinearLayout functionLayout12;

    private TextView functionLabel0;
    private TextView functionLabel1;
    private TextView functionLabel2;
    private TextView functionLabel3;
    private TextView functionLabel4;
    private TextView functionLabel5;
    private TextView functionLabel6;
    private TextView functionLabel7;
    private TextView functionLabel8;
    private TextView functionLabel9;
    private TextView functionLabel10;
    private TextView functionLabel11;

    /**
     * Rows in order 0 to 12. List index i must be the row registered with position i, because the
     * listener matches the highlight by view but the check mark by position.
     */
    private ArrayList<LinearLayout> itemLayouts;
    private ImageView checkIcon0;
    private ImageView checkIcon1;
    private ImageView checkIcon2;
    private ImageView checkIcon3;
    private ImageView checkIcon4;
    private ImageView checkIcon5;
    private ImageView checkIcon6;
    private ImageView checkIcon7;
    private ImageView checkIcon8;
    private ImageView checkIcon9;
    private ImageView checkIcon10;
    private ImageView checkIcon11;
    private ImageView checkIcon12;

    /**
     * Check icons in the same 0 to 12 order as itemLayouts, so index i of both lists refers to the
     * same row.
     */
    private ArrayList<ImageView> checkImages;
    private LinearLayout confirmButton;

    /**
     * The function number picked on screen, 0 to 12. It starts at 0, is seeded in bindViews from
     * the stored value when that value is in range, changes on each row tap, and is read only by
     * the confirm listener.
     */
    private int selectedIndex = 0;

    /**
     * Android needs this public no-argument constructor to recreate the fragment.
     */
    public MultifunctionFunctionFragment(){

    }

    // Highlights the tapped row and moves the check mark to it
    private void setupItemClick(LinearLayout layout, final int position){
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the tapped row gets the light grey 0xFFDDDDDD and every other row becomes
                // fully transparent, so at most one row is highlighted. No row is highlighted
                // until the first tap.
                for(int i = 0; i < itemLayouts.size(); i++){
                    if(view == itemLayouts.get(i)){
                        itemLayouts.get(i).setBackgroundColor(0xFFDDDDDD);

                    }else{
                        itemLayouts.get(i).setBackgroundColor(0x00000000);
                    }
                }

                // A tap only changes what is shown and held here; nothing reaches the train until
                // confirm is pressed.
                selectedIndex = position;

                // Example: tapping row 7 sets selectedIndex to 7, shows icon 7 and makes every
                // other icon INVISIBLE. INVISIBLE keeps each icon's space, so the rows do not
                // shift.
                for(int j = 0; j < checkImages.size(); j++){
                    if(j == selectedIndex){
                        checkImages.get(j).setVisibility(View.VISIBLE);
                    }else{
                        checkImages.get(j).setVisibility(View.INVISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Called once from onCreateView after activity is set, since it reads the shared flag, slot
     * index and train list from it. The confirm listener relies on selectedIndex having been
     * seeded here.
     */
    private void bindViews(View rootView){
        titleView = (TextView)rootView.findViewById(R.id.MultifunctionFunctionTitle);
        titleView.setText(R.string.SettingTitle);

        backButtonText = (TextView)rootView.findViewById(R.id.MultifunctionFunctionBtnText);

        if (activity.isNewMultifunction){
            backButtonText.setText(R.string.Multifunction_Title_New);
        }else{
            backButtonText.setText(R.string.Multifunction_Title);
        }

        backArrowImage = (ImageView)rootView.findViewById(R.id.MultifunctionFunctionBtnImage);
        Drawable backArrow = getResources().getDrawable(R.drawable.keyboard_arrow_left);
        backArrow.setColorFilter(new LightingColorFilter(0,0xFF2F6FA6));
        backArrowImage.setImageDrawable(backArrow);
        // Label k is looked up by id T(k+1), so label 0 comes from MultifunctionFunction_T1, while
        // rows and icons use ids that start at 0.
        functionLabel0 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T1);
        functionLabel0.setText(R.string.Multifunction_Function_T0);
        functionLabel1 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T2);
        functionLabel1.setText(R.string.Multifunction_Function_T1);
        functionLabel2 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T3);
        functionLabel2.setText(R.string.Multifunction_Function_T2);
        functionLabel3 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T4);
        functionLabel3.setText(R.string.Multifunction_Function_T3);
        functionLabel4 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T5);
        functionLabel4.setText(R.string.Multifunction_Function_T4);
        functionLabel5 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T6);
        functionLabel5.setText(R.string.Multifunction_Function_T5);
        functionLabel6 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T7);
        functionLabel6.setText(R.string.Multifunction_Function_T6);
        functionLabel7 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T8);
        functionLabel7.setText(R.string.Multifunction_Function_T7);
        functionLabel8 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T9);
        functionLabel8.setText(R.string.Multifunction_Function_T8);
        functionLabel9 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T10);
        functionLabel9.setText(R.string.Multifunction_Function_T9);
        functionLabel10 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T11);
        functionLabel10.setText(R.string.Multifunction_Function_T10);
        functionLabel11 = (TextView)rootView.findViewById(R.id.MultifunctionFunction_T12);
        functionLabel11.setText(R.string.Multifunction_Function_T11);

        functionLayout0 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L0);
        functionLayout1 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L1);
        functionLayout2 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L2);
        functionLayout3 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L3);
        functionLayout4 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L4);
        functionLayout5 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L5);
        functionLayout6 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L6);
        functionLayout7 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L7);
        functionLayout8 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L8);
        functionLayout9 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L9);
        functionLayout10 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L10);
        functionLayout11 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L11);
        functionLayout12 = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunction_L12);

        itemLayouts = new ArrayList<>();
        itemLayouts.add(functionLayout0);
        itemLayouts.add(functionLayout1);
        itemLayouts.add(functionLayout2);
        itemLayouts.add(functionLayout3);
        itemLayouts.add(functionLayout4);
        itemLayouts.add(functionLayout5);
        itemLayouts.add(functionLayout6);
        itemLayouts.add(functionLayout7);
        itemLayouts.add(functionLayout8);
        itemLayouts.add(functionLayout9);
        itemLayouts.add(functionLayout10);
        itemLayouts.add(functionLayout11);
        itemLayouts.add(functionLayout12);

        // Each row's position equals its index in itemLayouts and checkImages. A row wired with a
        // different position would show its check on a row other than the one highlighted.
        setupItemClick(functionLayout0,0);
        setupItemClick(functionLayout1,1);
        setupItemClick(functionLayout2,2);
        setupItemClick(functionLayout3,3);
        setupItemClick(functionLayout4,4);
        setupItemClick(functionLayout5,5);
        setupItemClick(functionLayout6,6);
        setupItemClick(functionLayout7,7);
        setupItemClick(functionLayout8,8);
        setupItemClick(functionLayout9,9);
        setupItemClick(functionLayout10,10);
        setupItemClick(functionLayout11,11);
        setupItemClick(functionLayout12,12);

        // One tinted drawable is built here and set on all thirteen icons in the loop below. The
        // zero-multiplier filter gives it the same 0x2F6FA6 colour as the back arrow.
        Drawable doneBlackImage = getResources().getDrawable(R.drawable.done_black);
        doneBlackImage.setColorFilter(new LightingColorFilter(0,0xFF2F6FA6));
        checkIcon0 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S0);
        checkIcon1 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S1);
        checkIcon2 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S2);
        checkIcon3 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S3);
        checkIcon4 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S4);
        checkIcon5 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S5);
        checkIcon6 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S6);
        checkIcon7 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S7);
        checkIcon8 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S8);
        checkIcon9 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S9);
        checkIcon10 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S10);
        checkIcon11 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S11);
        checkIcon12 = (ImageView)rootView.findViewById(R.id.MultifunctionFunction_S12);

        checkImages = new ArrayList<>();
        checkImages.add(checkIcon0);
        checkImages.add(checkIcon1);
        checkImages.add(checkIcon2);
        checkImages.add(checkIcon3);
        checkImages.add(checkIcon4);
        checkImages.add(checkIcon5);
        checkImages.add(checkIcon6);
        checkImages.add(checkIcon7);
        checkImages.add(checkIcon8);
        checkImages.add(checkIcon9);
        checkImages.add(checkIcon10);
        checkImages.add(checkIcon11);
        checkImages.add(checkIcon12);

        // Show the check mark only on the function currently assigned to this slot
        int functionIndex = activity.multifunctionCarFunctionPassIndex;
        int trainAddress = activity.settingPassAddress;
        // The stored value at slot functionIndex is unboxed from Integer. If it lies outside 0..12, every
        // icon is hidden and selectedIndex keeps its current value, which is 0 on a fresh
        // fragment.
        int functionNumber = activity.trainList[trainAddress].getFunctionNumbers().get(functionIndex);
        // Example: a stored 4 hides icons 0 to 3 and 5 to 12, leaves icon 4's visibility as the
        // layout defined it, and sets selectedIndex to 4.
        for(int i = 0; i < checkImages.size(); i++){
            checkImages.get(i).setImageDrawable(doneBlackImage);

            if( i != functionNumber){
                checkImages.get(i).setVisibility(View.INVISIBLE);
            }else{
                selectedIndex = i;
            }

        }
    }

    // Returns to the loco editor, in the detail pane or in the main content
    public void returnToEditor() {

        // Two-pane: replaces the fragment in MultifunctionDetailContainer and keeps the new one in
        // detailFragment. Single pane: replaces maincontent under the tag "SettingFrag" and stores
        // it in activity.settingFragment. In both branches commit() only schedules the change.
        if (activity.isTwoPane){
            detailFragment  = new MultifunctionFragment();
            android.support.v4.app.FragmentTransaction fragTran = getFragmentManager().beginTransaction();
            fragTran.replace(R.id.MultifunctionDetailContainer, detailFragment);
            fragTran.commit();
        }else{
            activity.settingFragment  = new MultifunctionFragment();
            android.support.v4.app.FragmentTransaction fragTran = getFragmentManager().beginTransaction();
            fragTran.replace(R.id.maincontent, activity.settingFragment, "SettingFrag");
            fragTran.commit();

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_multifunction__car_function,container,false);
        activity = (DccActivity)getActivity();
        bindViews(rootView);

        // Tapping this row saves and then leaves; within this fragment it is the only caller of
        // returnToEditor.
        confirmButton = (LinearLayout)rootView.findViewById(R.id.MultifunctionFunctionBtn);
        confirmButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view){
                // Both indices are read when the row is tapped, not cached from bindViews, so they
                // match the activity's values at that moment.
                int functionIndex = activity.multifunctionCarFunctionPassIndex;
                int trainAddress = activity.settingPassAddress;

                // The train's list is changed in place at slot functionIndex. This button is the only place
                // on this screen that writes the choice.
                activity.trainList[trainAddress].getFunctionNumbers().set(functionIndex,selectedIndex);

                // Number 0 marks the slot disabled and any of 1 to 12 enables it. For example,
                // choosing 0 stores 0 and false, and choosing 5 stores 5 and true.
                if (selectedIndex == 0){
                    activity.trainList[trainAddress].getFunctionEnabled().set(functionIndex, false);
                }else{
                    activity.trainList[trainAddress].getFunctionEnabled().set(functionIndex, true);
                }

                // Runs after both list writes, so the editor created there starts after the train
                // already holds the new values.
                returnToEditor();

            }
        });
        return rootView;
    }
}
