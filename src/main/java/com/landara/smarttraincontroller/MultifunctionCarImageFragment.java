/*
 * Lets the user pick a picture for the train being edited from a fixed list of nine rows, then
 * puts a new loco editor back on screen. onCreateView inflates the layout, caches the host
 * DccActivity, labels every row and wires each click. Rows 2 to 9 go through setupCarImageClick,
 * which writes a drawable name into activity.trainList[activity.settingPassAddress]; row 1 and the
 * back button only navigate. The train array and the settingPassAddress index are shared with the
 * activity and must point at a valid train by the time a row is tapped, and returnToEditor picks
 * its target container from activity.isTwoPane.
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

public class MultifunctionCarImageFragment extends android.support.v4.app.Fragment {

    private LinearLayout backButton;
    private TextView titleView;
    private TextView backButtonText;
    private ImageView backArrowImage;
    private LinearLayout carImageLayout1;
    private LinearLayout carImageLayout2;
    private LinearLayout carImageLayout3;
    private LinearLayout carImageLayout4;
    private LinearLayout carImageLayout5;
    private LinearLayout carImageLayout6;
    private LinearLayout carImageLayout7;
    private LinearLayout carImageLayout8;
    private LinearLayout carImageLayout9;

    private TextView carImageLabel1;
    private TextView carImageLabel2;
    private TextView carImageLabel3;
    private TextView carImageLabel4;
    private TextView carImageLabel5;
    private TextView carImageLabel6;
    private TextView carImageLabel7;
    private TextView carImageLabel8;
    private TextView carImageLabel9;

    /**
     * Assigned in onCreateView before any listener is attached, so every click handler finds it
     * set.
     */
    private DccActivity activity;
    /**
     * Holds the last MultifunctionFragment created for the two-pane detail container; the
     * single-pane path keeps its fragment in activity.settingFragment instead.
     */
    android.support.v4.app.Fragment detailFragment;

    /**
     * Android recreates fragments through a public no-argument constructor, so this has to stay
     * even though it is empty.
     */
    public MultifunctionCarImageFragment(){

    }

    // Stores the chosen car image for the current train and goes back to the settings
    private void setupCarImageClick(LinearLayout layout, final int position){
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Cleared first on every tap, so a stored image name is used instead of any
                // gallery picture; this also happens for a position the switch does not handle.
                activity.trainList[activity.settingPassAddress].setGalleryImageUsed(false);
                // Position n matches row n in onCreateView. For example, row 3 is labelled
                // DieselLoco and case 3 stores "@drawable/multifcarimg_dieselloco". Only 2 to 9
                // are passed in, because row 1 has its own listener. A value outside 2 to 9 would
                // reach default: the flag stays cleared, no image is stored and this screen stays
                // shown.
                switch(position){
                    case 2:
                        // The image is kept as a string in "@drawable/name" form, not as an int
                        // resource id.
                        activity.trainList[activity.settingPassAddress].setCarImage("@drawable/multifcarimg_default");
                        returnToEditor();
                        break;
                    case 3:
                        activity.trainList[activity.settingPassAddress].setCarImage("@drawable/multifcarimg_dieselloco");
                        returnToEditor();
                        break;
                    case 4:
                        activity.trainList[activity.settingPassAddress].setCarImage("@drawable/multifcarimg_passenger");
                        returnToEditor();
                        break;
                    case 5:
                        activity.trainList[activity.settingPassAddress].setCarImage("@drawable/multifcarimg_electricloco");
                        returnToEditor();
                        break;
                    case 6:
                        activity.trainList[activity.settingPassAddress].setCarImage("@drawable/multifcarimg_motorcar");
                        returnToEditor();
                        break;
                    case 7:
                        activity.trainList[activity.settingPassAddress].setCarImage("@drawable/multifcarimg_steamloco");
                        returnToEditor();
                        break;
                    case 8:
                        activity.trainList[activity.settingPassAddress].setCarImage("@drawable/multifcarimg_shinkansen");
                        returnToEditor();
                        break;
                    case 9:
                        activity.trainList[activity.settingPassAddress].setCarImage("@drawable/multifcarimg_limitedexp");
                        returnToEditor();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // Returns to the loco editor, in the detail pane or in the main content
    public void returnToEditor() {
        // The back button, row 1 and every chosen image all come through here. That way the
        // loco editor is always rebuilt; rows 2 to 9 clear the gallery flag before that.
        if (activity.isTwoPane){
            // Two-pane layout: the new editor replaces the fragment in
            // MultifunctionDetailContainer, and the reference is kept in detailFragment.
            detailFragment  = new MultifunctionFragment();
            android.support.v4.app.FragmentTransaction fragTran = getFragmentManager().beginTransaction();
            fragTran.replace(R.id.MultifunctionDetailContainer, detailFragment);
            // commit() only schedules the swap; it runs later on the main thread, after this
            // handler has returned.
            fragTran.commit();
        }else{
            // Single pane: the new editor fills maincontent under the tag "SettingFrag" and is
            // also stored in activity.settingFragment, so the activity holds a reference to the
            // fragment now on screen.
            activity.settingFragment  = new MultifunctionFragment();
            android.support.v4.app.FragmentTransaction fragTran = getFragmentManager().beginTransaction();
            fragTran.replace(R.id.maincontent, activity.settingFragment, "SettingFrag");
            fragTran.commit();

        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_multifunction__car_image,container,false);
        // The cast requires the host to be a DccActivity; any other host throws ClassCastException
        // here.
        activity = (DccActivity)getActivity();
        backButton = (LinearLayout)rootView.findViewById(R.id.MultifunctionCarImageBtn);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                returnToEditor();
            }
        });

        backButtonText = (TextView)rootView.findViewById(R.id.MultifunctionCarImageBtnText);

        // The back row's text switches between two strings depending on
        // activity.isNewMultifunction.
        if (activity.isNewMultifunction){
            backButtonText.setText(R.string.Multifunction_Title_New);
        }else{
            backButtonText.setText(R.string.Multifunction_Title);
        }

        titleView = (TextView)rootView.findViewById(R.id.MultifunctionCarImage_Title);
        titleView.setText(R.string.SettingTitle);

        backArrowImage = (ImageView)rootView.findViewById(R.id.MultifunctionCarImageBtnImage);
        Drawable backArrow = getResources().getDrawable(R.drawable.keyboard_arrow_left);
        // LightingColorFilter multiplies each pixel's RGB by the first argument and adds the
        // second. A zero multiplier therefore turns every channel into the added colour 0x2F6FA6,
        // while the arrow keeps its own alpha and shape.
        backArrow.setColorFilter(new LightingColorFilter(0,0xFF2F6FA6));
        backArrowImage.setImageDrawable(backArrow);

        // Label n sits in row n and must stay in step with case n in setupCarImageClick; label 1
        // is the option that leaves the image as it is.
        carImageLabel1 = (TextView)rootView.findViewById(R.id.MultifunctionCarImage_T1);
        carImageLabel1.setText(R.string.NotUpdate);
        carImageLabel2 = (TextView)rootView.findViewById(R.id.MultifunctionCarImage_T2);
        carImageLabel2.setText(R.string.Default);
        carImageLabel3 = (TextView)rootView.findViewById(R.id.MultifunctionCarImage_T3);
        carImageLabel3.setText(R.string.DieselLoco);
        carImageLabel4 = (TextView)rootView.findViewById(R.id.MultifunctionCarImage_T4);
        carImageLabel4.setText(R.string.PassengerCar);
        carImageLabel5 = (TextView)rootView.findViewById(R.id.MultifunctionCarImage_T5);
        carImageLabel5.setText(R.string.ElectricLoco);
        carImageLabel6 = (TextView)rootView.findViewById(R.id.MultifunctionCarImage_T6);
        carImageLabel6.setText(R.string.MotorCar);
        carImageLabel7 = (TextView)rootView.findViewById(R.id.MultifunctionCarImage_T7);
        carImageLabel7.setText(R.string.SteamCar);
        carImageLabel8 = (TextView)rootView.findViewById(R.id.MultifunctionCarImage_T8);
        carImageLabel8.setText(R.string.Shinkansen);
        carImageLabel9 = (TextView)rootView.findViewById(R.id.MultifunctionCarImage_T9);
        carImageLabel9.setText(R.string.LimitedExpress);

        // The "not update" row leaves the car image unchanged
        carImageLayout1 = (LinearLayout)rootView.findViewById(R.id.Multifucntion_Carimage_L1);
        carImageLayout1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view){
                returnToEditor();
            }
        });

        carImageLayout2 = (LinearLayout)rootView.findViewById(R.id.Multifucntion_Carimage_L2);
        setupCarImageClick(carImageLayout2,2);

        carImageLayout3 = (LinearLayout)rootView.findViewById(R.id.Multifucntion_Carimage_L3);
        setupCarImageClick(carImageLayout3,3);

        carImageLayout4 = (LinearLayout)rootView.findViewById(R.id.Multifucntion_Carimage_L4);
        setupCarImageClick(carImageLayout4,4);

        carImageLayout5 = (LinearLayout)rootView.findViewById(R.id.Multifucntion_Carimage_L5);
        setupCarImageClick(carImageLayout5,5);

        carImageLayout6 = (LinearLayout)rootView.findViewById(R.id.Multifucntion_Carimage_L6);
        setupCarImageClick(carImageLayout6,6);

        carImageLayout7 = (LinearLayout)rootView.findViewById(R.id.Multifucntion_Carimage_L7);
        setupCarImageClick(carImageLayout7,7);

        carImageLayout8 = (LinearLayout)rootView.findViewById(R.id.Multifucntion_Carimage_L8);
        setupCarImageClick(carImageLayout8,8);

        carImageLayout9 = (LinearLayout)rootView.findViewById(R.id.Multifucntion_Carimage_L9);
        setupCarImageClick(carImageLayout9,9);

        return rootView;
    }
}
