package com.landara.smarttraincontroller;
import android.bluetooth.BluetoothAdapter;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;

/**
 * Builds the train control view: in portrait, one pager page per entry in
 * dccActivity.dccTrainPageIndex, otherwise a single view bound by bindDccView. It also keeps three
 * volume bars in step with the music stream volume.
 */
public class DccFragment extends android.support.v4.app.Fragment{
    private Button actionButtonE;
    private Button actionButtonF;

    LinearLayout controlsLayout;

    private ProgressBar progressB;
    private ProgressBar progressC;
    private int maxVolume = 1;
    private int currentVolume = 0;
    /**
     * colorDark has the same value as the arrow tint used in setCurrentPage.
     */
    private int alertColor = Color.RED, colorDark = 0xff2f6fa6;
    private AudioManager audioManager;
    private DccActivity dccActivity;

    /**
     * Replaces dccActivity.dccTrainPageIndex only when both lists have the same size.
     */
    private ArrayList<Integer> pendingTrainIds = new ArrayList<>();
    private Drawable[] icon = new Drawable[2];

    private boolean portrait = false;
    private boolean isDccPage = false;
    private int dccTrainPosition = 0;

    LinearLayout functionLayout2, functionLayout3, functionLayout5, extraRow1,
            accessoryRow, directionRow;

    private IntentFilter bluetoothIntentFilter;
    private HeadsetReceiver headsetReceiver;
    private AdapterStateReceiver adapterStateReceiver;

    private ProgressBar firstVolumeBar;

    private TextView functionLabel62;
    private TextView functionLabel72;
    private TextView functionLabel82;
    private TextView functionLabel92;
    private TextView functionLabel102;
    private TextView functionLabel112;
    private TextView functionLabel122;
    private Button functionButton62;
    private Button functionButton72;
    private Button functionButton82;
    private Button functionButton92;
    private Button functionButton102;
    private Button functionButton112;
    private Button functionButton122;
    private Button functionButton0;
    private Button functionButton1;
    private Button functionButton2;
    private Button functionButton3;
    private Button functionButton4;
    private Button functionButton5;

    private int[] pageLayoutIds;
    private ViewPager pager;

    private TextView functionText0;
    private TextView functionText1;
    private TextView functionText2;
    private TextView functionText3;
    private TextView functionText4;
    private TextView functionText5;
    private TextView functionText6;
    private TextView functionText7;
    private TextView functionText8;
    private TextView functionText9;
    private TextView functionText10;
    private TextView functionText11;
    private TextView functionText12;
    private TextView functionLabel0;
    private TextView functionLabel1;
    private TextView functionLabel2;
    private TextView functionLabel3;
    private TextView functionLabel4;
    private TextView functionLabel5;

    /**
     * All three callbacks are empty, so registering this listener has no effect on paging.
     */
    ViewPager.OnPageChangeListener defaultPageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void a(int arg0) {

        }

        @Override
        public void a(int arg0, float arg1, int arg2) {

        }

        @Override
        public void b(int arg0) {

        }
    };

    private DccPagerAdapter pageChangeListener;

    // Binds the labels and buttons of the listed functions (0..12) for the train at the given position.
    private void bindFunctionViews(View rootView, ArrayList<Integer> labelIds, ArrayList<Integer> pageNumbers, int position) {
        // An empty list, or one longer than 13 (functions 0..12), binds nothing. labelIds and
        // pageNumbers are read in parallel, so pageNumbers must be at least as long as labelIds or
        // get(i) throws IndexOutOfBoundsException. Ids outside 0..12 fall to default and are
        // skipped; a repeated id rebinds the same views, and the last entry wins.
        if(labelIds.size() == 0 | labelIds.size() > 13) {
        } else {
            for (int i = 0; i < labelIds.size(); i++) {
                int labelId = labelIds.get(i);
                int pageNumber = pageNumbers.get(i);
                switch (labelId) {
                    case 0:
                        functionText0 = (TextView) rootView.findViewById(R.id.f0text1);
                        setFunctionLabel(functionText0, 0);

                        functionLabel0 = (TextView) rootView.findViewById(R.id.dccf0textview);
                        // position must be a valid index into dccActivity.trainList, and that
                        // train's labels list must reach index 12 for every id that can appear.
                        functionLabel0.setText(dccActivity.trainList[position].getLabels().get(0));

                        functionButton0 = (Button) rootView.findViewById(R.id.dccf0btn);
                        // The branch is decided by the train's stored page number for this
                        // function, not by the pageNumber passed in. A stored 0 always goes to
                        // setFunctionBackground. Otherwise only pageNumber 0, 1 or 11 goes to
                        // setFunctionButtonBackground, and any other value leaves the button's
                        // background unchanged before bindFunctionButton.
                        if (dccActivity.trainList[position].getPageNumbers().get(0) == 0) {
                            setFunctionBackground(functionButton0, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton0, pageNumber);
                        }
                        bindFunctionButton(0, functionButton0, position, pageNumber);
                        break;
                    case 1:
                        functionText1 = (TextView) rootView.findViewById(R.id.f1text1);
                        setFunctionLabel(functionText1, 1);

                        functionLabel1 = (TextView) rootView.findViewById(R.id.dccf1textview);
                        functionLabel1.setText(dccActivity.trainList[position].getLabels().get(1));

                        functionButton1 = (Button) rootView.findViewById(R.id.dccf1btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(1) == 0) {
                            setFunctionBackground(functionButton1, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton1, pageNumber);
                        }

                        bindFunctionButton(1, functionButton1, position, pageNumber);
                        break;
                    case 2:
                        functionText2 = (TextView) rootView.findViewById(R.id.f2text1);
                        setFunctionLabel(functionText2, 2);

                        functionLabel2 = (TextView) rootView.findViewById(R.id.dccf2textview);
                        functionLabel2.setText(dccActivity.trainList[position].getLabels().get(2));

                        functionButton2 = (Button) rootView.findViewById(R.id.dccf2btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(2) == 0) {
                            setFunctionBackground(functionButton2, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton2, pageNumber);
                        }

                        bindFunctionButton(2, functionButton2, position, pageNumber);
                        break;
                    case 3:
                        functionText3 = (TextView) rootView.findViewById(R.id.f3text1);
                        setFunctionLabel(functionText3, 3);

                        functionLabel3 = (TextView) rootView.findViewById(R.id.dccf3textview);
                        functionLabel3.setText(dccActivity.trainList[position].getLabels().get(3));

                        functionButton3 = (Button) rootView.findViewById(R.id.dccf3btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(3) == 0) {
                            setFunctionBackground(functionButton3, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton3, pageNumber);
                        }

                        bindFunctionButton(3, functionButton3, position, pageNumber);
                        break;
                    case 4:
                        functionText4 = (TextView) rootView.findViewById(R.id.f4text1);
                        setFunctionLabel(functionText4, 4);

                        functionLabel4 = (TextView) rootView.findViewById(R.id.dccf4textview);
                        functionLabel4.setText(dccActivity.trainList[position].getLabels().get(4));

                        functionButton4 = (Button) rootView.findViewById(R.id.dccf4btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(4) == 0) {
                            setFunctionBackground(functionButton4, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton4, pageNumber);
                        }

                        bindFunctionButton(4, functionButton4, position, pageNumber);
                        break;
                    case 5:
                        functionText5 = (TextView) rootView.findViewById(R.id.f5text1);
                        setFunctionLabel(functionText5, 5);

                        functionLabel5 = (TextView) rootView.findViewById(R.id.dccf5textview);
                        functionLabel5.setText(dccActivity.trainList[position].getLabels().get(5));

                        functionButton5 = (Button) rootView.findViewById(R.id.dccf5btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(5) == 0) {
                            setFunctionBackground(functionButton5, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton5, pageNumber);
                        }

                        bindFunctionButton(5, functionButton5, position, pageNumber);
                        break;

                    case 6:
                        functionText6 = (TextView) rootView.findViewById(R.id.f6text1);
                        setFunctionLabel(functionText6, 6);

                        functionLabel62 = (TextView) rootView.findViewById(R.id.dccf6textview);
                        functionLabel62.setText(dccActivity.trainList[position].getLabels().get(6));

                        functionButton62 = (Button) rootView.findViewById(R.id.dccf6btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(6) == 0) {
                            setFunctionBackground(functionButton62, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton62, pageNumber);
                        }

                        bindFunctionButton(6, functionButton62, position, pageNumber);
                        break;
                    case 7:
                        functionText7 = (TextView) rootView.findViewById(R.id.f7text1);
                        setFunctionLabel(functionText7, 7);

                        functionLabel72 = (TextView) rootView.findViewById(R.id.dccf7textview);
                        functionLabel72.setText(dccActivity.trainList[position].getLabels().get(7));

                        functionButton72 = (Button) rootView.findViewById(R.id.dccf7btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(7) == 0) {
                            setFunctionBackground(functionButton72, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton72, pageNumber);
                        }

                        bindFunctionButton(7, functionButton72, position, pageNumber);
                        break;
                    case 8:
                        functionText8 = (TextView) rootView.findViewById(R.id.f8text1);
                        setFunctionLabel(functionText8, 8);

                        functionLabel82 = (TextView) rootView.findViewById(R.id.dccf8textview);
                        functionLabel82.setText(dccActivity.trainList[position].getLabels().get(8));

                        functionButton82 = (Button) rootView.findViewById(R.id.dccf8btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(8) == 0) {
                            setFunctionBackground(functionButton82, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton82, pageNumber);
                        }

                        bindFunctionButton(8, functionButton82, position, pageNumber);
                        break;
                    case 9:
                        functionText9 = (TextView) rootView.findViewById(R.id.f9text1);
                        setFunctionLabel(functionText9, 9);

                        functionLabel92 = (TextView) rootView.findViewById(R.id.dccf9textview);
                        functionLabel92.setText(dccActivity.trainList[position].getLabels().get(9));

                        functionButton92 = (Button) rootView.findViewById(R.id.dccf9btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(9) == 0) {
                            setFunctionBackground(functionButton92, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton92, pageNumber);
                        }

                        bindFunctionButton(9, functionButton92, position, pageNumber);
                        break;
                    case 10:
                        functionText10 = (TextView) rootView.findViewById(R.id.f10text1);
                        setFunctionLabel(functionText10, 10);

                        functionLabel102 = (TextView) rootView.findViewById(R.id.dccf10textview);
                        functionLabel102.setText(dccActivity.trainList[position].getLabels().get(10));

                        functionButton102 = (Button) rootView.findViewById(R.id.dccf10btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(10) == 0) {
                            setFunctionBackground(functionButton102, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton102, pageNumber);
                        }

                        bindFunctionButton(10, functionButton102, position, pageNumber);
                        break;
                    case 11:
                        functionText11 = (TextView) rootView.findViewById(R.id.f11text1);
                        setFunctionLabel(functionText11, 11);

                        functionLabel112 = (TextView) rootView.findViewById(R.id.dccf11textview);
                        functionLabel112.setText(dccActivity.trainList[position].getLabels().get(11));

                        functionButton112 = (Button) rootView.findViewById(R.id.dccf11btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(11) == 0) {
                            setFunctionBackground(functionButton112, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton112, pageNumber);
                        }

                        bindFunctionButton(11, functionButton112, position, pageNumber);
                        break;
                    case 12:
                        functionText12 = (TextView) rootView.findViewById(R.id.f12text1);
                        setFunctionLabel(functionText12, 12);

                        functionLabel122 = (TextView) rootView.findViewById(R.id.dccf12textview);
                        functionLabel122.setText(dccActivity.trainList[position].getLabels().get(12));

                        functionButton122 = (Button) rootView.findViewById(R.id.dccf12btn);
                        if (dccActivity.trainList[position].getPageNumbers().get(12) == 0) {
                            setFunctionBackground(functionButton122, pageNumber);
                        }else if(pageNumber == 0 | pageNumber == 1 | pageNumber == 11){
                            setFunctionButtonBackground(functionButton122, pageNumber);
                        }

                        bindFunctionButton(12, functionButton122, position, pageNumber);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Page numbers 2..10 pick a matching pair of background drawables. Any other value leaves both
     * layers null. The icon array is overwritten on every call.
     */
    private void animateButtonBackground(Button functionButton, int pageNumber) {
        switch (pageNumber){
            case 2:
                icon[0] = d().getDrawable(R.drawable.dccf2bg);
                icon[1] = d().getDrawable(R.drawable.dccf2bg1);
                break;
            case 3:
                icon[0] = d().getDrawable(R.drawable.dccf3bg);
                icon[1] = d().getDrawable(R.drawable.dccf3bg1);
                break;
            case 4:
                icon[0] = d().getDrawable(R.drawable.dccf4bg);
                icon[1] = d().getDrawable(R.drawable.dccf4bg1);
                break;
            case 5:
                icon[0] = d().getDrawable(R.drawable.dccf5bg);
                icon[1] = d().getDrawable(R.drawable.dccf5bg1);
                break;
            case 6:
                icon[0] = d().getDrawable(R.drawable.dccf6bg);
                icon[1] = d().getDrawable(R.drawable.dccf6bg1);
                break;
            case 7:
                icon[0] = d().getDrawable(R.drawable.dccf7bg);
                icon[1] = d().getDrawable(R.drawable.dccf7bg1);
                break;
            case 8:
                icon[0] = d().getDrawable(R.drawable.dccf8bg);
                icon[1] = d().getDrawable(R.drawable.dccf8bg1);
                break;
            case 9:
                icon[0] = d().getDrawable(R.drawable.dccf9bg);
                icon[1] = d().getDrawable(R.drawable.dccf9bg1);
                break;
            case 10:
                icon[0] = d().getDrawable(R.drawable.dccf10bg);
                icon[1] = d().getDrawable(R.drawable.dccf10bg1);
                break;
            default:
                icon[0] = null;
                icon[1] = null;
        }

        TransitionDrawable transition = new TransitionDrawable(icon);
        // Below API 16 the button keeps its old background, but the transition is still created
        // and started.
        if(Build.VERSION.SDK_INT >= 16) {
            functionButton.setBackground(transition);
        }
        transition.startTransition(500);
        transition.reverseTransition(500);
    }

    // Highlights the rewind/forward arrows depending on whether there is a previous/next page.
    private void setCurrentPage(int pageNo) {
        Drawable right = d().getDrawable(R.drawable.forward_black);
        // Multiplying by 0 drops the icon's own RGB, and the added value supplies all of it. Any
        // pixel, black or white, comes out as 0x2f 0x6f 0xa6, the same value as colorDark, with
        // its alpha kept. The same filter is reused for the left arrow.
        LightingColorFilter colorFilter2 = new LightingColorFilter(0x0000000, 0xff2f6fa6);
        right.setColorFilter(colorFilter2);

        Drawable left = d().getDrawable(R.drawable.rewind_black);
        left.setColorFilter(colorFilter2);

        // A white arrow means there is no page in that direction; a tinted one means there is.
        // With one page, page 0 takes this branch and both arrows stay white. With 3 pages, page 2
        // gives a tinted rewind and a white forward, and page 1 gives both tinted.
        if(pageNo == 0){
            actionButtonE.setBackgroundResource(R.drawable.rewind_white);
            if(dccActivity.dccTrainPageIndex.size() > 1){
                actionButtonF.setBackgroundDrawable(right);
            }else
                actionButtonF.setBackgroundResource(R.drawable.forward_white);
        } else if(pageNo == dccActivity.dccTrainPageIndex.size() - 1){
            actionButtonF.setBackgroundResource(R.drawable.forward_white);
            if (dccActivity.dccTrainPageIndex.size() > 1)
                actionButtonE.setBackgroundDrawable(left);
            else
                actionButtonE.setBackgroundResource(R.drawable.rewind_white);
        }
        else{
            actionButtonE.setBackgroundDrawable(left);
            actionButtonF.setBackgroundDrawable(right);
        }
    }

    // Volume bars turn red while the volume is below 13.
    public void applyVolumeColors() {
        // The threshold compares the raw stream index, not a fraction of maxVolume. With maxVolume
        // 15, a volume of 12 is red and 13 is colorDark.
        if (currentVolume < 13) {
            if (firstVolumeBar != null) {
                // Both the indeterminate and the progress drawables are tinted, so the bar has the
                // same color in either mode. SRC_IN keeps each drawable's shape and replaces its
                // color. A null bar is skipped.
                firstVolumeBar.getIndeterminateDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
                firstVolumeBar.getProgressDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
            }
            if (progressB != null) {
                progressB.getIndeterminateDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
                progressB.getProgressDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
            }
            if (progressC != null) {
                progressC.getIndeterminateDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
                progressC.getProgressDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (firstVolumeBar != null) {
                firstVolumeBar.getIndeterminateDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
                firstVolumeBar.getProgressDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
            }
            if (progressB != null) {
                progressB.getIndeterminateDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
                progressB.getProgressDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
            }
            if (progressC != null) {
                progressC.getIndeterminateDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
                progressC.getProgressDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Inflates R.layout.fragment_dcc and loads trains, their order, settings and accessories,
     * creating default entries when no saved data exists. It then registers the headset-plug and
     * Bluetooth adapter-state receivers, reads the music stream volume, and builds either the
     * portrait pager or the single landscape view.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_dcc, container, false);
        ControllerState.getInstance().setActivity(c());

        c().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        // Orientation is left unspecified, so the current configuration decides the layout. Only
        // landscape counts as landscape; portrait, undefined and square all take the portrait
        // pager path.
        int orientation = d().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                portrait = false;
                break;
            default:
                portrait = true;
                break;
        }
        dccActivity = ((DccActivity)c());
        // The page index is emptied on every view creation. Without this, entries from an earlier
        // view would stay and pages would repeat.
        dccActivity.dccTrainPageIndex.clear();

        loadTrains();
        loadTrainOrder();
        loadSettings();

        if (savedInstanceState != null) {
            try {
                c().unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException ile) {

            }
            // Missing keys fall back to the Bundle defaults, false and 0, so the pager then opens
            // page 0.
            isDccPage = savedInstanceState.getBoolean("IsDCCPage");
            dccTrainPosition = savedInstanceState.getInt("DccTrainPos");
        }
        // The loaded order is swapped in only when the counts match. After the assignment both
        // fields refer to the same list object, so later changes to one show in the other. When
        // the counts differ, the loaded index is kept.
        if (dccActivity.dccTrainPageIndex.size() == pendingTrainIds.size())
            dccActivity.dccTrainPageIndex = pendingTrainIds;
        // First start: create a default train
        if (!dccActivity.isFileExistTrain) {
            dccActivity.isFileExistTrain = true;
            // This runs after the swap above, so the default train is added to whichever list is
            // now the page index. It sets slot 3 with speed values 1 and 2 at indexes 0 and 1, and
            // function states 0 and 1 switched on. The flag is set before saving, so this block
            // runs only while isFileExistTrain is false.
            dccActivity.trainList[3] = new DccActivity.TrainData(3, "Train");
            dccActivity.trainList[3].getSpeedValues().set(0, 1);
            dccActivity.trainList[3].getFunctionStates().set(0, true);
            dccActivity.trainList[3].getSpeedValues().set(1, 2);
            dccActivity.trainList[3].getFunctionStates().set(1, true);
            dccActivity.dccTrainPageIndex.add(3);
            saveTrainOrder();
        }

        loadAccessories();
        // First start: create a default turntable accessory
        if(!dccActivity.isFileExistAccessory){
            // As with the default train, the flag is set before saving, so the example accessory
            // is added only while isFileExistAccessory is false.
            dccActivity.isFileExistAccessory = true;
            dccActivity.accessoriesDataList.add(new Accessory(200, "Example Turntable", 8));
            saveAccessories();
        }

        headsetReceiver = new HeadsetReceiver();
        // This filter matches the wired headset plug broadcast, not a Bluetooth action.
        bluetoothIntentFilter = new IntentFilter(
                "android.intent.action.HEADSET_PLUG");
        c().registerReceiver(headsetReceiver, bluetoothIntentFilter);
        adapterStateReceiver = new AdapterStateReceiver();
        IntentFilter filter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        c().registerReceiver(adapterStateReceiver, filter);
        // "audio" is the value of Context.AUDIO_SERVICE.
        audioManager = (AudioManager) c().getSystemService("audio");
        // These replace the placeholder field values 1 and 0, so handleVolumeKey clamps against
        // the device's real music-stream range.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (portrait) {
            // Every train page uses the same content layout. The page count is fixed here from the
            // page index size at creation time.
            pageLayoutIds = new int[dccActivity.dccTrainPageIndex.size()];
            for (int i = 0; i < pageLayoutIds.length; i++) {
                pageLayoutIds[i] = R.layout.fragment_dcc_content;
            }

            pager = (ViewPager) rootView.findViewById(R.id.view_pager);

            pageChangeListener = new DccPagerAdapter();
            pager.setAdapter(pageChangeListener);
            // A restored position is used only if it lies inside the current page count. With 3
            // pages, a saved 5 or a negative value opens page 0, and a saved 0 also opens page 0
            // through the else branch.
            if (dccTrainPosition > 0 && dccTrainPosition < pageLayoutIds.length)
                pager.setCurrentItem(dccTrainPosition);
            else
                pager.setCurrentItem(0);
            pager.a(defaultPageListener);
        } else {
            bindDccView(rootView);
        }

        return rootView;
    }

    /**
     * Only volume up and volume down are consumed and return true. Every other key code changes
     * nothing and returns false.
     */
    public Boolean handleVolumeKey(int keyCode, KeyEvent event) {
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // The volume stays within 0..maxVolume. With maxVolume 15 and currentVolume 15, volume
            // up keeps 15 but still writes it and reports the key as handled. Flags 0 set the
            // stream without showing the system volume UI.
            if (currentVolume < maxVolume)
                currentVolume++;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    currentVolume, 0);
            if (firstVolumeBar != null)
                firstVolumeBar.setProgress(currentVolume);
            if (progressB != null)
                progressB.setProgress(currentVolume);
            if (progressC != null)
                progressC.setProgress(currentVolume);
            applyVolumeColors();
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (currentVolume > 0)
                currentVolume--;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    currentVolume, 0);
            if (firstVolumeBar != null)
                firstVolumeBar.setProgress(currentVolume);
            if (progressB != null)
                progressB.setProgress(currentVolume);
            if (progressC != null)
                progressC.setProgress(currentVolume);
            applyVolumeColors();
            handled = true;
        }

        return handled;
    }
}
