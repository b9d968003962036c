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

public class CopyrightFragment extends android.support.v4.app.Fragment {



    //Reference to UIcomponent
    private TextView titleText,selectionText,copyrightText;
    private LinearLayout backButtonLayout;
    private ImageView selectionImage;


    //Reference to activity
    private DccActivity activity;

    //Manager interface for open next fragment
    android.support.v4.app.FragmentManager parentManager;
    /**
     * parentManager and detailFragment keep the manager and fragment from the last two-pane back
     * press, so the next press can remove that fragment first. Both are null until the first
     * press.
     */
    android.support.v4.app.Fragment detailFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_copyright, container, false);

        //Reference to activity
        activity = (DccActivity) getActivity();

        selectionText = (TextView) rootView.findViewById(R.id.CopyrightSelection);
        // The label text depends on the layout mode read from the activity, so the hosting
        // activity must be a DccActivity or the cast above throws.
        if(activity.isTwoPane)selectionText.setText(R.string.SettingTitleTwo);
        else selectionText.setText(R.string.SettingTitle);

        titleText = (TextView) rootView.findViewById(R.id.CopyrightTitle);
        titleText.setText(R.string.Copyright);
        selectionImage = (ImageView) rootView.findViewById(R.id.CopyrightSelectionImg);
        Drawable drawable = getResources().getDrawable(R.drawable.keyboard_arrow_left);
        // With a multiplier of zero, LightingColorFilter drops the arrow's own colours and paints
        // every pixel in the added colour, keeping only its shape and alpha.
        drawable.setColorFilter(new LightingColorFilter(0x00000000, 0xff2f6fa6));
        selectionImage.setImageDrawable(drawable);

        //Add button event
        backButtonLayout = (LinearLayout) rootView.findViewById(R.id.CopyrightBackBtn);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if(activity.isTwoPane) {
                    // The single & evaluates both operands, so isPickingImage() is queried even
                    // before any detail fragment exists. The old fragment is removed only when one
                    // exists and no image is being picked.
                    boolean valid = (detailFragment != null) & !ControllerState.getInstance().isPickingImage();
                    if(valid){
                        parentManager.beginTransaction().remove(detailFragment).commit();
                    }
                    detailFragment = new SettingTitleFragment();
                    parentManager = getFragmentManager();
                    android.support.v4.app.FragmentTransaction fragmentTransaction = parentManager.beginTransaction();
                    fragmentTransaction.replace(R.id.MultifunctionDetailContainer, detailFragment);
                    fragmentTransaction.commit();
                }else{
                    activity.settingFragment = new SettingFragment();
                    android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.maincontent, activity.settingFragment,"SettingFrag");
                    fragmentTransaction.commit();
                }

            }
        });

        copyrightText = (TextView) rootView.findViewById(R.id.CopyrightText);
        copyrightText.setText("©SAMPLE TRAINS 2016");

        return rootView;
    }
}
