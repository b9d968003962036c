/*
 * Lets the user choose a moving sound and a throttle mode for DC operation, and keeps both choices
 * in a small serialized file in the app's files directory. onCreateView calls loadSettings first
 * so soundOption and throttleOption hold the stored values, then seeds a NumberPicker with the
 * sound option and a three-image WheelView with the throttle option. Each change updates the
 * matching field and calls saveSettings, which rewrites the whole file. The wheel also swaps the
 * explanatory text. The back button calls returnToSettings.
 */
package com.landara.smarttraincontroller;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.wx.wheelview.adapter.BaseWheelAdapter;
import com.wx.wheelview.common.WheelData;
import com.wx.wheelview.widget.WheelView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class DcOperationFragment extends android.support.v4.app.Fragment {
    //Reference to UIcomponent
    private TextView backText, soundSectionTitle, throttleSectionTitle, operationText;
    private LinearLayout backButtonLayout;
    private ImageView backKeyImage;
    private WheelView operationWheel;

    //Reference to activity
    private DccActivity activity;

    //Manager interface for open next fragment
    android.support.v4.app.FragmentManager parentManager;
    android.support.v4.app.Fragment detailFragment;

    /**
     * List exchanged with the file: index 0 is the sound option and index 1 the throttle option.
     */
    private ArrayList<Integer> settingItems = new ArrayList<Integer>();
    /**
     * Both options default to 0 and keep that value when the file is missing or unreadable.
     */
    private int soundOption = 0;
    private int throttleOption = 0;
    /**
     * True until the wheel's first selection callback, which is taken to report the position set
     * in onCreateView rather than a user choice.
     */
    private boolean firstLoad = true;

    /**
     * Reads the list that saveSettings writes. The list is cleared first, so after any caught
     * failure it stays empty and the option fields keep their previous values. A stored list with
     * fewer than two entries is accepted but ignored; for example, a one-element list leaves both
     * options unchanged.
     */
    private void loadSettings() {
        settingItems.clear();

        //Deserialize
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        try {
            // The path is built by string concatenation: the files directory, a separator, then
            // the file name, matching the path saveSettings writes.
            ois = new ObjectInputStream(
                    fis = new FileInputStream(
                            new File((new File(getActivity().getFilesDir(), "")) + File.separator + "DCOperationSetting.srl")));
            settingItems = (ArrayList<Integer>) ois.readObject();
            if (settingItems.size() >= 2) {
                soundOption = settingItems.get(0);
                throttleOption = settingItems.get(1);
            }
            ois.close();
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            // Closing the file stream here releases it even when reading throws before ois.close()
            // runs.
            if (fis != null) try { fis.close(); } catch (IOException e) {}
        }
    }

    /**
     * Rebuilds the list as [soundOption, throttleOption], in the order loadSettings reads back,
     * and overwrites the file. Failures are only printed, so a change can stay in memory without
     * reaching the file.
     */
    private void saveSettings() {
        settingItems.clear();
        settingItems.add(soundOption);
        settingItems.add(throttleOption);

        //Serialize
        ObjectOutput out = null;
        FileOutputStream fos = null;
        try {
            out = new ObjectOutputStream(
                    fos = new FileOutputStream(
                            new File(getActivity().getFilesDir(), "")
                                    + File.separator + "DCOperationSetting.srl"));
            out.writeObject(settingItems);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) try { fos.close(); } catch (IOException e) {}
        }
    }

    /**
     * In two-pane mode the detail container gets a new SettingTitleFragment, after the one from
     * the previous call is removed if it exists and no image is being picked. In single-pane mode
     * a new SettingFragment, stored on the activity, replaces the main content under the tag
     * "SettingFrag".
     */
    private void returnToSettings() {
        if(activity.isTwoPane) {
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

    //Build wheel
    private ArrayList<WheelData> buildWheelItems() {
        ArrayList<WheelData> wheelData = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            WheelData item = new WheelData();
            if (i == 0) {
                item.setId(R.drawable.setting3);
            } else if (i == 1) {
                item.setId(R.drawable.setting2);
            } else{
                item.setId(R.drawable.setting4);
            }
            wheelData.add(item);
        }
        return wheelData;
    }


    /**
     * Supplies the wheel's item views. bindView reuses convertView when the wheel passes one back,
     * which must be a WheelItemView made here, and shows the drawable whose id the WheelData at
     * that position holds.
     */
    public class WheelItemAdapter extends BaseWheelAdapter<WheelData> {
        private Context context;

        public WheelItemAdapter(Context context) {
            this.context = context;
        }

        @Override
        public View bindView(int position, View convertView, ViewGroup parent) {
            WheelItemView itemView;
            if (convertView == null) {
                convertView = itemView = new WheelItemView(context);
            } else {
                itemView = (WheelItemView) convertView;
            }


            itemView.setImage(mList.get(position).getId());
            return convertView;
        }
    }

    /**
     * A FrameLayout that centres a LinearLayout, with 17-pixel margins on every side, around a
     * single ImageView. setImage sets that image from a resource id.
     */
    public class WheelItemView extends FrameLayout {

        private ImageView imageView;
        private TextView textView;

        public WheelItemView(Context c) {
            super(c);
            init();
        }

        private void init() {
            // create a LinearLayout
            LinearLayout linearLayout = new LinearLayout(getContext());
            LayoutParams linearLayoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            linearLayoutParams.setMargins(17, 17, 17, 17);
            linearLayoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            linearLayout.setLayoutParams(linearLayoutParams);
            addView(linearLayout);

            // create a imageView
            this.imageView = new ImageView(getContext());
            this.imageView.setTag(100);
            linearLayout.addView(this.imageView);
        }

        public void setImage(int image) {
            this.imageView.setImageResource(image);
        }

        public void setText(CharSequence text) {
            this.textView.setText(text);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_dcoperation_setting, container, false);

        //Reference to activity
        activity = (DccActivity) getActivity();

        //Load setting
        loadSettings();

        // loadSettings has already run above, because the picker, wheel and text below all start
        // from the loaded option values.
        backText = (TextView) rootView.findViewById(R.id.DcOperationBackText);
        if(activity.isTwoPane)backText.setText(R.string.SettingTitleTwo);
        else backText.setText(R.string.SettingTitle);

        soundSectionTitle = (TextView) rootView.findViewById(R.id.DC_Operation_Title_1);
        soundSectionTitle.setText(R.string.Multifunction_Title_3);

        throttleSectionTitle = (TextView) rootView.findViewById(R.id.DC_Operation_Title_2);
        throttleSectionTitle.setText(R.string.DC_Operation_Title_2);
        backKeyImage = (ImageView) rootView.findViewById(R.id.Multifunction_BackKeyImg);

        Drawable drawable = getResources().getDrawable(R.drawable.keyboard_arrow_left);
        drawable.setColorFilter(new LightingColorFilter(0x00000000, 0xff2f6fa6));
        backKeyImage.setImageDrawable(drawable);

        //Add button event
        backButtonLayout = (LinearLayout) rootView.findViewById(R.id.DcOperationBackBtn);
        backButtonLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                returnToSettings();
            }
        });

        operationText = (TextView) rootView.findViewById(R.id.DcOperationText);
        // Any stored throttle value outside 0..2 falls back to the first text; for example, a
        // stored 5 shows ThrottleContent_1.
        if ((throttleOption >= 0) & (throttleOption < 3)) {
            if (throttleOption == 0) {
                operationText.setText(R.string.ThrottleContent_1);
            } else if (throttleOption == 1) {
                operationText.setText(R.string.ThrottleContent_2);
            } else {
                operationText.setText(R.string.ThrottleContent_3);
            }
        }else{
            operationText.setText(R.string.ThrottleContent_1);
        }

        final NumberPicker soundPicker = (NumberPicker) rootView.findViewById(R.id.DC_OperationSoundPicker);
        soundPicker.setMinValue(0);
        // Values 0..2 index the three displayed labels, so the picker's value is the sound option
        // itself.
        soundPicker.setMaxValue(2);
        soundPicker.setDisplayedValues(new String[]{
                getString(R.string.MovingSoundNone),
                getString(R.string.MovingSoundSL),
                getString(R.string.MovingSoundCommuter)});
        // Blocking descendant focus keeps the picker's inner text field from taking focus, so the
        // value changes only by scrolling. With wrapping off, scrolling past the last label does
        // not return to the first.
        soundPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        soundPicker.setWrapSelectorWheel(false);
        soundPicker.setValue(soundOption);
        // Every value change is saved immediately, and each save rewrites the file with both
        // options.
        soundPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                //Save the settings
                soundOption = soundPicker.getValue();
                saveSettings();
                System.out.println("WHS SCROLL_STATE_IDLE");
            }
        });

        operationWheel = (WheelView) rootView.findViewById(R.id.DCOperationWheel);
        operationWheel.setWheelAdapter(new WheelItemAdapter(getActivity()));
        operationWheel.setWheelData(buildWheelItems());
        operationWheel.setSkin(WheelView.Skin.Holo);

        // The firstLoad flag treats the first selection callback as reporting this initial
        // position.
        operationWheel.setSelection(throttleOption);
        operationWheel.setFocusable(false);
        operationWheel.setOnWheelItemSelectedListener(new WheelView.OnWheelItemSelectedListener<WheelData>() {

            @Override
            public void onItemSelected(int position, WheelData item) {
                // Positions 0 and 1 get their own text and any other position gets the third. The
                // text follows the wheel on every callback, including the first.
                if (position == 0) {
                    operationText.setText(R.string.ThrottleContent_1);
                } else if (position == 1) {
                    operationText.setText(R.string.ThrottleContent_2);
                } else {
                    operationText.setText(R.string.ThrottleContent_3);
                }
                // After the first callback, a selection is saved only when it differs from the
                // stored throttle option, so selecting the current entry again writes nothing. On
                // the first callback only the flag is cleared.
                if(!firstLoad){
                    //Save the settings
                    if(throttleOption != position){
                        throttleOption = position;
                        saveSettings();
                    }
                }else{
                    firstLoad = false;
                }
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
