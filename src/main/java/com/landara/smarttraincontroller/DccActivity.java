/*
 * Hosts a five-tab screen in which the DCC, Analog, Setting, CV and Tutorial fragments take turns
 * in R.id.maincontent, and holds train, accessory and editor values in public fields. A tab click
 * goes through changeFragment, which recolors the tab bar with updateTabs, removes the shown
 * fragment by its tag in removeFragment and adds a fresh one. onSaveInstanceState writes the
 * fields to the Bundle, and onCreate reads them back under the same keys when the activity is
 * recreated. Key presses are forwarded to the controller fragments it holds. onPause and onResume
 * stop and restart the sound and music kept in the ControllerState singleton when the app is left
 * and reentered.
 */
package com.landara.smarttraincontroller;

import android.Manifest;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class DccActivity extends android.support.v4.app.FragmentActivity {
    /**
     * onKeyDown reads the Analog, DCC and CV references to forward keys, and onCreate restores
     * those three by tag after recreation. The Setting and Tutorial references are not restored
     * there, and removeFragment does not need them because it looks every fragment up by tag
     * again.
     */
    android.support.v4.app.Fragment dccFragment,analogFragment,settingFragment,cvFragment,
            tutorialFragment;

    private TextView dccText,analogText,settingText,cvText,tutorialText;
    private ImageView dccImage, analogImage, settingImage, cvImage, tutorialImage;

    /**
     * Holds 1 to 5, one per tab in the order DCC, Analog, Setting, CV, Tutorial, while updateTabs
     * takes 0 to 4. 0 means no tab has been shown yet, and removeFragment ignores it.
     */
    private int currentFragmentIndex = 0; //Index of currently displayed tab

    //デバイスの画面サイズ保存用
    public int screenWidth, screenHeight, density;

    /**
     * This field and the others up to isFirstRead are written in onSaveInstanceState and read back
     * in onCreate. If a key is missing on restore, the Bundle getters give 0, false or null, so
     * isFirstRead would become false rather than its initial true.
     */
    public String dccAddress=null;
    public boolean dccBtn1Visible=false;
    public boolean isFirstRead=true;

    /**
     * Fixed at 10,000 slots, all null until filled. The whole array, nulls included, is put into
     * the saved-state Bundle as one Serializable, so TrainData has to stay Serializable for the
     * save to work.
     */
    public TrainData trainList[] = new TrainData[10000];
    public ArrayList<Accessory> accessoriesDataList = new ArrayList<Accessory>();
    public ArrayList<Integer> dccTrainPageIndex = new ArrayList<Integer>();
    public boolean isFileExistTrain=false, isFileExistAccessory=false;

    /**
     * Apart from saving and restoring them, this activity never reads or writes the fields from
     * here to accessoryNewItemPreClick. settingPreClick starts at 1, and the rest start at 0,
     * false or null.
     */
    public boolean isTwoPane=false,isNewItem=false;
    public int settingPassAddress=0,settingPreClick=1;
    public Parcelable settingScrollState=null;

    public int multifunctionCarFunctionPassIndex=0;
    public boolean isNewMultifunction=false;
    public int multifunctionNewItemPreClick=0;

    public boolean isNewAccessory=false;
    public int accessoryKindPassIndex=0, accessoryKindPassType=0, accessoryNewItemPreClick=0;

    /**
     * changeFragment sets these per tab. The DCC tab clears isNotDccMode and sets isNotAnalogMode,
     * the Analog tab does the reverse, and Setting, CV and Tutorial set both. Neither is saved in
     * the Bundle, so after recreation both are back to false.
     */
    public boolean isNotDccMode = false, isNotAnalogMode = false;

    /**
     * ARGB colors for the tab labels. The selected blue is the same value DccFragmentContent uses
     * to tint its tick mark.
     */
    private int selectedTextColor = 0xff2f6fa6, unselectedTextColor = 0xffa29d9d;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dcc);
        //Do not allow the screen to fall asleep when displaying the app
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //デバイスの画面サイズ取得
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The cast to int drops the fraction of the display density: 1.5 becomes 1 and 2.625
        // becomes 2, so devices with different fractional densities store the same value.
        density = (int)getResources().getDisplayMetrics().density;
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;

        // DccFragmentContent reads getScreenDensity() as this density and getScreenWidth() as the
        // screen width in pixels when it sizes its rows.
        ControllerState.getInstance().setScreenDensity(density);
        ControllerState.getInstance().setScreenWidth(metrics.widthPixels);
        ControllerState.getInstance().setScreenHeight(metrics.heightPixels);

        // These views have to be found before the first updateTabs call below, since it sets their
        // images and colors on every call.
        dccImage = (ImageView) findViewById(R.id.DCCImage);
        analogImage = (ImageView) findViewById(R.id.AnalogImage);
        settingImage = (ImageView) findViewById(R.id.SettingImage);
        cvImage =  (ImageView) findViewById(R.id.CVImage);
        tutorialImage = (ImageView) findViewById(R.id.TutorialImage);

        dccText = (TextView)findViewById(R.id.DCCText);
        dccText.setText(R.string.DCC);
        analogText = (TextView)findViewById(R.id.AnalogText);
        analogText.setText(R.string.Analog);
        settingText = (TextView)findViewById(R.id.SettingText);
        settingText.setText(R.string.Setting);
        cvText = (TextView)findViewById(R.id.CVText);
        cvText.setText(R.string.CVReadWrite);
        tutorialText = (TextView)findViewById(R.id.TutorialText);
        tutorialText.setText(R.string.Tutorial);

        // On recreation, super.onCreate has already restored the fragments the manager held. So
        // DccFragment is added only on a fresh start, and otherwise the existing instances are
        // looked up by tag.
        if (savedInstanceState == null) {// 初回表示時
            dccFragment = new DccFragment();
            // Frame Layoutに貼り付けるFragmentをセット
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.maincontent, dccFragment, "DCCFrag")
                    .commit();
            // Set to 1 so that the next changeFragment call removes this DccFragment by its tag
            // before adding another tab.
            currentFragmentIndex = 1;
            updateTabs(0);
            // The music list file is read only on a fresh start. On recreation the tracks kept in
            // ControllerState are left as they are.
            loadPlayMusicList();
            // Asks once for the manifest's dangerous permissions: the microphone (CV read, easy
            // checker) and the media store (music list, gallery photo), read from Android 13 on
            // through READ_MEDIA_AUDIO and READ_MEDIA_IMAGES.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_IMAGES}, 0);
        } else {
            // The same tag "DCCFrag" is used when the fragment is added and in removeFragment.
            // Renaming it means changing all three places.
            dccFragment = getSupportFragmentManager().findFragmentByTag("DCCFrag");
            // onKeyDown passes keys to the Analog and CV fragments through these fields.
            analogFragment = getSupportFragmentManager().findFragmentByTag("AnalogFrag");
            cvFragment = getSupportFragmentManager().findFragmentByTag("CVRWFrag");
            currentFragmentIndex = savedInstanceState.getInt("FragIndex");
            updateTabs(currentFragmentIndex-1);
            dccAddress = savedInstanceState.getString("DCC_Address");
            dccBtn1Visible = savedInstanceState.getBoolean("IsDccBtn_1Visible");
            trainList = (TrainData[])savedInstanceState.getSerializable("TrainList");
            accessoriesDataList = (ArrayList<Accessory>)savedInstanceState.getSerializable("AccessoriesDataList");
            dccTrainPageIndex = savedInstanceState.getIntegerArrayList("DccTrainPageIndex");
            isFileExistTrain = savedInstanceState.getBoolean("IsFileExistTrain");
            isFileExistAccessory = savedInstanceState.getBoolean("IsFileExistAccessory");

            isTwoPane = savedInstanceState.getBoolean("Setting_isTwoPane");
            isNewItem = savedInstanceState.getBoolean("Setting_isNewItem");
            settingPassAddress = savedInstanceState.getInt("Setting_PassAddress");
            settingPreClick = savedInstanceState.getInt("SettingPreClick");
            settingScrollState = savedInstanceState.getParcelable("SettingScrollState");

            multifunctionCarFunctionPassIndex = savedInstanceState.getInt("Multifunction_CarFunction_PassIndex");
            isNewMultifunction = savedInstanceState.getBoolean("IsNewMultifunction");
            multifunctionNewItemPreClick = savedInstanceState.getInt("MultifunctionNewItemPreClick");

            isNewAccessory = savedInstanceState.getBoolean("IsNewAccessory");
            accessoryKindPassIndex = savedInstanceState.getInt("Accessory_Kind_PassIndex");
            accessoryKindPassType = savedInstanceState.getInt("Accessory_Kind_PassType");
            accessoryNewItemPreClick = savedInstanceState.getInt("AccessoryNewItemPreClick");

            isFirstRead = savedInstanceState.getBoolean("IsFirstRead");

        }
    }

    /**
     * Picks the tab by comparing v with each tab view found by id. A click on the tab already
     * shown, or on any other view, changes nothing.
     */
    public void changeFragment(View v){
        if(v == findViewById(R.id.DCC)){

            if(currentFragmentIndex != 1)
            {
                isNotDccMode = false;
                isNotAnalogMode= true;
                updateTabs(0);
                // removeFragment has to run before currentFragmentIndex is overwritten, because it
                // uses the old index to choose the tag. For example, going from Setting to DCC
                // removes "SettingFrag" for index 3, and only then is the index set to 1.
                removeFragment(currentFragmentIndex);
                // A new instance is made on every switch, so state held only in the previous
                // DccFragment is not carried over.
                dccFragment = new DccFragment();
                android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // The FragmentManager runs committed transactions in commit order, so the removal
                // queued in removeFragment happens before this add.
                ft.add(R.id.maincontent, dccFragment,"DCCFrag");
                ft.commit();
                currentFragmentIndex = 1;
            }
        }else if( v == findViewById(R.id.Analog)){

            if(currentFragmentIndex != 2)
            {
                isNotDccMode = true;
                isNotAnalogMode= false;
                updateTabs(1);
                removeFragment(currentFragmentIndex);
                analogFragment = new AnalogFragment();
                android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.maincontent, analogFragment,"AnalogFrag");
                ft.commit();
                currentFragmentIndex = 2;
            }
        }else if( v == findViewById(R.id.Setting)){

            if(currentFragmentIndex != 3)
            {
                isNotDccMode = true;
                isNotAnalogMode= true;
                updateTabs(2);
                removeFragment(currentFragmentIndex);
                settingFragment = new SettingFragment();
                android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.maincontent, settingFragment, "SettingFrag");
                ft.commit();
                currentFragmentIndex = 3;
            }
        }else if( v == findViewById(R.id.CV)){

            if(currentFragmentIndex != 4)
            {
                isNotDccMode = true;
                isNotAnalogMode= true;
                updateTabs(3);
                removeFragment(currentFragmentIndex);
                // The CV tab always opens on CvSettingsFragment. onKeyDown also accepts
                // CvReadWriteFragment and EasyCheckerFragment in cvFragment, and this method
                // creates neither.
                cvFragment = new CvSettingsFragment();
                android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.maincontent, cvFragment,"CVRWFrag");
                ft.commit();
                currentFragmentIndex = 4;
            }

        }else if( v == findViewById(R.id.Tutorial)){

            if(currentFragmentIndex != 5)
            {
                isNotDccMode = true;
                isNotAnalogMode= true;
                updateTabs(4);
                removeFragment(currentFragmentIndex);
                tutorialFragment = new TutorialListFragment();
                android.support.v4.app.FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.maincontent, tutorialFragment,"TutorialFrag");
                ft.commit();
                currentFragmentIndex = 5;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // super saves the fragment manager's state, which is what lets onCreate find the fragments
        // by tag again. Each key below is read in onCreate's else branch with the matching getter.
        // Changing a key or its type on only one side makes the restore fall back to the default.
        super.onSaveInstanceState(outState);
        outState.putInt("FragIndex",currentFragmentIndex);
        outState.putString("DCC_Address",dccAddress);
        outState.putBoolean("IsDccBtn_1Visible",dccBtn1Visible);
        outState.putSerializable("TrainList",trainList);
        outState.putSerializable("AccessoriesDataList",accessoriesDataList);
        outState.putIntegerArrayList("DccTrainPageIndex", dccTrainPageIndex);
        outState.putBoolean("IsFileExistTrain",isFileExistTrain);
        outState.putBoolean("IsFileExistAccessory",isFileExistAccessory);

        outState.putBoolean("Setting_isTwoPane",isTwoPane);
        outState.putBoolean("Setting_isNewItem",isNewItem);
        outState.putInt("Setting_PassAddress",settingPassAddress);
        outState.putInt("SettingPreClick",settingPreClick);
        outState.putParcelable("SettingScrollState", settingScrollState);

        outState.putInt("Multifunction_CarFunction_PassIndex",multifunctionCarFunctionPassIndex);
        outState.putBoolean("IsNewMultifunction",isNewMultifunction);
        outState.putInt("MultifunctionNewItemPreClick",multifunctionNewItemPreClick);

        outState.putBoolean("IsNewAccessory",isNewAccessory);
        outState.putInt("Accessory_Kind_PassIndex",accessoryKindPassIndex);
        outState.putInt("Accessory_Kind_PassType",accessoryKindPassType);
        outState.putInt("AccessoryNewItemPreClick",accessoryNewItemPreClick);

        outState.putBoolean("IsFirstRead",isFirstRead);

    }

    /**
     * Looks each fragment up by tag instead of relying on the field, so it also works after
     * recreation, when settingFragment and tutorialFragment are still null. A tag with no fragment
     * is skipped. The field is left pointing at the removed instance.
     */
    private void removeFragment(int index) {
        switch (index) {
            case 1:
                // Get the fragment
                dccFragment=getSupportFragmentManager().findFragmentByTag("DCCFrag");
                if(dccFragment!=null){
                    getSupportFragmentManager().beginTransaction().remove(dccFragment).commit();
                    System.out.println("DEV: "+"DCCFrag");
                }
                break;
            case 2:
                // Get the fragment
                analogFragment=getSupportFragmentManager().findFragmentByTag("AnalogFrag");
                if(analogFragment!=null) {
                    getSupportFragmentManager().beginTransaction().remove(analogFragment).commit();
                    System.out.println("DEV: "+"AnalogFrag");
                }
                break;
            case 3:
                // Get the fragment
                settingFragment=getSupportFragmentManager().findFragmentByTag("SettingFrag");
                if(settingFragment!=null) {
                    getSupportFragmentManager().beginTransaction().remove(settingFragment).commit();
                }
                System.out.println("DEV: "+"SettingFrag");

                break;
            case 4:
                // Get the fragment
                cvFragment=getSupportFragmentManager().findFragmentByTag("CVRWFrag");
                if(cvFragment!=null) {
                    getSupportFragmentManager().beginTransaction().remove(cvFragment).commit();
                }
                System.out.println("DEV: "+"CVRWFrag");
                break;
            case 5:
                // Get the fragment
                tutorialFragment=getSupportFragmentManager().findFragmentByTag("TutorialFrag");
                if(tutorialFragment!=null) {
                    getSupportFragmentManager().beginTransaction().remove(tutorialFragment).commit();
                }
                System.out.println("DEV: " + "TutorialFrag");
                break;

        }
    }

    /**
     * Sets all five tabs on every call, so exactly one is highlighted when selected is 0 to 4, and
     * none is highlighted for any other value. Each tab switches between two drawables, from icon1
     * and icon2 for DCC through icon9 and icon10 for Tutorial.
     */
    private void updateTabs(int selected){
        if (selected == 0) {
            dccImage.setImageResource(R.drawable.icon1);
            dccText.setTextColor(selectedTextColor);
        } else {
            dccImage.setImageResource(R.drawable.icon2);
            dccText.setTextColor(unselectedTextColor);
        }

        if (selected == 1) {
            analogImage.setImageResource(R.drawable.icon3);
            analogText.setTextColor(selectedTextColor);
        } else {
            analogImage.setImageResource(R.drawable.icon4);
            analogText.setTextColor(unselectedTextColor);
        }

        if (selected == 2) {
            settingImage.setImageResource(R.drawable.icon5);
            settingText.setTextColor(selectedTextColor);
        } else {
            settingImage.setImageResource(R.drawable.icon6);
            settingText.setTextColor(unselectedTextColor);
        }

        if (selected == 3) {
            cvImage.setImageResource(R.drawable.icon7);
            cvText.setTextColor(selectedTextColor);
        } else {
            cvImage.setImageResource(R.drawable.icon8);
            cvText.setTextColor(unselectedTextColor);
        }

        if (selected == 4) {
            tutorialImage.setImageResource(R.drawable.icon9);
            tutorialText.setTextColor(selectedTextColor);
        } else {
            tutorialImage.setImageResource(R.drawable.icon10);
            tutorialText.setTextColor(unselectedTextColor);
        }
    }

    /**
     * Stores one train's settings and is Serializable so the trainList array can go into the
     * saved-state Bundle. Accessors pair by the field they touch rather than by name. getSpeed and
     * setSpeed share functionGroup, getAddressLength and setAddressLength share speedStep,
     * isReverse and setReverse share enabled, getMovingSound and setMovingSound share pageIndex,
     * and isSoundSelected and setSoundSelected share locked.
     */
    static final class TrainData implements Serializable {

        public int address;
        public String name;
        ArrayList<Boolean> functionStates;
        ArrayList<Integer> speedValues;
        public float startSpeed;
        public float endSpeed;

        public int getAddressLength() {
            return speedStep;
        }

        public int speedStep;
        public boolean forward;

        public int getSpeed() {
            return functionGroup;
        }

        public int functionGroup;
        ArrayList<Integer> pageNumbers;
        ArrayList<String> labels;

        public String getIconPath() {
            return iconPath;
        }

        public String iconPath;
        public String groupName;
        public boolean blocked;
        public boolean enabled;
        public boolean locked;
        public int pageIndex;
        public char keyOne, keyTwo, keyThree;

        public TrainData(int address, String name) {
            functionStates = new ArrayList<>();
            speedValues = new ArrayList<>();
            pageNumbers = new ArrayList<>();
            labels = new ArrayList<>();
            this.address = address;
            this.name = name;
            speedStep = 1;
            this.forward = false;
            this.functionGroup = 0;
            // DccFragmentContent resolves this same resource name when a row's image name is null.
            this.iconPath = "@drawable/multifcarimg_default";
            this.groupName = null;
            this.blocked = false;
            this.pageIndex = 0;
            // enabled starts true, so isReverse reports true for a new train, while forward starts
            // false.
            this.enabled =true;
            this.locked = false;
            this.keyOne = '\u9680';
            this.keyTwo = '\u4430';
            this.keyThree = '\u1d20';
            // Default values: 13 functions, all off
            for (int i = 0; i < 13; i++) {
                pageNumbers.add(0);
            }
            for (int i = 0; i < 13; i++) {
                speedValues.add(0);
            }
            for (int i = 0; i < 13; i++) {
                functionStates.add(false);
            }

            for (int i = 0; i < 13; i++) {
                labels.add("");
            }

            // getSoundSync and getSoundVolume return these, and both start at 0.5.
            this.startSpeed=0.5f;
            this.endSpeed=0.5f;
        }

        public int getMovingSound() {
            return pageIndex;
        }

        public void setFunctionGroup1(char keyOne) {
            this.keyOne = keyOne;
        }

        public void setSoundSync(float startSpeed) {
            this.startSpeed = startSpeed;
        }

        public void setAddress(int address) {
            this.address = address;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setReverse(boolean reverse) {
            this.enabled = reverse;
        }

        public void setFunctionGroup2(char keyTwo) {
            this.keyTwo = keyTwo;
        }

        public void setSoundVolume(float endSpeed) {
            this.endSpeed = endSpeed;
        }

        public void setAddressLength(int speedStep) {
            this.speedStep = speedStep;
        }

        public void setCarImage(String iconPath) {
            this.iconPath = iconPath;
        }

        public void setSoundSelected(boolean locked) {
            this.locked = locked;
        }

        public void setFunctionGroup3(char keyThree) {
            this.keyThree = keyThree;
        }

        public void setSpeed(int speed) {
            this.functionGroup = speed;
        }

        public void setGalleryImagePath(String groupName) {
            this.groupName = groupName;
        }

        public void setGalleryImageUsed(boolean blocked) {
            this.blocked = blocked;
        }

        public void setMovingSound(int pageIndex) {
            this.pageIndex = pageIndex;
        }

        public void setForward(boolean forward) {
            this.forward = forward;
        }

        /**
         * Returns the stored list itself, not a copy, so a caller's changes stay in this TrainData
         * and are saved with trainList.
         */
        public ArrayList<Boolean> getFunctionEnabled() {
            return functionStates;
        }

        public ArrayList<Integer> getFunctionNumbers() {
            return speedValues;
        }

        public ArrayList<Integer> getFunctionOnStates() {
            return pageNumbers;
        }

        public ArrayList<String> getLabels() {
            return labels;
        }

        public boolean isReverse() {
            return enabled;
        }

        public boolean isSoundSelected() {
            return locked;
        }

        public int getAddress() {
            return address;
        }

        public String getName() {
            return name;
        }

        public char getFunctionGroup1() {
            return keyOne;
        }

        public char getFunctionGroup2() {
            return keyTwo;
        }

        public char getFunctionGroup3() {
            return keyThree;
        }

        public String getGalleryImagePath() {
            return groupName;
        }

        public boolean isGalleryImageUsed() {
            return blocked;
        }

        public boolean isForward() {
            return forward;
        }

        public float getSoundSync() {
            return startSpeed;
        }

        public float getSoundVolume() {
            return endSpeed;
        }
    }

    /**
     * Loads the saved music list from PlayMusicList.srl in the app's files directory. A missing
     * file, for example on first run, only prints a stack trace and leaves the tracks in
     * ControllerState unchanged.
     */
    private void loadPlayMusicList(){
        ObjectInputStream entryStream = null;

        try {
            File path = new File(getFilesDir(), "");
            File listFile = new File(path + File.separator + "PlayMusicList.srl");

            entryStream = new ObjectInputStream(new FileInputStream(listFile));
            // The cast checks only that the object is an ArrayList. A list with other element
            // types fails later, with ClassCastException, when the loop uses an element as a
            // TrainInfo.
            ControllerState.getInstance().setMusicTracks((ArrayList<TrainInfo>)entryStream.readObject());

            // Every loaded track is reset to 0:00 elapsed, not finished and not paused, so nothing
            // carries over from the last session.
            for( int i=0; i<ControllerState.getInstance().getMusicTracks().size(); i++ ){
                ControllerState.getInstance().getMusicTracks().get(i).setElapsedMinutes("0");
                ControllerState.getInstance().getMusicTracks().get(i).setElapsedSeconds("00");
                // Integer.valueOf throws NumberFormatException on a non-numeric length. That
                // exception is not caught below, so it propagates out of onCreate.
                int duration = Integer.valueOf(ControllerState.getInstance().getMusicTracks().get(i).getDurationSeconds());
                ControllerState.getInstance().getMusicTracks().get(i).setRemainingMinutes(String.valueOf(duration/60));
                // The remaining time is the length in minutes and two-digit seconds. For example,
                // 125 gives "2" and "05", and 59 gives "0" and "59".
                ControllerState.getInstance().getMusicTracks().get(i).setRemainingSeconds(String.format("%02d", duration%60));
                ControllerState.getInstance().getMusicTracks().get(i).setFinished(false);
                ControllerState.getInstance().getMusicTracks().get(i).setPaused(false);
            }
            entryStream.close();

        } catch (StreamCorruptedException e){
            e.printStackTrace();
        } catch (FileNotFoundException e){
            e.printStackTrace();
        } catch (IOException e){
            e.printStackTrace();
        } catch (ClassNotFoundException e){
            e.printStackTrace();
        } finally {
            // Closes the file when reading or the loop above throws; a second close does nothing.
            try { if (entryStream != null) entryStream.close(); } catch (IOException e) {}
        }
    }

    /**
     * Uses the non-short-circuit |, so all five instanceof tests run. When any field holds one of
     * these types, every key, not only volume keys, is passed on and reported as handled by
     * returning true. When none matches, false leaves the key to the system.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(analogFragment instanceof AnalogFragment | dccFragment instanceof  DccFragment |
                cvFragment instanceof CvSettingsFragment | cvFragment instanceof CvReadWriteFragment |
                cvFragment instanceof  EasyCheckerFragment) {
            // The checks are independent, so when both the Analog and DCC fields are set, both
            // fragments receive the same key.
            if(analogFragment !=null){
                ((AnalogFragment)analogFragment).handleVolumeKey(keyCode, event);
            }
            if(dccFragment != null){
                ((DccFragment)dccFragment).handleVolumeKey(keyCode, event);
            }
            // getCvScreen() must match the type actually held in cvFragment: 0 for
            // CvSettingsFragment, 1 for CvReadWriteFragment, 2 for EasyCheckerFragment. A mismatch
            // throws ClassCastException, and any other value forwards nothing.
            if(cvFragment != null){
                if(ControllerState.getInstance().getCvScreen()==0) {
                    ((CvSettingsFragment)cvFragment).onVolumeKey(keyCode, event);
                }else if(ControllerState.getInstance().getCvScreen()==1){
                    ((CvReadWriteFragment)cvFragment).handleVolumeKey(keyCode, event);
                }else if(ControllerState.getInstance().getCvScreen()==2){
                    ((EasyCheckerFragment)cvFragment).onVolumeKey(keyCode, event);
                }
            }
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // isChangingConfigurations() is true while the activity is destroyed to be recreated, for
        // example on rotation, so sound keeps playing then. Otherwise everything is paused only
        // when isPauseOnLeave() and isPowerOn() are both true.
        if (!isChangingConfigurations()) {

            if (ControllerState.getInstance().isPauseOnLeave() && (ControllerState.getInstance().isPowerOn())) {
                // onResume checks this flag to undo the block. Without it, onResume would restart
                // nothing.
                ControllerState.getInstance().setSoundPaused(true);

                ControllerState.getInstance().getCoder().stop();
                if(ControllerState.getInstance().getEngineSound() != null) {
                    ControllerState.getInstance().getEngineSound().pause();
                }
                // Only indexes with a play thread are paused, and each one is flagged in
                // getPausedChannels(). getChannels() needs an entry with a track at each such
                // index. onResume walks the same arrays to clear the flags and play those tracks
                // again.
                for(int i=0; i<ControllerState.getInstance().getPlayThreads().length; i++){
                    if(ControllerState.getInstance().getPlayThreads()[i] != null){
                        ControllerState.getInstance().getPausedChannels()[i] = true;
                        ControllerState.getInstance().getChannels()[i].getTrack().pause();
                    }
                }
                // The media player is paused only if it is playing, and the music-paused flag records
                // that. onResume then restarts only what was actually playing.
                if (ControllerState.getInstance().getMediaPlayer().isPlaying()) {
                    ControllerState.getInstance().getMediaPlayer().pause();
                    // The coder gets playback state 0 here, and onResume sets it back to 1 when it
                    // restarts the music.
                    ControllerState.getInstance().getCoder().setPlaybackState(0);
                    ControllerState.getInstance().setMusicPaused(true);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume sets pause-on-leave back to true, so leaving the app pauses sound by
        // default even if it was set to false earlier.
        ControllerState.getInstance().setPauseOnLeave(true);
        // Nothing is restarted unless the sound-paused flag is set, as onPause sets it, so a
        // resume after rotation leaves sound untouched.
        if (ControllerState.getInstance().isSoundPaused()) {
            ControllerState.getInstance().setSoundPaused(false);

            // The coder restarts whenever this block runs, matching its stop in onPause.
            ControllerState.getInstance().getCoder().start();
            if(ControllerState.getInstance().getEngineSound() != null) {
                ControllerState.getInstance().getEngineSound().resume();
            }
            for (int i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++) {
                if (ControllerState.getInstance().getPlayThreads()[i] != null) {
                    ControllerState.getInstance().getPausedChannels()[i] = false;
                    ControllerState.getInstance().getChannels()[i].getTrack().play();
                }
            }
            if (ControllerState.getInstance().isMusicPaused()) {
                ControllerState.getInstance().setMusicPaused(false);
                ControllerState.getInstance().getMediaPlayer().start();
                ControllerState.getInstance().getCoder().setPlaybackState(1);
            }
        }
    }
}
