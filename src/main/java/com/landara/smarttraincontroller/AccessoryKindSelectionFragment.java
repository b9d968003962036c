/*
 * Shows eight accessory kinds as rows for the accessory at activity.accessoryKindPassIndex and
 * marks the row whose position equals activity.accessoryKindPassType with a tinted icon. Tapping a
 * row moves the highlight and icon, but nothing is stored until the back row is tapped. The back
 * row writes the chosen position into that accessory's kind and navigates on through
 * returnToEditor. All state shared with other screens lives in fields of DccActivity, which must
 * be the hosting activity. If a new accessory's screen is removed any other way, onPause takes it
 * back out of the list.
 */
package com.landara.smarttraincontroller;

import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class AccessoryKindSelectionFragment extends android.support.v4.app.Fragment {

    private TextView titleText;
    private TextView settingText;
    private ImageView selectionIcon1;
    private ImageView selectionIcon2;
    private ImageView selectionIcon3;
    private ImageView selectionIcon4;
    private ImageView selectionIcon5;
    private ImageView selectionIcon6;
    private ImageView selectionIcon7;
    private ImageView selectionIcon8;
    /**
     * Filled in row order, so list index i is both the row and the kind value i.
     */
    private ArrayList<ImageView> selectionIcons;
    /**
     * Kept in 0..7; it is taken from accessoryKindPassType only if that value is one of the eight
     * positions. With a passed kind of 9, every icon is hidden and this stays 0, which the back
     * row would then save.
     */
    private int selectedIndex = 0;
    /** Set by the back row, the one way out that returns to a new accessory's editor. */
    private boolean backToEditor = false;

    private TextView label1;
    private TextView label2;
    private TextView label3;
    private TextView label4;
    private TextView label5;
    private TextView label6;
    private TextView label7;
    private TextView label8;
    private LinearLayout backSettingLayout;
    private LinearLayout accessoryLayout1;
    private LinearLayout accessoryLayout2;
    private LinearLayout accessoryLayout3;
    private LinearLayout accessoryLayout4;
    private LinearLayout accessoryLayout5;
    private LinearLayout accessoryLayout6;
    private LinearLayout accessoryLayout7;
    private LinearLayout accessoryLayout8;
    private ArrayList<LinearLayout> accessoryLayouts;

    private DccActivity activity;
    /**
     * Assigned only on the two-pane route for a new accessory.
     */
    android.support.v4.app.Fragment subFragment;

    // Creates the fragment's view.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached to container here; the fragment manager adds the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_accessory__kind_selection, container, false);
        // Throws ClassCastException unless the host activity is a DccActivity; every later step
        // reads its fields.
        activity = (DccActivity)getActivity();
        titleText = (TextView)rootView.findViewById(R.id.AccessorySettingTitle);
        titleText.setText(R.string.SettingTitle);
        settingText = (TextView)rootView.findViewById(R.id.AccessorySetting);
        if (activity.isNewAccessory) {
            settingText.setText(R.string.AccessoryTitle_New);
        }
        else {
            settingText.setText(R.string.AccessoryTitle);
        }
        label1 = (TextView)rootView.findViewById(R.id.AccessorySetting_T1);
        label1.setText(R.string.TurnoutForLeftHand);
        label2 = (TextView)rootView.findViewById(R.id.AccessorySetting_T2);
        label2.setText(R.string.TurnoutForRightHand);
        label3 = (TextView)rootView.findViewById(R.id.AccessorySetting_T3);
        label3.setText(R.string.CurvedTurnoutForLeftHand);
        label4 = (TextView)rootView.findViewById(R.id.AccessorySetting_T4);
        label4.setText(R.string.CurvedTurnoutForRightHand);
        label5 = (TextView)rootView.findViewById(R.id.AccessorySetting_T5);
        label5.setText(R.string.DoubleCrossover);
        label6 = (TextView)rootView.findViewById(R.id.AccessorySetting_T6);
        label6.setText(R.string.DoubleSlipTurnout);
        label7 = (TextView)rootView.findViewById(R.id.AccessorySetting_T7);
        label7.setText(R.string.LightONOFF);
        label8 = (TextView)rootView.findViewById(R.id.AccessorySetting_T8);
        label8.setText(R.string.Option);

        // Must run after activity is set, because it reads accessoryKindPassType.
        initAccessoryViews(rootView);

        backSettingLayout = (LinearLayout)rootView.findViewById(R.id.AccessoryBackSettingLayout);
        backSettingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The saved kind is the row position, so reordering the rows changes what the
                // stored numbers mean.
                int accessoryIndex = activity.accessoryKindPassIndex;
                activity.accessoriesDataList.get(accessoryIndex).setKind(selectedIndex);
                // Set before the transaction so that the onPause which follows the replace keeps
                // the new accessory in the list.
                backToEditor = true;
                returnToEditor();
            }
        });

        return rootView;
    }

    /**
     * A new accessory whose kind list is removed any other way, as by a tab, is dropped as its
     * editor drops it, so Add works again.
     */
    @Override
    public void onPause() {
        super.onPause();
        // isRemoving is true only while the fragment is being taken out, so a plain app pause
        // drops nothing. For example, a new accessory added at index 3 and left by a tab tap has
        // entry 3 removed and isNewAccessory cleared.
        if (isRemoving() && !backToEditor && activity.isNewAccessory) {
            activity.accessoriesDataList.remove(activity.accessoryKindPassIndex);
            activity.isNewAccessory = false;
        }
    }

    private void initAccessoryViews(View rootView) {

        accessoryLayout1 = (LinearLayout)rootView.findViewById(R.id.AccessorySetting_L1);
        accessoryLayout2 = (LinearLayout)rootView.findViewById(R.id.AccessorySetting_L2);
        accessoryLayout3 = (LinearLayout)rootView.findViewById(R.id.AccessorySetting_L3);
        accessoryLayout4 = (LinearLayout)rootView.findViewById(R.id.AccessorySetting_L4);
        accessoryLayout5 = (LinearLayout)rootView.findViewById(R.id.AccessorySetting_L5);
        accessoryLayout6 = (LinearLayout)rootView.findViewById(R.id.AccessorySetting_L6);
        accessoryLayout7 = (LinearLayout)rootView.findViewById(R.id.AccessorySetting_L7);
        accessoryLayout8 = (LinearLayout)rootView.findViewById(R.id.AccessorySetting_L8);
        accessoryLayouts = new ArrayList<LinearLayout>();
        accessoryLayouts.add(accessoryLayout1);
        accessoryLayouts.add(accessoryLayout2);
        accessoryLayouts.add(accessoryLayout3);
        accessoryLayouts.add(accessoryLayout4);
        accessoryLayouts.add(accessoryLayout5);
        accessoryLayouts.add(accessoryLayout6);
        accessoryLayouts.add(accessoryLayout7);
        accessoryLayouts.add(accessoryLayout8);

        selectionIcon1 = (ImageView)rootView.findViewById(R.id.AccessorySetting_S1);
        selectionIcon2 = (ImageView)rootView.findViewById(R.id.AccessorySetting_S2);
        selectionIcon3 = (ImageView)rootView.findViewById(R.id.AccessorySetting_S3);
        selectionIcon4 = (ImageView)rootView.findViewById(R.id.AccessorySetting_S4);
        selectionIcon5 = (ImageView)rootView.findViewById(R.id.AccessorySetting_S5);
        selectionIcon6 = (ImageView)rootView.findViewById(R.id.AccessorySetting_S6);
        selectionIcon7 = (ImageView)rootView.findViewById(R.id.AccessorySetting_S7);
        selectionIcon8 = (ImageView)rootView.findViewById(R.id.AccessorySetting_S8);
        selectionIcons = new ArrayList<ImageView>();
        selectionIcons.add(selectionIcon1);
        selectionIcons.add(selectionIcon2);
        selectionIcons.add(selectionIcon3);
        selectionIcons.add(selectionIcon4);
        selectionIcons.add(selectionIcon5);
        selectionIcons.add(selectionIcon6);
        selectionIcons.add(selectionIcon7);
        selectionIcons.add(selectionIcon8);

        // Setting the icon.
        Drawable drawable = getResources().getDrawable(R.drawable.done_black);
        // A multiply of 0 followed by the add colour sets every pixel's RGB to that colour,
        // whatever the source drawable holds.
        drawable.setColorFilter(new LightingColorFilter(0x000000,0xFF2F6FA6));
        int passedKind = activity.accessoryKindPassType;
        for(int i = 0; i < selectionIcons.size(); i++) {
            // One Drawable instance is shared by all eight views, so they all carry the same
            // filter.
            selectionIcons.get(i).setImageDrawable(drawable);
            if (i != passedKind) {
                selectionIcons.get(i).setVisibility(View.INVISIBLE);
            }
            else {
                selectedIndex = i;
            }
        }

        // Positions 0 to 7 follow the same order as the two lists.
        bindSelectionListener(accessoryLayout1, 0);
        bindSelectionListener(accessoryLayout2, 1);
        bindSelectionListener(accessoryLayout3, 2);
        bindSelectionListener(accessoryLayout4, 3);
        bindSelectionListener(accessoryLayout5, 4);
        bindSelectionListener(accessoryLayout6, 5);
        bindSelectionListener(accessoryLayout7, 6);
        bindSelectionListener(accessoryLayout8, 7);

    }

    private void bindSelectionListener(LinearLayout layout, final int position) {
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (int i = 0; i < accessoryLayouts.size(); i++) {

                    // Matches the tapped row by reference. The grey highlight only appears after a
                    // tap and is not set for the initially passed kind.
                    if (v == accessoryLayouts.get(i)) {
                        accessoryLayouts.get(i).setBackgroundColor(Color.LTGRAY);
                    } else {
                        accessoryLayouts.get(i).setBackgroundColor(Color.TRANSPARENT);
                    }

                }
                // Tapping the third row gives position 2, so icon 2 becomes visible and the other
                // seven are hidden.
                selectedIndex = position;
                for(int i = 0; i < selectionIcons.size(); i++) {
                    if (i != selectedIndex) {
                        selectionIcons.get(i).setVisibility(View.INVISIBLE);
                    }
                    else {
                        selectionIcons.get(i).setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    public void returnToEditor() {
        // There are three routes: two-pane with a new accessory, two-pane with an existing one,
        // and one-pane for either.
        if (activity.isTwoPane) {
            if (activity.isNewAccessory) {
                // For a new accessory, the detail container gets a fresh editor and no file is
                // written on this route.
                subFragment = new AccessoryFragment();
                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.replace(R.id.MultifunctionDetailContainer, subFragment);
                transaction.commit();
            } else {
                try {
                    // Overwrites Accessory.srl in the app files directory with the whole list.
                    // Both the list and its elements must be Serializable; otherwise
                    // NotSerializableException, an IOException, lands in the catch below.
                    ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(
                            new File(activity.getFilesDir(), "Accessory.srl")));
                    out.writeObject(activity.accessoriesDataList);
                    out.close();
                } catch (IOException e) {
                    // A failed save is only printed, and navigation still goes on to the settings
                    // screen.
                    e.printStackTrace();
                }
                activity.settingFragment = new SettingFragment();
                android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
                // Stored on the activity and tagged "SettingFrag" so the rest of the activity can
                // reach the current main-content fragment.
                transaction.replace(R.id.maincontent, activity.settingFragment, "SettingFrag");
                transaction.commit();
            }
        }
        else {
            // In one-pane mode an AccessoryFragment replaces the main content for both new and
            // existing accessories, and nothing is saved on this route.
            activity.settingFragment = new AccessoryFragment();
            android.support.v4.app.FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.maincontent, activity.settingFragment, "SettingFrag");
            transaction.commit();
        }
    }
}
