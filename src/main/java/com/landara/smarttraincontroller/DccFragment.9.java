package com.landara.smarttraincontroller;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;

import me.relex.circleindicator.CircleIndicator;

/**
 * Shows one page per loaded car in a ViewPager. Each page has sound, audio-output, volume and
 * function controls, plus links to the sound, accessories and car-list screens.
 */
public class DccFragment extends Fragment{

    // Pagers
    private ViewPager pager;

    // Composite structures
    private DccActivity dccActivity;

    // Group members
    private TextView titleLabel;
    private ImageView dccImage, carListImage;

    // Group 0
    private Button soundStopButton;
    private TextView audioOutputLabel;
    private ProgressBar firstVolumeBar;

    // Group 1
    private Button soundStopButton2;
    private TextView audioOutputLabelTwo;
    private ProgressBar progressB;

    // Group 2
    private Button soundStopButton3;
    private TextView audioOutputLabelThree;
    private ProgressBar progressC;

    LinearLayout controlsLayout;

    // Group-specific
    private Button actionButtonC, accessoriesButton;
    private Button actionButtonE, actionButtonF;
    Bitmap cachedBitmap1;

    // Active function indices and their values of the shown car
    ArrayList<Integer> savedSpeeds = new ArrayList<>();
    ArrayList<Integer> savedDirections = new ArrayList<>();

    ArrayList<Integer> group2FunctionIndexes = new ArrayList<>();

    ArrayList<Integer> firstValues = new ArrayList<>();
    ArrayList<Integer> group2FunctionValues = new ArrayList<>();
    ArrayList<Integer> group3FunctionIndexes = new ArrayList<>();
    ArrayList<Integer> firstIndices = new ArrayList<>();
    ArrayList<Integer> group3FunctionValues = new ArrayList<>();
    // Layout ids of the pages
    private int[] pageLayoutIds;

    // Support variables
    private int currentVolume = 0;
    /**
     * ARGB colours with full alpha.
     */
    private int speakerColor = 0xfff50606;
    private int headphoneColor = 0xffffffff;
    /**
     * -1 until an output is known. 1 means speaker, 2 headphones, 3 Bluetooth A2DP.
     */
    private int audioOutputState = -1;


    /**
     * Builds the per-car pages. Each page is bound to the car that loadedCarIndices maps to its
     * position.
     */
    private class DccPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        public DccPagerAdapter() {}

        @Override
        public int getCount() {
            // Each page position also indexes loadedCarIndices, so both must cover the same range.
            return pageLayoutIds.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // The default is POSITION_UNCHANGED, so notifyDataSetChanged does not recreate pages
            // that already exist.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final int carIndex;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View view = inflater.inflate(pageLayoutIds[position], container, false);
            // The view is inflated with attachToRoot false, so it must be added here. destroyItem
            // removes the same view, which is also the key object returned below.
            container.addView(view);

            CircleIndicator indicator = (CircleIndicator) view.findViewById(com.landara.smarttraincontroller.R.id.indicator);
            indicator.setViewPager(pager);

            // Shared fields hold the views of the most recently instantiated page, not necessarily
            // the visible one.
            titleLabel = (TextView) view.findViewById(com.landara.smarttraincontroller.R.id.dcctitle);

            // Pager positions and car indices differ. loadedCarIndices maps each position to an
            // index in cars, so it needs at least as many entries as pageLayoutIds.
            carIndex = dccActivity.loadedCarIndices.get(position); // Index of the shown car
            titleLabel.setText(getString(com.landara.smarttraincontroller.R.string.Address) + dccActivity.cars[carIndex].getAddress()
                    + getString(com.landara.smarttraincontroller.R.string.Address1) + " : " + dccActivity.cars[carIndex].getName());

            dccImage = (ImageView) view.findViewById(com.landara.smarttraincontroller.R.id.dccimage);
            // Size the car image
            ViewGroup.LayoutParams params = dccImage.getLayoutParams();
            // Integer division on the screen width gives a 4:1 box. For example, a width of 1080
            // gives 720 by 180.
            params.width = dccActivity.screenWidth * 2 / 3;
            params.height = dccActivity.screenWidth / 6;
            dccImage.setLayoutParams(params);
            // The gallery image wins only when a path exists and its flag is set. Otherwise the
            // resource path is used, then the default image. The single & evaluates both operands.
            if (dccActivity.cars[carIndex].getGalleryImagePath() != null & dccActivity.cars[carIndex].isGalleryImageUsed()) {
                String imagePathGallery = dccActivity.cars[carIndex].getGalleryImagePath();
                // decodeFile returns null when the file cannot be decoded, which leaves the
                // drawable empty.
                cachedBitmap1 = BitmapFactory.decodeFile(imagePathGallery, ControllerState.getInstance().getBitmapOptions());
                BitmapDrawable background = new BitmapDrawable(cachedBitmap1);
                dccImage.setImageDrawable(background);
            } else {
                if (dccActivity.cars[carIndex].getImagePath() != null) {
                    String imagePath = dccActivity.cars[carIndex].getImagePath();
                    // Because no type is given, imagePath must be a full reference such as
                    // "@drawable/name". An unknown name yields 0, and getDrawable(0) throws
                    // Resources.NotFoundException.
                    int imageResource = getResources().getIdentifier(imagePath, null, getActivity().getPackageName());
                    Drawable image = getResources().getDrawable(imageResource);
                    dccImage.setImageDrawable(image);
                } else {
                    String imagePath = "@drawable/multifcarimg_default";
                    int imageResource = getResources().getIdentifier(imagePath, null, getActivity().getPackageName());
                    Drawable image = getResources().getDrawable(imageResource);
                    dccImage.setImageDrawable(image);
                }
            }

            // Collect the enabled functions of the shown car
            savedDirections.clear();
            savedSpeeds.clear();
            // Only functions that have a number and are switched on are collected.
            for(int m = 0; m < dccActivity.cars[carIndex].getFunctionNumbers().size(); ++m){
                if(dccActivity.cars[carIndex].getFunctionNumbers().get(m) != 0){
                    // A function number of 0 means the slot is unassigned and is skipped. Other
                    // numbers are stored one higher than the value kept here. For example, an
                    // enabled slot at position 5 with function number 3 adds 5 to savedSpeeds and
                    // 2 to savedDirections.
                    int direction = dccActivity.cars[carIndex].getFunctionNumbers().get(m) - 1;
                    if(dccActivity.cars[carIndex].getFunctionStates().get(m)){
                        savedSpeeds.add(m);
                        savedDirections.add(direction);
                    }
                }
            }

            // The pager position picks one of three field groups in rotation, so position 4 fills
            // group 1 and position 3 reuses and overwrites the group 0 references. The ViewPager
            // keeps neighbouring pages alive, so each group holds the views of a different live
            // page.
            int index = position % 3;

            bindCarInfo(view);

            if (index == 0) {
                soundStopButton = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccstopbtn);
                if(ControllerState.getInstance().isSoundStopped())
                    soundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                else
                    soundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopoff);
                setSoundButtonClickListener(soundStopButton);
                audioOutputLabel = (TextView) view.findViewById(com.landara.smarttraincontroller.R.id.DccAudioOutput);
                // With the initial state of -1, no branch matches and the label keeps its layout
                // text. Only values 1 to 3 are handled.
                if (audioOutputState == 1) {
                    audioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Speaker");
                    audioOutputLabel.setTextColor(speakerColor);
                } else if (audioOutputState == 2) {
                    audioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Headphones");
                    audioOutputLabel.setTextColor(headphoneColor);
                }
                else if (audioOutputState == 3) {
                    audioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " BluetoothA2DPOutput");
                    audioOutputLabel.setTextColor(headphoneColor);
                }

                firstVolumeBar = (ProgressBar) view.findViewById(com.landara.smarttraincontroller.R.id.Dccvolbar);
                firstVolumeBar.setProgress(currentVolume);
                applyVolumeColors();
                // savedSpeeds and savedDirections are cleared by every instantiateItem call,
                // including calls for neighbouring pages. These copies keep this page's enabled
                // functions after the shared lists change.
                firstIndices.clear();
                firstValues.clear();
                for(int m = 0; m < savedSpeeds.size(); ++m){
                    int n = savedSpeeds.get(m).intValue();
                    firstIndices.add(n);
                }
                for(int m = 0; m < savedDirections.size(); ++m){
                    int n = savedDirections.get(m).intValue();
                    firstValues.add(n);
                }
                markActiveFunctions(savedSpeeds);
                setupFirstSlot(view, savedSpeeds, savedDirections, carIndex);

            } else if (index == 1) {
                soundStopButton2 = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccstopbtn);
                if(ControllerState.getInstance().isSoundStopped())
                    soundStopButton2.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                else
                    soundStopButton2.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopoff);
                setSoundButtonClickListener(soundStopButton2);
                audioOutputLabelTwo = (TextView) view.findViewById(com.landara.smarttraincontroller.R.id.DccAudioOutput);
                if (audioOutputState == 1) {
                    audioOutputLabelTwo.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Speaker");
                    audioOutputLabelTwo.setTextColor(speakerColor);
                } else if (audioOutputState == 2) {
                    audioOutputLabelTwo.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Headphones");
                    audioOutputLabelTwo.setTextColor(headphoneColor);
                }
                else if (audioOutputState == 3) {
                    audioOutputLabelTwo.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " BluetoothA2DPOutput");
                    audioOutputLabelTwo.setTextColor(headphoneColor);
                }
                progressB = (ProgressBar) view.findViewById(com.landara.smarttraincontroller.R.id.Dccvolbar);
                progressB.setProgress(currentVolume);
                applyVolumeColors();

                group2FunctionIndexes.clear();
                group2FunctionValues.clear();
                for(int m = 0; m < savedSpeeds.size(); ++m){
                    int n = savedSpeeds.get(m).intValue();
                    group2FunctionIndexes.add(n);
                }
                for(int m = 0; m < savedDirections.size(); ++m){
                    int n = savedDirections.get(m).intValue();
                    group2FunctionValues.add(n);
                }
                markActiveFunctions(savedSpeeds);
                setupFunctions(view, savedSpeeds, savedDirections, carIndex);

            } else {
                soundStopButton3 = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccstopbtn);
                if(ControllerState.getInstance().isSoundStopped())
                    soundStopButton3.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                else
                    soundStopButton3.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopoff);
                setSoundButtonClickListener(soundStopButton3);
                audioOutputLabelThree = (TextView) view.findViewById(com.landara.smarttraincontroller.R.id.DccAudioOutput);
                if (audioOutputState == 1) {
                    audioOutputLabelThree.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Speaker");
                    audioOutputLabelThree.setTextColor(speakerColor);
                } else if (audioOutputState == 2) {
                    audioOutputLabelThree.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Headphones");
                    audioOutputLabelThree.setTextColor(headphoneColor);
                }
                else if (audioOutputState == 3) {
                    audioOutputLabelThree.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " BluetoothA2DPOutput");
                    audioOutputLabelThree.setTextColor(headphoneColor);
                }
                progressC = (ProgressBar) view.findViewById(com.landara.smarttraincontroller.R.id.Dccvolbar);
                progressC.setProgress(currentVolume);
                applyVolumeColors();

                group3FunctionIndexes.clear();
                group3FunctionValues.clear();
                for(int m = 0; m < savedSpeeds.size(); ++m){
                    int n = savedSpeeds.get(m).intValue();
                    group3FunctionIndexes.add(n);
                }
                for(int m = 0; m < savedDirections.size(); ++m){
                    int n = savedDirections.get(m).intValue();
                    group3FunctionValues.add(n);
                }
                markActiveFunctions(savedSpeeds);
                bindFunctionViews(view, savedSpeeds, savedDirections, carIndex);

            }

            setupControls(view, index, carIndex);


            String locoName = dccActivity.cars[carIndex].getName();
            int locomotiveType = dccActivity.cars[carIndex].getMovingSound();
            String img1 = dccActivity.cars[carIndex].getImagePath();
            String img2 = null;
            if (dccActivity.cars[carIndex].getGalleryImagePath() != null) {
                if (dccActivity.cars[carIndex].isGalleryImageUsed()) {
                    img2 = dccActivity.cars[carIndex].getGalleryImagePath();
                }
            }

            actionButtonC = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccsoundbtn);
            // Captured as final so the click listener can use them. They keep the values from when
            // the page was created.
            final String finalImg = img1;
            final String finalImg2 = img2;
            final String finalLocoName = locoName;
            final int finalLocomotiveType = locomotiveType;

            actionButtonC.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View arg0) {

                    // These are read on click rather than at page creation, so the values edited
                    // since then are the ones passed along.
                    float TempSynValue = dccActivity.cars[carIndex].getSynValue();
                    float TempVolValue = dccActivity.cars[carIndex].getVolValue();
                    System.out.println("DEV TempSynValue: " + TempSynValue + " TempVolValue: " + TempVolValue);

                    // Marked inactive before leaving so the state no longer treats this screen as
                    // shown.
                    ControllerState.getInstance().setDccScreenActive(false);
                    Intent i = new Intent(getActivity().getBaseContext(), PlaySoundActivity.class);
                    i.putExtra("Address", carIndex);
                    i.putExtra("Name", finalLocoName);
                    i.putExtra("ImagePath", finalImg);
                    i.putExtra("ImagePathGallery", finalImg2);
                    i.putExtra("MovingSound", finalLocomotiveType);
                    i.putExtra("SynValue", TempSynValue);
                    i.putExtra("VolValue", TempVolValue);
                    // The audio coder is shared through ControllerState and is created only on
                    // first use. Later clicks reuse the existing one and its mode.
                    if (ControllerState.getInstance().getAudioCoder() == null) {
                        ControllerState.getInstance().setAudioCoder(new ESAudioCoderModule.AudioCoder());
                        ControllerState.getInstance().getAudioCoder().setAudioSettings(ControllerState.getInstance().getAudioSettings());
                        ControllerState.getInstance().getAudioCoder().setMode(0);
                    }

                    // Remember the loaded cars for returning to the same screen
                    ControllerState.getInstance().getSavedCarIndices().clear();
                    for(int b = 0; b < dccActivity.loadedCarIndices.size(); ++b) {
                        int w = dccActivity.loadedCarIndices.get(b);
                        ControllerState.getInstance().getSavedCarIndices().add(w);
                    }

                    // Types are added only for non-null cars, so this list can end up shorter than
                    // the saved indices when a loaded slot is empty.
                    ControllerState.getInstance().getSavedCarTypes().clear();
                    for(int b = 0; b < dccActivity.loadedCarIndices.size(); ++b){
                        int w = dccActivity.loadedCarIndices.get(b);
                        if(dccActivity.cars[w] != null){
                            int typeNum = dccActivity.cars[w].getType();
                            ControllerState.getInstance().getSavedCarTypes().add(typeNum);
                        }
                    }

                    ControllerState.getInstance().setSoundScreenOpened(true);
                    // Request code 0 marks a return from the sound screen. 1 marks the car list
                    // and 2 the accessories screen.
                    startActivityForResult(i, 0);
                    getActivity().overridePendingTransition(com.landara.smarttraincontroller.R.anim.slide_in_up, com.landara.smarttraincontroller.R.anim.slide_out_up);
                }
            });

            final int finalMoType4 = dccActivity.cars[carIndex].getType();

            accessoriesButton = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccaccesbtn);

            accessoriesButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    ControllerState.getInstance().setDccScreenActive(false);
                    Intent movesound = new Intent(getActivity().getBaseContext(), Accessories.class);

                    // The command below is sent only when the coder is created here, not when it
                    // already exists.
                    if(ControllerState.getInstance().getAudioCoder() == null){
                        ControllerState.getInstance().setAudioCoder(new ESAudioCoderModule.AudioCoder());
                        ControllerState.getInstance().getAudioCoder().setAudioSettings(ControllerState.getInstance().getAudioSettings());
                        ControllerState.getInstance().getAudioCoder().setMode(0);
                        ControllerState.getInstance().getAudioCoder().sendCommand(carIndex, finalMoType4, '\0', '\u9680', '\u4430', '\u1d20');

                    }

                    // Remember the loaded cars for returning to the same screen
                    ControllerState.getInstance().getSavedCarIndices().clear();
                    for(int b = 0; b < dccActivity.loadedCarIndices.size(); ++b) {
                        int w = dccActivity.loadedCarIndices.get(b);
                        ControllerState.getInstance().getSavedCarIndices().add(w);
                    }

                    ControllerState.getInstance().getSavedCarTypes().clear();
                    for(int b = 0; b < dccActivity.loadedCarIndices.size(); ++b){
                        int w = dccActivity.loadedCarIndices.get(b);
                        if(dccActivity.cars[w] != null){
                            int typeNum = dccActivity.cars[w].getType();
                            ControllerState.getInstance().getSavedCarTypes().add(typeNum);
                        }
                    }

                    startActivityForResult(movesound, 2);
                    getActivity().overridePendingTransition(com.landara.smarttraincontroller.R.anim.slide_in_up, com.landara.smarttraincontroller.R.anim.slide_out_up);

                }

            });

            // Initialize navigation buttons
            actionButtonE = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccpreviousbtn);

            actionButtonF = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccnextbtn);

            setCurrentPage(position);

            actionButtonE.getLayoutParams();

            actionButtonE.setOnClickListener(new Button.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    // ViewPager clamps the target to the valid range, so "previous" on the first
                    // page and "next" on the last page stay put.
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
            });
            actionButtonF.getLayoutParams();
            actionButtonF.setOnClickListener(new Button.OnClickListener(){

                @Override
                public void onClick(View s) {
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            });

            carListImage = (ImageView) view.findViewById(com.landara.smarttraincontroller.R.id.dcccarlistbtnImage);
            Drawable myIcon = getResources().getDrawable(com.landara.smarttraincontroller.R.drawable.import_contacts_white);
            // A multiplier of 0 plus an added colour turns every RGB value into that colour while
            // keeping alpha, which tints the whole icon.
            myIcon.setColorFilter(new LightingColorFilter(0, 0xFF2F6FA6));
            carListImage.setImageDrawable(myIcon);

            carListImage.setOnClickListener(new ImageView.OnClickListener(){

                @Override
                public void onClick(View s) {
                    // Collect the data of the loaded cars

                    int index1 = dccActivity.loadedCarIndices.get(pager.getCurrentItem());

                    ArrayList<String> carAddresses = new ArrayList<>();
                    ArrayList<String> carNames = new ArrayList<>();
                    ArrayList<String> carImages = new ArrayList<>();
                    ArrayList<String> carGalleryImages = new ArrayList<>();

                    // All four lists skip null cars the same way, so entry b of each list
                    // describes the same car.
                    for(int b = 0; b < dccActivity.loadedCarIndices.size(); ++b) {
                        int w = dccActivity.loadedCarIndices.get(b);
                        if(dccActivity.cars[w] != null){
                            carAddresses.add(String.valueOf(dccActivity.cars[w].getAddress()));
                        }
                    }


                    for(int b = 0; b < dccActivity.loadedCarIndices.size(); ++b){
                        int w = dccActivity.loadedCarIndices.get(b);
                        if(dccActivity.cars[w] != null){
                            carNames.add(dccActivity.cars[w].getName());
                        }
                    }

                    for(int b = 0; b < dccActivity.loadedCarIndices.size(); ++b){
                        int w = dccActivity.loadedCarIndices.get(b);
                        if(dccActivity.cars[w] != null){
                            carImages.add(dccActivity.cars[w].getImagePath());
                        }
                    }

                    for(int b = 0; b < dccActivity.loadedCarIndices.size(); ++b){
                        int w = dccActivity.loadedCarIndices.get(b);
                        String image2 = null;
                        if (dccActivity.cars[w].getGalleryImagePath() != null) {
                            if (dccActivity.cars[w].isGalleryImageUsed()) {
                                image2 = dccActivity.cars[w].getGalleryImagePath();
                            }
                        }
                        if(dccActivity.cars[w] != null){
                            // A null entry is added when no gallery image is used, which keeps
                            // this list aligned with the other three.
                            carGalleryImages.add(image2);
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putSerializable("CarAddress", carAddresses);
                    bundle.putSerializable("CarName", carNames);
                    bundle.putSerializable("CarImage", carImages);
                    bundle.putSerializable("CarGalleryImage", carGalleryImages);
                    bundle.putSerializable("CurrentAddress", index1);

                    Intent intent = new Intent(getActivity().getBaseContext(), DccFragmentContent.class);
                    intent.putExtra("extraAddress", bundle);

                    startActivityForResult(intent, 1);
                    getActivity().overridePendingTransition(com.landara.smarttraincontroller.R.anim.slide_in_up, com.landara.smarttraincontroller.R.anim.slide_out_up);

                }
            });

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }


        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as its key.
            return arg0 == arg1;
        }

    }
}
