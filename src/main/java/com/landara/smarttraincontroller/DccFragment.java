/*
 * Runs a train throttle screen. Sliders, direction buttons and function keys change each train's
 * speed, direction and function bits in the parent DccActivity's trainList. Every change ends in
 * sendTrainCommand, which starts the ControllerState audio coder on first use and sends an encoded
 * speed byte with three function groups. onCreateView loads trains, their page order, accessories
 * and a sound-curve setting from serialized files, then builds swipeable per-train pages in
 * portrait or a grid of cards in landscape. Pages share three panel field sets chosen by position
 * modulo 3. stopAllLocos and resetControls return trains and widgets to stopped defaults, and
 * onPause saves the trains.
 */
package com.landara.smarttraincontroller;
import android.app.AlertDialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView.ScaleType;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellevel.sound.SoundPlayer;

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
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

/**
 * DccFragment - train controller screen.
 *
 * <p>Loads and saves train, accessory and train-order data and sends
 * train commands through the audio coder.</p>
 */
public class DccFragment extends android.support.v4.app.Fragment {

    // =========================================================================
    // UI components
    // =========================================================================

    LinearLayout rowLayout1;
    LinearLayout rowLayout2;
    LinearLayout rowLayout3;
    LinearLayout rowLayout4;
    LinearLayout rowLayout5;
    LinearLayout rowLayout6;
    LinearLayout rowLayout7;
    LinearLayout rowLayout8;
    private Button soundButton;
    private Button accessoriesButton;
    private Button previousButton;
    private Button nextButton;
    /**
     * Function buttons of panel slot 0, the field set used by pages at positions 0, 3, 6 and so
     * on, because instantiateItem picks the slot as position % 3. setupPanel0Functions assigns
     * only the buttons whose function numbers are enabled for that page's train, so the others can
     * stay null. That is why resetControls checks each button for null before redrawing it.
     */
    private Button panel0FunctionButton0;
    private Button panel0FunctionButton1;
    private Button panel0FunctionButton2;
    private Button panel0FunctionButton3;
    private Button panel0FunctionButton4;
    private Button panel0FunctionButton5;
    private Button panel0FunctionButton6;
    private Button panel0FunctionButton7;
    private Button panel0FunctionButton8;
    private Button panel0FunctionButton9;
    private Button panel0FunctionButton10;
    private Button panel0FunctionButton11;
    private Button panel0FunctionButton12;
    /**
     * Buttons 0 to 5 of panel slot 1, used by pages at positions 1, 4, 7 and so on; buttons 6 to
     * 12 of this slot are declared further down. setupPanel1Functions fills them, and a later page
     * of the same slot overwrites them with its own views.
     */
    private Button panel1FunctionButton0;
    private Button panel1FunctionButton1;
    private Button panel1FunctionButton2;
    private Button panel1FunctionButton3;
    private Button panel1FunctionButton4;
    private Button panel1FunctionButton5;
    /**
     * Row containers for functions 6 to 12 of the page most recently passed to
     * bindFunctionLayouts, which sizes them. addFunctionPanels then moves the enabled ones into
     * the two function columns. Rows 0 to 5 are declared lower down.
     */
    LinearLayout functionLayout6;
    LinearLayout functionLayout7;
    LinearLayout functionLayout8;
    LinearLayout functionLayout9;
    LinearLayout functionLayout10;
    LinearLayout functionLayout11;
    LinearLayout functionLayout12;
    /**
     * carImageBitmap keeps the gallery image decoded for the last pager page, and cardImageBitmap,
     * declared below, keeps the one for the last landscape card. scaleSourceBitmap and
     * scaledBitmap keep the last input and output of scaleDrawable. Each new decode replaces the
     * reference, and onDestroy drops all four.
     */
    Bitmap carImageBitmap;
    Bitmap cachedBitmap2;
    Bitmap scaleSourceBitmap;
    Bitmap scaledBitmap;
    private int[] layoutIds;
    // Pagers
    private ViewPager pager;
    /**
     * pager, declared just above, is only assigned in portrait, so in landscape it stays null.
     * onSaveInstanceState therefore reads it only when portrait is true. pagerAdapter is the
     * single adapter set on it in onCreateView.
     */
    private DccPagerAdapter pagerAdapter;
    private TextView panel0FunctionName7;
    private TextView panel0FunctionName8;
    private TextView panel0FunctionName9;
    private TextView panel0FunctionName10;
    private TextView panel0FunctionName11;
    private TextView panel0FunctionName12;
    private TextView panel1FunctionName0;
    private TextView panel1FunctionName1;
    private TextView panel1FunctionName2;
    private TextView panel1FunctionName3;
    private TextView panel1FunctionName4;
    private TextView panel1FunctionName5;
    private TextView panel1FunctionName6;
    private TextView panel1FunctionName7;
    private TextView panel1FunctionName8;
    private TextView panel1FunctionName9;
    private TextView panel1FunctionName10;
    private TextView panel1FunctionName11;
    private TextView panel1FunctionName12;
    private TextView panel2FunctionName0;
    private TextView panel2FunctionName1;
    private TextView panel2FunctionName2;
    private TextView panel2FunctionName3;
    private TextView panel2FunctionName4;
    private TextView panel2FunctionName5;
    private Button panel2FunctionButton0;
    private Button panel2FunctionButton1;
    private Button panel2FunctionButton2;
    private Button panel2FunctionButton3;
    private Button panel2FunctionButton4;
    private Button panel2FunctionButton5;
    private Button panel1FunctionButton6;
    private Button panel1FunctionButton7;
    private Button panel1FunctionButton8;
    private Button panel1FunctionButton9;
    private Button panel1FunctionButton10;
    private Button panel1FunctionButton11;
    private Button panel1FunctionButton12;
    private Button functionButton13;
    private Button functionButton14;
    private Button functionButton15;
    private Button functionButton16;
    private Button functionButton17;
    private Button functionButton18;
    private Button functionButton19;
    /**
     * Labels of panel slot 0 that setFunctionLabel fills with the fixed text "Function N", while
     * panel0FunctionNameN shows the train's own name for the same function. Only labels of enabled
     * functions are assigned.
     */
    private TextView panel0FunctionLabel0;
    private TextView panel0FunctionLabel1;
    private TextView panel0FunctionLabel2;
    private TextView panel0FunctionLabel3;
    private TextView panel0FunctionLabel4;
    private TextView panel0FunctionLabel5;
    private TextView panel0FunctionLabel6;
    private TextView panel0FunctionLabel7;
    private TextView panel0FunctionLabel8;
    private TextView panel0FunctionLabel9;
    private TextView panel0FunctionLabel10;
    private TextView panel0FunctionLabel11;
    private TextView panel0FunctionLabel12;
    private TextView functionStatusText13;
    private TextView functionStatusText14;
    private TextView functionStatusText15;
    private TextView functionStatusText16;
    private TextView functionStatusText17;
    private TextView functionStatusText18;
    private TextView functionStatusText19;
    private TextView functionStatusText20;
    private TextView functionStatusText21;
    private TextView functionStatusText22;
    private TextView functionStatusText23;
    private TextView functionStatusText24;
    private TextView functionStatusText25;
    private Button functionButton20;
    private Button functionButton21;
    private Button functionButton22;
    private Button functionButton23;
    private Button functionButton24;
    private Button functionButton25;
    private TextView panel1FunctionLabel6;
    private TextView panel1FunctionLabel7;
    private TextView panel1FunctionLabel8;
    private TextView panel1FunctionLabel9;
    private TextView panel1FunctionLabel10;
    private TextView panel1FunctionLabel11;
    private TextView panel1FunctionLabel12;
    private TextView panel1FunctionLabel1;
    private TextView functionLabel14;
    private TextView functionLabel15;
    private TextView functionLabel16;
    private TextView functionLabel17;
    private TextView functionLabel18;
    private TextView functionLabel19;
    private TextView functionLabel20;
    private TextView functionLabel21;
    private TextView panel1FunctionLabel2;
    private TextView functionLabel23;
    private TextView functionLabel24;
    private TextView functionLabel25;
    private TextView functionLabel26;
    private TextView functionLabel27;
    private TextView functionLabel28;
    private TextView functionLabel29;
    private TextView functionLabel30;
    private TextView functionLabel31;
    /**
     * Each slot's audio output label stays null until a page of that slot is built. The headset
     * and Bluetooth receivers and instantiateItem write to whichever labels exist, always with the
     * text and color that match audioOutputState.
     */
    private TextView panel0AudioOutputLabel;
    /**
     * The volume bars show currentVolume, the music-stream level. handleVolumeKey sets every bar
     * that exists and applyVolumeColors tints them, so all built pages show the same level.
     */
    private ProgressBar panel0VolumeBar;
    private TextView panel1AudioOutputLabel;
    private ProgressBar panel1VolumeBar;
    private TextView panel2AudioOutputLabel;
    private ProgressBar panel2VolumeBar;
    /**
     * Registered with a headset-plug filter in onCreateView and unregistered in onDestroyView. Its
     * broadcasts set ControllerState's audioPortConnected flag, which sendTrainCommand and the
     * sound-stop button check before showing the port error.
     */
    private HeadsetReceiver headsetReceiver;
    private IntentFilter headsetPlugFilter;
    private AudioManager audioManager;
    /**
     * Listens for Bluetooth adapter on and off changes. It is registered and unregistered together
     * with headsetReceiver and switches the output label between Bluetooth, headphones and
     * speaker.
     */
    private AdapterStateReceiver adapterStateReceiver;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * a2dpListener is rebuilt by each headset broadcast that is not a plug-in, and a2dpProfile
     * holds the proxy only until that listener closes it again after checking for connected
     * devices.
     */
    private BluetoothProfile.ServiceListener a2dpListener;
    private BluetoothA2dp a2dpProfile;
    /**
     * Meter backgrounds of the three slots. showSpeedMeter swaps their drawable to one of 31 step
     * images whenever the slot's speed bar moves or is reset.
     */
    private RelativeLayout panel0SpeedMeter;
    private RelativeLayout panel1SpeedMeter;
    private RelativeLayout panel2SpeedMeter;
    /**
     * Supplies trainList and screenWidth to every method here. None of them checks it for null, so
     * it must be set before any of them runs.
     */
    // --- parent activity (owns train list and accessory data) ---
    private DccActivity dccActivity;
    /**
     * Title of the page built last; instantiateItem reassigns it for each page with the train's
     * address and name.
     */
    private TextView titleLabel;
    private ImageView speakerIcon;
    private TextView stopLabel;
    private LinearLayout buttonGroup1;
    private LinearLayout buttonGroup2;
    /**
     * Landscape only: bindDccView finds this button and wires it to zero every card and then call
     * stopAllLocos.
     */
    private Button stopAllButton;
    private ArrayList<Button> firstButtonList;
    private ArrayList<Button> secondButtonList;
    private ArrayList<SeekBar> seekBarList;

    // =========================================================================
    // Data
    // =========================================================================

    /** Train display order read from "TrainOrder.srl". */
    private ArrayList<Integer> savedTrainOrder = new ArrayList<>();
    private Drawable[] iconDrawables = new Drawable[2];
    ArrayList<Integer> valueList1 = new ArrayList<>();
    ArrayList<Integer> valueList2 = new ArrayList<>();
    ArrayList<Integer> valueList3 = new ArrayList<>();
    ArrayList<Integer> valueList4 = new ArrayList<>();
    ArrayList<Integer> valueList5 = new ArrayList<>();
    ArrayList<Integer> valueList6 = new ArrayList<>();
    ArrayList<Integer> valueList7 = new ArrayList<>();
    ArrayList<Integer> valueList8 = new ArrayList<>();

    // =========================================================================
    // State flags
    // =========================================================================

    private boolean panel0Bound = false;
    private boolean panel1Bound = false;
    private boolean panel2Bound = false;
    /**
     * Chosen in onCreateView from the current configuration: anything other than landscape counts
     * as portrait. It selects pager pages or landscape cards, and it gates the sound-stop redraw
     * in sendTrainCommand and the pager read in onSaveInstanceState.
     */
    private boolean portrait = false;
    /**
     * Kept across recreation through the bundle key "IsDCCPage"; onCreateView restores it and
     * onSaveInstanceState writes it back.
     */
    private boolean isDccPage = false;
    // Set while resetControls puts the bars back to 0, so their sends do not start the signal.
    private boolean resetting = false;
    /**
     * Pager position saved under "DccTrainPos". onCreateView restores the page only when the saved
     * value is greater than 0 and less than the page count; anything else opens page 0.
     */
    private int dccTrainPosition = 0;

    // =========================================================================
    // Settings
    // =========================================================================

    private int interval = 500;
    private char functionGroup1 = '\u9680';
    private char functionGroup2 = '\u4430';
    private char functionGroup3 = '\u1d20';
    /**
     * maxVolume and currentVolume are replaced in onCreateView by the music stream's maximum and
     * current level. handleVolumeKey keeps currentVolume between 0 and maxVolume, and
     * applyVolumeColors compares it with 13.
     */
    private int maxVolume = 1;
    // Support variables
    private int currentVolume = 0;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrolled(int position, float offset, int offsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}
    };

    /**
     * currentIndex, currentAddress and direction are scratch fields that every speed, direction
     * and function listener overwrites just before calling sendTrainCommand. direction first holds
     * a signed speed and then its encoded byte. Because all pages and cards share them, their
     * values only mean something during one listener call. The start value 3 equals the index of
     * the default train created in onCreateView.
     */
    private int currentIndex = 3;
    private int currentAddress = 1;
    private int direction = 0;
    /**
     * These start values are replaced: each listener reloads all three bytes from the clicked
     * locomotive before calling sendTrainCommand.
     */
    private char controlByte1 = '\u9680';
    private char controlByte2 = '\u4430';
    private char controlByte3 = '\u1d20';

	/**
	 * Direction buttons of the three panel slots, assigned by setupControls. Each slot's listeners
	 * read both buttons of their slot at click time, so a later page of the same slot redirects
	 * the highlight to its own buttons.
	 */
	private Button panel0ForwardButton;
	private Button panel1ForwardButton;
	private Button panel2ForwardButton;
	private Button panel0ReverseButton;
	private Button panel1ReverseButton;
	private Button panel2ReverseButton;
	// shape of the sound level curve: 0 quadratic, 1 linear, otherwise square root
	// Speed curve for the engine sound: 0 quadratic, 1 linear, otherwise square root.
	private int soundCurve= 0;

    // サウンドストップボタン
    private Button panel0SoundStopButton;
    /**
     * The sound-stop buttons mirror ControllerState's power flag. Every place that changes the
     * flag, or returns from another screen, redraws all of them that are not null, since each page
     * slot has its own button.
     */
    private Button panel1SoundStopButton;
    private Button panel2SoundStopButton;

    /**
     * Name views for functions 0 to 6 of panel slot 0; names 7 to 12 are declared near the top of
     * the class. They show the train's own labels from getLabels().
     */
    private TextView panel0FunctionName0,panel0FunctionName1,panel0FunctionName2,panel0FunctionName3,panel0FunctionName4,panel0FunctionName5,panel0FunctionName6;

	/**
	 * Bitmap decoded by addLocoCard for the last card that uses a gallery image; each such card
	 * overwrites it, and onDestroy drops the reference.
	 */
	Bitmap cardImageBitmap;

	/**
	 * Buttons 6 to 12 of panel slot 2; the slot's buttons 0 to 5 are declared near the top.
	 * setupPanel2Functions assigns them and resetControls redraws them.
	 */
	private Button panel2FunctionButton6, panel2FunctionButton7, panel2FunctionButton8, panel2FunctionButton9,
			panel2FunctionButton10, panel2FunctionButton11, panel2FunctionButton12;

	/**
	 * Parallel lists: entry i pairs a function number (0..12) with its stored icon, so both must stay
	 * the same length.
	 */
	ArrayList<Integer> panel0FunctionNumbers = new ArrayList<Integer>();
	ArrayList<Integer> panel0FunctionIcons = new ArrayList<Integer>();

	/**
	 * Same pairing for panel slot 1. instantiateItem copies shownFunctionNumbers and
	 * shownFunctionIcons into a slot's lists, and resetControls later reads them to restore the
	 * off background of each enabled button.
	 */
	ArrayList<Integer> panel1FunctionNumbers = new ArrayList<Integer>();
	ArrayList<Integer> panel1FunctionIcons = new ArrayList<Integer>();

	ArrayList<Integer> panel2FunctionNumbers = new ArrayList<Integer>();
	ArrayList<Integer> panel2FunctionIcons = new ArrayList<Integer>();

	/**
	 * panel2SpeedBar is the speed bar of the third panel, reset together with panel2SpeedMeter.
	 */
	private VerticalSeekBar panel0SpeedBar, panel1SpeedBar, panel2SpeedBar;

	/**
	 * Landscape lists that bindDccView creates fresh and addLocoCard extends by one entry per
	 * card, in the same order. The stop-all listener walks them with the index of speedBars, so
	 * all three must keep the same length.
	 */
	private ArrayList<Button> forwardButtons, reverseButtons;
	private ArrayList<SeekBar> speedBars;

    /**
     * Starting value for cardHeight, used until bindDccView replaces it.
     */
    private static final int DEFAULT_CARD_HEIGHT = 500;
    // Header and scroller containers
    LinearLayout leftFunctionColumn;
    /**
     * leftFunctionColumn, just above, and this column receive function rows alternately from
     * addFunctionPanels. bindFunctionLayouts finds both in the latest page and empties them first.
     */
    LinearLayout rightFunctionColumn;
    // Function rows
    LinearLayout functionLayout0;
    LinearLayout functionLayout1;
    LinearLayout functionLayout2;
    LinearLayout functionLayout3;
    LinearLayout functionLayout4;
    LinearLayout functionLayout5;
    // Function label views
    private TextView panel1FunctionLabel0;
    private TextView panel1FunctionLabel3;
    private TextView panel1FunctionLabel4;
    private TextView panel1FunctionLabel5;
    /**
     * Landscape title showing how many trains are paged, placed between two string resources by
     * bindDccView.
     */
    private TextView landscapeTitle;
    /**
     * Left and right card columns of the landscape layout. bindDccView puts even list positions in
     * the left one and odd positions in the right one.
     */
    private LinearLayout leftCardColumn;
    private LinearLayout rightCardColumn;
    /**
     * Height of each landscape card in pixels, and the base for every margin, text row and thumb
     * size on the card.
     */
    private int cardHeight = DEFAULT_CARD_HEIGHT;

    /**
     * colorDark has the same value as the arrow tint used in showPageArrows.
     */
    private int alertColor = Color.RED, colorDark = 0xff2f6fa6;

    /**
     * Two-layer array that animateButtonBackground fills with an off and an on drawable before
     * wrapping it in a TransitionDrawable; the next call rewrites it.
     */
    private Drawable[] transitionLayers = new Drawable[2];

    private TextView panel2FunctionName6;
    private TextView panel2FunctionName7;
    private TextView panel2FunctionName8;
    private TextView panel2FunctionName9;
    private TextView panel2FunctionName10;
    private TextView panel2FunctionName11;
    private TextView panel2FunctionName12;

    // Layout ids of the pages
    private int[] pageLayoutIds;

    /**
     * Labels of panel slot 2, filled by setupPanel2Functions with the fixed "Function N" text.
     */
    private TextView panel2FunctionLabel0;
    private TextView panel2FunctionLabel1;
    private TextView panel2FunctionLabel2;
    private TextView panel2FunctionLabel3;
    private TextView panel2FunctionLabel4;
    private TextView panel2FunctionLabel5;
    private TextView panel2FunctionLabel6;
    private TextView panel2FunctionLabel7;
    private TextView panel2FunctionLabel8;
    private TextView panel2FunctionLabel9;
    private TextView panel2FunctionLabel10;
    private TextView panel2FunctionLabel11;
    private TextView panel2FunctionLabel12;

    /**
     * Registered on the pager in onCreateView. All callbacks are empty, so page changes do no work
     * here; arrows and panel fields are set when each page is instantiated instead.
     */
    ViewPager.OnPageChangeListener defaultPageListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int arg0) {

        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

	/**
	 * Request codes passed to startActivityForResult by the sound button, the car list image and
	 * the accessories button; onActivityResult switches on them.
	 */
	private static final int STOP_FROM_SOUNDS = 0;
	private static final int UPDATE_FRAGMENT = 1;
	private static final int STOP_FROM_ACCESSORIES = 2;

    /**
     * speakerColor colors the label when output falls back to the speaker, and headphoneColor when
     * headphones or Bluetooth A2DP are the output.
     */
    private int speakerColor = 0xFFF50606;
    private int headphoneColor = 0xFFFFFFFF;

    /**
     * -1 until an output is known. 1 means speaker, 2 headphones, 3 Bluetooth A2DP.
     */
    // 1 = speaker, 2 = wired headphones, 3 = Bluetooth A2DP output
    private int audioOutputState = -1;

    // Group members
    private ImageView dccImage, carListImage;

    // Active function indices and their values of the shown car
    ArrayList<Integer> shownFunctionNumbers = new ArrayList<>();
    /**
     * Scratch lists rebuilt by every instantiateItem from the shown train: entry i pairs an
     * enabled function slot with that slot's icon number minus one. They are cleared again for
     * each neighbouring page, so a page keeps its own copy in its slot's lists.
     */
    ArrayList<Integer> shownFunctionIcons = new ArrayList<>();

    // =========================================================================
    // loadTrains()
    // Loads the train data from the "Train.srl" file.
    // =========================================================================

    private void loadTrains() {
        // The file holds one serialized DccActivity.TrainData array that replaces trainList. The
        // loop then appends every index holding a train to dccTrainPageIndex in ascending order,
        // and marks that a train file exists if at least one does. The list is not cleared here;
        // onCreateView clears it just before this call, so calling this again without that would
        // append the indexes twice.
        FileInputStream fis = null;
        try {
            // The files directory joined with an empty child and then the separator gives the path
            // of Train.srl inside that directory; every loader and saver here builds its path the
            // same way.
            fis = new FileInputStream(new File(new File(dccActivity.getFilesDir(), "") + File.separator + "Train.srl"));
            ObjectInputStream ois = new ObjectInputStream(fis);	// Read the *.srl file
            // If readObject throws, this assignment never happens, trainList keeps its previous
            // array, and the catch blocks mark isFileExistTrain false, which later makes
            // onCreateView create the default train at index 3.
            dccActivity.trainList = (DccActivity.TrainData[]) ois.readObject();

            // Only non-null slots count, so an array holding only nulls adds no pages and leaves
            // isFileExistTrain as it was.
            for (int i = 0; i < dccActivity.trainList.length; i++) {
                if (dccActivity.trainList[i] != null) {
                    dccActivity.dccTrainPageIndex.add(i);
                    if (!dccActivity.isFileExistTrain) {
                        dccActivity.isFileExistTrain = true;
                    }
                }
            }
            // On the first read every stored train is reset to its default state
            if (dccActivity.isFirstRead) {
                // isFirstRead is cleared before the reset loop, so later reads, for example when
                // the view is rebuilt after a rotation, keep the speeds, directions and function
                // groups last saved by onPause.
                dccActivity.isFirstRead = false;
                for (int i = 0; i < dccActivity.dccTrainPageIndex.size(); i++) {
                    int pos = dccActivity.dccTrainPageIndex.get(i);
                    if (dccActivity.trainList[pos] != null) {
                        dccActivity.trainList[pos].setSpeed(0);
                        dccActivity.trainList[pos].setForward(true);
                        dccActivity.trainList[pos].setReverse(false);
                        // These are the same defaults as the controlByte fields of this
                        // fragment.
                        dccActivity.trainList[pos].setFunctionGroup1('\u9680');
                        dccActivity.trainList[pos].setFunctionGroup2('\u4430');
                        dccActivity.trainList[pos].setFunctionGroup3('\u1d20');
                        dccActivity.trainList[pos].setSoundSelected(false);
                        // pageNumbers is rebuilt as 13 zeros, one entry for each of the functions
                        // 0 to 12 that the panels handle.
                        dccActivity.trainList[pos].pageNumbers.clear();
                        for (int j = 0; j < 13; j++) {
                            dccActivity.trainList[pos].pageNumbers.add(0);
                        }
                    }
                }
            }
            // ois.close() also closes the file stream it wraps, and fis is then set to null, so
            // the finally block only closes the file when the read failed part way.
            ois.close();		// File close
            fis = null;

        } catch (StreamCorruptedException e) {
            dccActivity.isFileExistTrain = false;
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            dccActivity.isFileExistTrain = false;
            e.printStackTrace();

        } catch (IOException e) {
            dccActivity.isFileExistTrain = false;
            e.printStackTrace();

        } catch (ClassNotFoundException e) {
            dccActivity.isFileExistTrain = false;
            e.printStackTrace();
        } finally {
            // Closing in finally covers every caught failure; an IOException from that close is
            // ignored.
            if (fis != null) try { fis.close(); } catch (IOException e) {}
        }
    }
    // =========================================================================
    // saveTrains()
    // Saves the train data to the "Train.srl" file.
    // =========================================================================

    private void saveTrains() {
        // Writes the whole trainList array as one object, overwriting Train.srl. onPause calls
        // this on every pause, so loadTrains later reads back speeds, directions and function bits
        // as they were. Failures are only printed, and callers are not told.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(dccActivity.getFilesDir(),"")+File.separator+"Train.srl");
            ObjectOutput oos = new ObjectOutputStream(fos);	// Serialize
            // Empty array slots are written as nulls, which loadTrains skips when it rebuilds
            // dccTrainPageIndex.
            oos.writeObject(dccActivity.trainList);

            oos.close();		// Close file fos
            fos = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) try { fos.close(); } catch (IOException e) {}
        }
    }
    // =========================================================================
    // loadAccessories()
    // Loads accessory data from the "Accessory.srl" file.
    // =========================================================================

    private void loadAccessories() {
        // accessoriesDataList is replaced by the stored list, and isFileExistAccessory becomes
        // true only after the read succeeds. Each caught failure sets it false, which makes
        // onCreateView add the default turntable accessory and save the file.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(new File(dccActivity.getFilesDir(), "") + File.separator + "Accessory.srl"));
            ObjectInputStream ois = new ObjectInputStream(fis);	// Read the *.srl file
            // The raw ArrayList cast accepts any stored list; its elements are not checked here.
            dccActivity.accessoriesDataList = (ArrayList) ois.readObject();
            dccActivity.isFileExistAccessory = true;
            ois.close();	// File close
            fis = null;

        } catch (StreamCorruptedException e) {
            e.printStackTrace();
            dccActivity.isFileExistAccessory = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            dccActivity.isFileExistAccessory = false;
        } catch (IOException e) {
            e.printStackTrace();
            dccActivity.isFileExistAccessory = false;
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            dccActivity.isFileExistAccessory = false;
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException e) {}
        }
    }
    // =========================================================================
    // saveAccessories()
    // Saves accessory data to the file.
    // =========================================================================

    private void saveAccessories() {
        // Writes accessoriesDataList whole, overwriting Accessory.srl. In this class it runs after
        // the default accessory is added on first start.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(dccActivity.getFilesDir(), "") + File.separator + "Accessory.srl");
            ObjectOutput oos = new ObjectOutputStream(fos);	// Serialize
            oos.writeObject(dccActivity.accessoriesDataList);

            oos.close();	// Close file fos
            fos = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) try { fos.close(); } catch (IOException e) {}
        }
    }
    // =========================================================================
    // saveTrainOrder()
    // Saves the train display-order list to the file.
    // =========================================================================

    private void saveTrainOrder() {
        // Writes the page order. In this class it runs only when onCreateView creates the default
        // train, so the stored order then holds just that train's index.
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(new File(dccActivity.getFilesDir(), "") + File.separator + "TrainOrder.srl");
            ObjectOutput oos = new ObjectOutputStream(fos);		// Serialize
            // This writes dccTrainPageIndex itself. loadTrainOrder reads it back into
            // savedTrainOrder, not into dccTrainPageIndex.
            oos.writeObject(dccActivity.dccTrainPageIndex);

            oos.close();	// Close file
            fos = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) try { fos.close(); } catch (IOException e) {}
        }
    }
    // =========================================================================
    // loadTrainOrder()
    // Loads the train display-order list from the file.
    // =========================================================================

    private void loadTrainOrder() {
        // onCreateView swaps savedTrainOrder in for dccTrainPageIndex only when both have the same
        // size, so a stored order is ignored once the number of paged trains differs.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(new File(dccActivity.getFilesDir(), "") + File.separator + "TrainOrder.srl"));
            ObjectInputStream ois = new ObjectInputStream(fis);	// Read the *.srl file
            // On any failure savedTrainOrder keeps its previous contents, which is an empty list
            // if nothing was loaded before.
            savedTrainOrder = (ArrayList) ois.readObject();

            ois.close();	// Close file
            fis = null;

        } catch (StreamCorruptedException e) {
            e.printStackTrace();

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException e) {}
        }
    }
    // =========================================================================
    // scaleDrawable()
    // Returns the drawable scaled by the given factor; drawables that are not
    // bitmaps are returned unchanged.
    //
    // Parameters:
    //   drawable - source drawable
    //   scale - scale factor
    // =========================================================================

    private Drawable scaleDrawable(final Drawable drawable, final float scale) {
        // A null or non-bitmap drawable comes back as is. For a bitmap, each intrinsic side is
        // multiplied by scale and rounded: a 100 by 40 thumb with scale 2.5 becomes 250 by 100.
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {

            return drawable;
        }
        scaleSourceBitmap = ((BitmapDrawable) drawable).getBitmap();
        final int newWidth = Math.round(drawable.getIntrinsicWidth() * scale);
        final int newHeight = Math.round(drawable.getIntrinsicHeight() * scale);
        // Filtering is off, so pixels are sampled without smoothing. scaleSourceBitmap and
        // scaledBitmap keep the last source and result.
        scaledBitmap = Bitmap.createScaledBitmap(scaleSourceBitmap, newWidth, newHeight, false);

        // The new drawable uses the fragment's resources, so this needs the fragment attached;
        // setupControls is its only caller here.
        return new BitmapDrawable(getResources(), scaledBitmap);
    }
    // =========================================================================
    // sendTrainCommand()
    // Starts the audio coder if needed and sends a command for the given train.
    // =========================================================================

    private void sendTrainCommand(final int trainIndex, int address,
            char speedByte, char functionGroup1,
            char functionGroup2, char functionGroup3, int reverse) {
        // Both getters are always evaluated because & does not short-circuit. The block runs only
        // when the state is neither powerOn nor stoppedFromSubScreen. PowerOn is set first, so later calls skip the
        // start-up until powerOn is cleared again.
        // A reset of the controls never starts it.
        if (!resetting & !ControllerState.getInstance().isPowerOn() & !ControllerState.getInstance().isStoppedFromSubScreen()) {
            ControllerState.getInstance().setPowerOn(true);
            // Only portrait pages have sound-stop buttons; in landscape the three fields stay null
            // and nothing is redrawn.
            if (portrait) {
                if (panel0SoundStopButton != null) {
                    panel0SoundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                }
                if (panel1SoundStopButton != null) {
                    panel1SoundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                }
                if (panel2SoundStopButton != null) {
                    panel2SoundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                }
            }

            // When not connected, only the port error is shown. The command is still sent below.
            if (!ControllerState.getInstance().isAudioPortConnected()) {
                showAudioPortError();
            }

            // audio coder initialization block
            if (ControllerState.getInstance().getCoder() == null) {
                // The coder is created lazily in mode 0 and initialised with the activity stored
                // in ControllerState. The sound-stop, sound and accessories buttons repeat these
                // three steps, so any of them may be the first to create it.
                ControllerState.getInstance().setCoder(new ESAudioCoderModule.AudioCoder());
                ControllerState.getInstance().getCoder().init(ControllerState.getInstance().getActivity());
                ControllerState.getInstance().getCoder().setMode(0);
            }

            // start() runs on every pass through this block, whether the coder was just created or
            // already existed.
            ControllerState.getInstance().getCoder().start();
        }

        // sound player creation block
        if (ControllerState.getInstance().getEngineSound() == null) {
            // The player is created once, with the volume of the train that first sends a command.
            // Later trains reuse it and apply their own volume in the speed-bar listeners.
            // trainList[trainIndex] must be non-null here.
            float volume = dccActivity.trainList[trainIndex].getSoundVolume();
            ControllerState.getInstance().setEngineSound(new SoundPlayer(volume));
        }

        // A stoppedFromSubScreen flag is cleared on every call. The next call with powerOn false therefore goes
        // through the start-up block again.
        if (ControllerState.getInstance().isStoppedFromSubScreen()) {
            ControllerState.getInstance().setStoppedFromSubScreen(false);
        }

        char maskedSpeedByte;
        // Reverse 1 keeps the low 8 bits of speedByte and any other value keeps the low 7. For example,
        // 0xC5 is sent as 0xC5 with reverse 1 and as 0x45 otherwise.
        if (reverse == 1) {
            maskedSpeedByte = (char) (speedByte & 0xFF);	// keep only 8 bit of upper half
        } else {
            maskedSpeedByte = (char) (speedByte & 0x7F);	// keep only 7 bit of upper half
        }

        // The coder gets the train index, that train's address length from trainList, the masked
        // speed byte and the three function groups; trainList[trainIndex] must be non-null.
        ControllerState.getInstance().getCoder().sendCommand(trainIndex, dccActivity.trainList[trainIndex].getAddressLength(),
                maskedSpeedByte, functionGroup1, functionGroup2, functionGroup3);

        // The test uses the unmasked speedByte value, so for a reverse flag other than 1 an input of 0x80 is
        // sent as 0x00 but does not set the idle state. Only a speedByte of exactly 0x00 does.
        if (speedByte == 0x00) {
            ControllerState.getInstance().getCoder().setOutputState(0);
        }
    }

/**
 * Each listener bound here flips one function of one locomotive in dccActivity.trainList, updates
 * the button and sends the address, encoded direction and all three function groups through
 * sendTrainCommand.
 */
    /**
     * functionNr picks the group and bit the listener drives. 0 is bit 0x10 of group 1. 1 to 4 are
     * bits 0x01 to 0x08 of group 1. 5 to 8 are bits 0x01 to 0x08 of group 2. 9 to 12 are bits 0x01
     * to 0x08 of group 3. trainIndex, button and flag are final so the anonymous listeners can
     * capture them.
     */
    private void bindFunctionButton(int functionNr, final Button button, final int trainIndex, final int flag) {
        // Each case builds its own anonymous listener over the captured parameters. An unknown
        // functionNr returns before setOnClickListener, leaving any earlier listener on the button
        // in place.
        View.OnClickListener clicker;
        switch (functionNr) {
            case 0:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        // trainList[trainIndex] is looked up at click time, not at bind time, so
                        // the listener acts on whatever the array holds then. A reversing locomotive
                        // sends reverse as 1 and a forward one as 0.
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        // The stored state is an Integer per function; 0 means off and any other
                        // value counts as on.
                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(0);

                        // These fields are shared with every other control, so this overwrites
                        // whatever another page or card left there.
                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        // 後退時は絶対値に0x80を立て、前進時は1を引く
                        if (direction <= 0) {
                            // Example for a stored speed of -45: it becomes 45 and then 45 | 0x80
                            // = 173. A stored 0 becomes 0x80 = 128.
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            // For a positive speed s the two negations give (-s + 1) * -1 = s - 1,
                            // so 20 becomes 19 and 1 becomes 0.
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }

                        // The state entry is written before the background and the command, so the
                        // next click reads the new state whichever way this click went.
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(0,1);

                            // The icon passed as flag picks the look: icons 0, 1 and 11 swap to a
                            // static on drawable, and all others play the crossfade from
                            // animateButtonBackground.
                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
                            // After the char cast the OR sets 0xFF90 in the 16-bit group: bits
                            // 0x80 and 0x10 of the low byte and all of the high byte. Other low
                            // bits are kept.
                            controlByte1 = (char) (controlByte1 | 0xffffff90);
                            // The group is stored back before sending, so later toggles of
                            // functions 1 to 4, which share this group, start from these bits.
                            dccActivity.trainList[trainIndex].setFunctionGroup1(controlByte1);

                            // Groups 2 and 3 are read unchanged so the command carries the train's
                            // full function state.
                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            // reverse is 1 for a train that is not forward, which makes
                            // sendTrainCommand keep bit 0x80 of the speed byte; for a forward
                            // train that bit is masked off.
                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(0,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                // Turning off always shows the static off drawable for icons 0, 1
                                // and 11.
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
                            // ~0b1110000 clears bits 0x40, 0x20 and 0x10 and keeps the rest,
                            // including 0x80 and the high byte left by an earlier on.
                            controlByte1 = (char) (controlByte1 & ~0b1110000);
                            dccActivity.trainList[trainIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }

                    }
                };
                break;
            case 1:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        // Same toggle as function 0, on state index 1, with different group 1
                        // bits.
                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(1);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(1,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
                            // Sets 0xFF81: bits 0x80 and 0x01 of the low byte plus the high byte.
                            controlByte1 = (char) (controlByte1 | 0xffffff81);
                            dccActivity.trainList[trainIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(1,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
                            // ~0b1100001 clears 0x40, 0x20 and 0x01; bit 0x80 and the high byte
                            // stay set.
                            controlByte1 = (char) (controlByte1 & ~0b1100001);
                            dccActivity.trainList[trainIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 2:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        // Function 2 uses state index 2 and bit 0x02 of group 1.
                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(2);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(2,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
                            // Sets 0xFF82: bits 0x80 and 0x02 of the low byte plus the high byte.
                            controlByte1 = (char) (controlByte1 | 0xffffff82);
                            dccActivity.trainList[trainIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(2,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
                            // ~0b1100010 clears 0x40, 0x20 and 0x02.
                            controlByte1 = (char) (controlByte1 & ~0b1100010);
                            dccActivity.trainList[trainIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 3:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        // Function 3 uses state index 3 and bit 0x04 of group 1.
                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(3);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(3,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
                            // Sets 0xFF84: bits 0x80 and 0x04 of the low byte plus the high byte.
                            controlByte1 = (char) (controlByte1 | 0xffffff84);
                            dccActivity.trainList[trainIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(3,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
                            // ~0b1100100 clears 0x40, 0x20 and 0x04.
                            controlByte1 = (char) (controlByte1 & ~0b1100100);
                            dccActivity.trainList[trainIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 4:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        // Function 4 uses state index 4 and bit 0x08 of group 1.
                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(4);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(4,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
                            // Sets 0xFF88: bits 0x80 and 0x08 of the low byte plus the high byte.
                            controlByte1 = (char) (controlByte1 | 0xffffff88);
                            dccActivity.trainList[trainIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(4,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
                            // ~0b1101000 clears 0x40, 0x20 and 0x08.
                            controlByte1 = (char) (controlByte1 & ~0b1101000);
                            dccActivity.trainList[trainIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 5:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(5);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(5,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            // Functions 5 to 8 change group 2 instead; group 1 and group 3 are
                            // passed through unchanged.
                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();
                            // Sets 0xFFB1 in group 2: bits 0x80, 0x20, 0x10 and 0x01 of the low
                            // byte plus the high byte.
                            controlByte2 = (char) (controlByte2 | 0xffffffb1);
                            dccActivity.trainList[trainIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(5,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();
                            // ~0b1000001 clears only 0x40 and 0x01, so 0x20, 0x10, 0x80 and the
                            // high byte stay set after an on.
                            controlByte2 = (char) (controlByte2 & ~0b1000001);
                            dccActivity.trainList[trainIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 6:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(6);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(6,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();
                            // Sets 0xFFB2: bits 0x80, 0x20, 0x10 and 0x02 of the low byte plus the
                            // high byte.
                            controlByte2 = (char) (controlByte2 | 0xffffffb2);
                            dccActivity.trainList[trainIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(6,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();
                            // ~0b1000010 clears 0x40 and 0x02.
                            controlByte2 = (char) (controlByte2 & ~0b1000010);
                            dccActivity.trainList[trainIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 7:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(7);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(7,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();
                            // Sets 0xFFB4: bits 0x80, 0x20, 0x10 and 0x04 of the low byte plus the
                            // high byte.
                            controlByte2 = (char) (controlByte2 | 0xffffffb4);
                            dccActivity.trainList[trainIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(7,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();
                            // ~0b1000100 clears 0x40 and 0x04.
                            controlByte2 = (char) (controlByte2 & ~0b1000100);
                            dccActivity.trainList[trainIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 8:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(8);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(8,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();
                            // Sets 0xFFB8: bits 0x80, 0x20, 0x10 and 0x08 of the low byte plus the
                            // high byte.
                            controlByte2 = (char) (controlByte2 | 0xffffffb8);
                            dccActivity.trainList[trainIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(8,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();
                            // ~0b1001000 clears 0x40 and 0x08.
                            controlByte2 = (char) (controlByte2 & ~0b1001000);
                            dccActivity.trainList[trainIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 9:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(9);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(9,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            // Functions 9 to 12 change group 3; groups 1 and 2 are passed through
                            // unchanged.
                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();
                            // Sets 0xFFA1 in group 3: bits 0x80, 0x20 and 0x01 of the low byte
                            // plus the high byte.
                            controlByte3 = (char) (controlByte3 | 0xffffffa1);
                            dccActivity.trainList[trainIndex].setFunctionGroup3(controlByte3);

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(9,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();
                            // ~0b1010001 clears 0x40, 0x10 and 0x01; 0x20, 0x80 and the high byte
                            // remain.
                            controlByte3 = (char) (controlByte3 & ~0b1010001);
                            dccActivity.trainList[trainIndex].setFunctionGroup3(controlByte3);

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 10:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(10);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(10,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();
                            // Sets 0xFFA2: bits 0x80, 0x20 and 0x02 of the low byte plus the high
                            // byte.
                            controlByte3 = (char) (controlByte3 | 0xffffffa2);
                            dccActivity.trainList[trainIndex].setFunctionGroup3(controlByte3);

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(10,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();
                            // ~0b1010010 clears 0x40, 0x10 and 0x02.
                            controlByte3 = (char) (controlByte3 & ~0b1010010);
                            dccActivity.trainList[trainIndex].setFunctionGroup3(controlByte3);

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 11:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(11);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(11,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();
                            // Sets 0xFFA4: bits 0x80, 0x20 and 0x04 of the low byte plus the high
                            // byte.
                            controlByte3 = (char) (controlByte3 | 0xffffffa4);
                            dccActivity.trainList[trainIndex].setFunctionGroup3(controlByte3);

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(11,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();
                            // ~0b1010100 clears 0x40, 0x10 and 0x04.
                            controlByte3 = (char) (controlByte3 & ~0b1010100);
                            dccActivity.trainList[trainIndex].setFunctionGroup3(controlByte3);

                            sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            case 12:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean reverse;
                        if (dccActivity.trainList[trainIndex].isForward()) {
                            reverse = false;
                        } else {
                            reverse = true;
                        }

                        int functionState = (Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(12);

                        currentIndex = trainIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (functionState == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(12,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();
                            // Sets 0xFFA8: bits 0x80, 0x20 and 0x08 of the low byte plus the high
                            // byte.
                            controlByte3 = (char)(controlByte3 | 0xffffffa8);
                            dccActivity.trainList[trainIndex].setFunctionGroup3(controlByte3);

                            sendTrainCommand(currentIndex, currentAddress, (char)direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);

                        }else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[trainIndex].getFunctionOnStates().set(12,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();
                            // ~0b1011000 clears 0x40, 0x10 and 0x08.
                            controlByte3 = (char)(controlByte3 & ~0b1011000);
                            dccActivity.trainList[trainIndex].setFunctionGroup3(controlByte3);

                            sendTrainCommand(currentIndex, currentAddress, (char)direction, controlByte1, controlByte2, controlByte3, reverse ? 1 : 0);
                        }
                    }
                };
                break;
            default:
                // Any number outside 0 to 12 leaves the button without a new listener.
                return;
        }

        button.setOnClickListener(clicker);
    }

// Part of the DccFragment: shows the speed meter background for a speed-bar value, changes a
// train's direction and resends its speed, and wires the forward/reverse buttons and the vertical
// speed bar of each throttle panel, which send speed commands and drive the engine sound.
	private void showSpeedMeter(int progress,RelativeLayout meterLayout)
	{
		// progress selects meter0 to meter30 one to one; any other value, negative or above 30,
		// shows meter30. The landscape slider is capped at 30 by setMax, and the scaling in the
		// listeners also assumes 30 steps.
		switch (progress)
		{
			case 0:
				meterLayout.setBackgroundResource(R.drawable.meter0);
				break;
			case 1:
				meterLayout.setBackgroundResource(R.drawable.meter1);
				break;
			case 2:
				meterLayout.setBackgroundResource(R.drawable.meter2);
				break;
			case 3:
				meterLayout.setBackgroundResource(R.drawable.meter3);
				break;
			case 4:
				meterLayout.setBackgroundResource(R.drawable.meter4);
				break;
			case 5:
				meterLayout.setBackgroundResource(R.drawable.meter5);
				break;
			case 6:
				meterLayout.setBackgroundResource(R.drawable.meter6);
				break;
			case 7:
				meterLayout.setBackgroundResource(R.drawable.meter7);
				break;
			case 8:
				meterLayout.setBackgroundResource(R.drawable.meter8);
				break;
			case 9:
				meterLayout.setBackgroundResource(R.drawable.meter9);
				break;
			case 10:
				meterLayout.setBackgroundResource(R.drawable.meter10);
				break;
			case 11:
				meterLayout.setBackgroundResource(R.drawable.meter11);
				break;
			case 12:
				meterLayout.setBackgroundResource(R.drawable.meter12);
				break;
			case 13:
				meterLayout.setBackgroundResource(R.drawable.meter13);
				break;
			case 14:
				meterLayout.setBackgroundResource(R.drawable.meter14);
				break;
			case 15:
				meterLayout.setBackgroundResource(R.drawable.meter15);
				break;
			case 16:
				meterLayout.setBackgroundResource(R.drawable.meter16);
				break;
			case 17:
				meterLayout.setBackgroundResource(R.drawable.meter17);
				break;
			case 18:
				meterLayout.setBackgroundResource(R.drawable.meter18);
				break;
			case 19:
				meterLayout.setBackgroundResource(R.drawable.meter19);
				break;
			case 20:
				meterLayout.setBackgroundResource(R.drawable.meter20);
				break;
			case 21:
				meterLayout.setBackgroundResource(R.drawable.meter21);
				break;
			case 22:
				meterLayout.setBackgroundResource(R.drawable.meter22);
				break;
			case 23:
				meterLayout.setBackgroundResource(R.drawable.meter23);
				break;
			case 24:
				meterLayout.setBackgroundResource(R.drawable.meter24);
				break;
			case 25:
				meterLayout.setBackgroundResource(R.drawable.meter25);
				break;
			case 26:
				meterLayout.setBackgroundResource(R.drawable.meter26);
				break;
			case 27:
				meterLayout.setBackgroundResource(R.drawable.meter27);
				break;
			case 28:
				meterLayout.setBackgroundResource(R.drawable.meter28);
				break;
			case 29:
				meterLayout.setBackgroundResource(R.drawable.meter29);
				break;
			case 30:
				meterLayout.setBackgroundResource(R.drawable.meter30);
				break;
			default:
				meterLayout.setBackgroundResource(R.drawable.meter30);
				break;
		}
	}

	// Switches the train at the given index to forward (true) or reverse and resends its current
	// speed with the sign matching the new direction.
	private void changeDirection(int trainIndex,boolean forward)
	{
		// Example: a train at stored speed 20 switched to reverse is stored as -20 and sent as 20
		// | 0x80 = 148 with reverse 1; switched back to forward it is stored as 20 and sent as 19
		// with reverse 0.
		currentIndex=trainIndex;
		currentAddress= dccActivity.trainList[trainIndex].getAddress();
		direction= dccActivity.trainList[trainIndex].getSpeed();
		if(forward)
		{
			if(direction<0)
			{
				direction=direction*-1;
			}
			// The flags are set here as well as in the panel listeners that call this, so the
			// landscape card buttons, which only call this method, also update the train.
			dccActivity.trainList[trainIndex].setForward(true);
			dccActivity.trainList[trainIndex].setReverse(false);
		}
		else
		{
			// A speed that is already negative, or 0, keeps its value when switching to reverse.
			if(direction>0)
			{
				direction=direction*-1;
			}
			dccActivity.trainList[trainIndex].setForward(false);
			dccActivity.trainList[trainIndex].setReverse(true);
		}
		// Function groups are reread so the resent command repeats the train's current function
		// bits.
		controlByte1= dccActivity.trainList[trainIndex].getFunctionGroup1();
		controlByte2= dccActivity.trainList[trainIndex].getFunctionGroup2();
		controlByte3= dccActivity.trainList[trainIndex].getFunctionGroup3();
		// The signed speed is stored before encoding, so the stored value keeps the direction as
		// its sign.
		dccActivity.trainList[trainIndex].setSpeed(direction);
		// Non-positive speeds are sent negated with bit 0x80 set, positive ones lowered by one.
		if(direction<=0)
		{
			direction=direction*-1;
			direction=direction|0x80;
		}
		else
		{
			direction=direction*-1;
			direction=(direction+1)*-1;
		}

		// Flag sent with the packet: 0 when the train runs forward, otherwise 1.
		int reverse;
		if(dccActivity.trainList[trainIndex].isForward())
		{
			reverse=0;
		}
		else
		{
			reverse=1;
		}
		// Sent even when the speed is 0, so a stopped train also gets the new direction.
		sendTrainCommand(currentIndex,currentAddress,(char)direction,controlByte1,controlByte2,controlByte3,reverse);
	}

	// Wires one throttle panel (0, 1 or the third) for the train at trainIndex: sizes the
	// forward/reverse buttons, sets the scaled speed-bar thumb, and sends speed commands and
	// engine sound updates when the speed bar moves.
	private void setupControls(View rootView,int panelIndex,int trainIndex)
	{
		// The thumb is scaled so its height becomes (screenWidth - 160) / 7 * 2 pixels, with the
		// integer part computed first: a width of 1080 gives 920 / 7 = 131, times 2 = 262, and the
		// factor is 262 divided by the drawable's intrinsic height.
		Drawable thumb=getResources().getDrawable(R.drawable.dccthumb);
		Drawable scaledThumb=scaleDrawable(thumb,(float)((dccActivity.screenWidth-160)/7*2)/thumb.getIntrinsicHeight());

		// All three branches look up the same view ids inside rootView, the page being built;
		// panelIndex only decides which field set receives them.
		if(panelIndex==0)
		{
			panel0ForwardButton=(Button)rootView.findViewById(R.id.dccforward);
			ViewGroup.LayoutParams params=panel0ForwardButton.getLayoutParams();
			// Both direction buttons are square, a sixth of the screen width: 180 by 180 at 1080.
			params.width=dccActivity.screenWidth/6;
			params.height=dccActivity.screenWidth/6;
			panel0ForwardButton.setLayoutParams(params);
			// This listener reads panel0ReverseButton at click time. That field is assigned below,
			// within this same call.
			panel0ForwardButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The highlight changes even when the train slot is empty; only the train
					// update and the command wait for a non-null train.
					panel0ForwardButton.setBackgroundResource(R.drawable.dccforwardon);
					panel0ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
					if(dccActivity.trainList[trainIndex]!=null)
					{
						dccActivity.trainList[trainIndex].setForward(true);
						dccActivity.trainList[trainIndex].setReverse(false);
						changeDirection(trainIndex,true);
					}
				}
			});

			panel0ReverseButton=(Button)rootView.findViewById(R.id.dccreverse);
			ViewGroup.LayoutParams reverseParams=panel0ReverseButton.getLayoutParams();
			reverseParams.width=dccActivity.screenWidth/6;
			reverseParams.height=dccActivity.screenWidth/6;
			panel0ReverseButton.setLayoutParams(reverseParams);
			panel0ReverseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					panel0ForwardButton.setBackgroundResource(R.drawable.dccforwardoff);
					panel0ReverseButton.setBackgroundResource(R.drawable.dccreverseon);
					if(dccActivity.trainList[trainIndex]!=null)
					{
						dccActivity.trainList[trainIndex].setReverse(true);
						dccActivity.trainList[trainIndex].setForward(false);
						changeDirection(trainIndex,false);
					}
				}
			});
			panel0SpeedMeter=(RelativeLayout)rootView.findViewById(R.id.dccspeedbarbg);
			panel0SpeedBar = (VerticalSeekBar) rootView.findViewById(R.id.verticalDccSeekbar);
			// The flag is set before the train check, so resetControls also resets this slot's
			// widgets when its train is null.
			panel0Bound=true;
			if(dccActivity.trainList[trainIndex]!=null)
			{
				setDirectionButtonBackgrounds(panel0ForwardButton,panel0ReverseButton,trainIndex);
				initSpeedBar(panel0SpeedBar,panel0SpeedMeter,trainIndex);
			}
			// initSpeedBar ran before the listener is attached, so showing the stored speed sends
			// no command; the thumb is set after that.
			panel0SpeedBar.setThumb(scaledThumb);
			panel0SpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
				{
					// Every change is ignored for an empty slot, including the first one after the
					// page is built.
					if(dccActivity.trainList[trainIndex]!=null)
					{
						showSpeedMeter(progress,panel0SpeedMeter);
						// The unsigned progress stored here is replaced a few lines below by the
						// signed scaled speed, which is the value kept.
						dccActivity.trainList[trainIndex].setSpeed(progress);
						currentIndex=trainIndex;
						currentAddress=dccActivity.trainList[trainIndex].getAddress();
						// Progress 0 to 30 is scaled to 0 to 127 with integer division: 15 gives
						// 63, 30 gives 127 and 1 gives 4.
						direction=progress*127/30;
						if(dccActivity.trainList[trainIndex].isReverse())
						{
							direction=direction*-1;
						}
						controlByte1=dccActivity.trainList[trainIndex].getFunctionGroup1();
						controlByte2=dccActivity.trainList[trainIndex].getFunctionGroup2();
						controlByte3=dccActivity.trainList[trainIndex].getFunctionGroup3();
						dccActivity.trainList[trainIndex].setSpeed(direction);
						// A forward 63 is sent as 62, and a reversing -63 as 63 | 0x80 = 191, the
						// same encoding as changeDirection.
						if(direction<=0)
						{
							direction=direction*-1;
							direction=direction|0x80;
						}
						else
						{
							direction=direction*-1;
							direction=(direction+1)*-1;
						}
						// reverse follows the forward flag, not the sign of the speed, so a
						// reversing train at progress 0 still sends with reverse 1.
						int reverse=dccActivity.trainList[trainIndex].isForward()?0:1;
						sendTrainCommand(currentIndex,currentAddress,(char)direction,controlByte1,controlByte2,controlByte3,reverse);
						// Make this train the one whose engine sound plays.
						if(!dccActivity.trainList[trainIndex].isSoundSelected())
						{
							// This only happens on the first change after another train had the
							// sound. Every other active train is deselected, so at most one active
							// train stays selected. Every index in dccTrainPageIndex must hold a
							// non-null train to be deselected; the loop below skips empty slots.
							dccActivity.trainList[trainIndex].setSoundSelected(true);
							for(int listIndex=0;listIndex<dccActivity.dccTrainPageIndex.size();listIndex++)
							{
								int otherIndex=dccActivity.dccTrainPageIndex.get(listIndex).intValue();
								if(dccActivity.trainList[otherIndex]==null) continue;
								if(trainIndex!=otherIndex)
								{
									dccActivity.trainList[otherIndex].setSoundSelected(false);
								}
							}
							// The shared player is stopped before its sound set changes.
							// movingSound 1 and 2 choose the two 7-sound sets; any other value
							// loads nothing here.
							ControllerState.getInstance().getEngineSound().stop();
							if(dccActivity.trainList[trainIndex].getMovingSound()==1)
							{
								ControllerState.getInstance().getEngineSound().loadSounds("SL_",7,DccFragment.this.getActivity());
							}
							else if(dccActivity.trainList[trainIndex].getMovingSound()==2)
							{
								ControllerState.getInstance().getEngineSound().loadSounds("commuter_car_",7,DccFragment.this.getActivity());
							}
						}
						// movingSound 0 means no engine sound: the coder output state, the gain
						// level and the player are left alone.
						if(dccActivity.trainList[trainIndex].getMovingSound()!=0)
						{
							// This runs after sendTrainCommand, so for sound-enabled trains the
							// output state ends at 1 even if the send set it to 0.
							ControllerState.getInstance().getCoder().setOutputState(1);
							// At progress 6 the ratio is 0.2, giving 0.04 for the quadratic curve,
							// 0.2 for the linear one and about 0.447 for the square root.
							float ratio=progress/30.0F;
							double pow;
							if(soundCurve==0)
							{
								pow=Math.pow(ratio,2.0);
							}
							else if(soundCurve==1)
							{
								pow=Math.pow(ratio,1.0);
							}
							else
							{
								pow=Math.pow(ratio,0.5);
							}
							// The train's sound sync value is passed to the player as its pitch
							// argument.
							float pitch=dccActivity.trainList[trainIndex].getSoundSync();
							// The curve value is stored in ControllerState before the player
							// update.
							ControllerState.getInstance().setGainLevel(pow);
							if(ControllerState.getInstance().getEngineSound()!=null)
							{
								// Volume is reapplied on every change, so the player follows
								// whichever train moved last.
								ControllerState.getInstance().getEngineSound().setVolume(dccActivity.trainList[trainIndex].getSoundVolume());
								double position=progress/30.0;
								// Progress 0 stops the player only while it is marked running, so
								// repeated zeros cause one update and one stop; any other progress
								// marks it running and updates position, gain and pitch.
								if(progress==0)
								{
									if(ControllerState.getInstance().isEngineSoundRunning())
									{
										ControllerState.getInstance().setEngineSoundRunning(false);
										ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
										ControllerState.getInstance().getEngineSound().stop();
									}
								}
								else
								{
									if(!ControllerState.getInstance().isEngineSoundRunning())
									{
										ControllerState.getInstance().setEngineSoundRunning(true);
									}
									ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
								}
							}
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
		}
		else if(panelIndex==1)
		{
			// Slot 1 repeats the slot 0 wiring with the panel1 fields; pages at positions 1, 4, 7
			// and so on reach this branch.
			panel1ForwardButton=(Button)rootView.findViewById(R.id.dccforward);
			ViewGroup.LayoutParams params=panel1ForwardButton.getLayoutParams();
			params.width=dccActivity.screenWidth/6;
			params.height=dccActivity.screenWidth/6;
			panel1ForwardButton.setLayoutParams(params);
			panel1ForwardButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					panel1ForwardButton.setBackgroundResource(R.drawable.dccforwardon);
					// As in slot 0, this reads panel1ReverseButton at click time; the field is
					// assigned later in this same branch.
					panel1ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
					if(dccActivity.trainList[trainIndex]!=null)
					{
						dccActivity.trainList[trainIndex].setForward(true);
						dccActivity.trainList[trainIndex].setReverse(false);
						changeDirection(trainIndex,true);
					}
				}
			});

			panel1ReverseButton=(Button)rootView.findViewById(R.id.dccreverse);
			ViewGroup.LayoutParams reverseParams=panel1ReverseButton.getLayoutParams();
			reverseParams.width=dccActivity.screenWidth/6;
			reverseParams.height=dccActivity.screenWidth/6;
			panel1ReverseButton.setLayoutParams(reverseParams);
			panel1ReverseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					panel1ForwardButton.setBackgroundResource(R.drawable.dccforwardoff);
					panel1ReverseButton.setBackgroundResource(R.drawable.dccreverseon);
					if(dccActivity.trainList[trainIndex]!=null)
					{
						dccActivity.trainList[trainIndex].setReverse(true);
						dccActivity.trainList[trainIndex].setForward(false);
						changeDirection(trainIndex,false);
					}
				}
			});
			panel1SpeedMeter=(RelativeLayout)rootView.findViewById(R.id.dccspeedbarbg);
			panel1SpeedBar = (VerticalSeekBar) rootView.findViewById(R.id.verticalDccSeekbar);
			// Set before the train check, as in slot 0.
			panel1Bound=true;
			if(dccActivity.trainList[trainIndex]!=null)
			{
				setDirectionButtonBackgrounds(panel1ForwardButton,panel1ReverseButton,trainIndex);
				initSpeedBar(panel1SpeedBar,panel1SpeedMeter,trainIndex);
			}
			panel1SpeedBar.setThumb(scaledThumb);
			panel1SpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
				{
					if(dccActivity.trainList[trainIndex]!=null)
					{
						showSpeedMeter(progress,panel1SpeedMeter);
						dccActivity.trainList[trainIndex].setSpeed(progress);
						currentIndex=trainIndex;
						currentAddress=dccActivity.trainList[trainIndex].getAddress();
						// Example: progress 10 gives 1270 / 30 = 42; a reversing train stores -42
						// and sends 42 | 0x80 = 170, a forward one sends 41.
						direction=progress*127/30;
						if(dccActivity.trainList[trainIndex].isReverse())
						{
							direction=direction*-1;
						}
						controlByte1=dccActivity.trainList[trainIndex].getFunctionGroup1();
						controlByte2=dccActivity.trainList[trainIndex].getFunctionGroup2();
						controlByte3=dccActivity.trainList[trainIndex].getFunctionGroup3();
						dccActivity.trainList[trainIndex].setSpeed(direction);
						if(direction<=0)
						{
							direction=direction*-1;
							direction=direction|0x80;
						}
						else
						{
							direction=direction*-1;
							direction=(direction+1)*-1;
						}
						// 0 for a forward train and 1 otherwise.
						int reverse=dccActivity.trainList[trainIndex].isForward()?0:1;
						sendTrainCommand(currentIndex,currentAddress,(char)direction,controlByte1,controlByte2,controlByte3,reverse);
						// Make this train the one whose engine sound plays.
						if(!dccActivity.trainList[trainIndex].isSoundSelected())
						{
							// The first change on a train that does not own the sound takes it
							// over and deselects every other paged train, skipping empty slots.
							dccActivity.trainList[trainIndex].setSoundSelected(true);
							for(int listIndex=0;listIndex<dccActivity.dccTrainPageIndex.size();listIndex++)
							{
								int otherIndex=dccActivity.dccTrainPageIndex.get(listIndex).intValue();
								if(dccActivity.trainList[otherIndex]==null) continue;
								if(trainIndex!=otherIndex)
								{
									dccActivity.trainList[otherIndex].setSoundSelected(false);
								}
							}
							ControllerState.getInstance().getEngineSound().stop();
							if(dccActivity.trainList[trainIndex].getMovingSound()==1)
							{
								ControllerState.getInstance().getEngineSound().loadSounds("SL_",7,DccFragment.this.getActivity());
							}
							else if(dccActivity.trainList[trainIndex].getMovingSound()==2)
							{
								ControllerState.getInstance().getEngineSound().loadSounds("commuter_car_",7,DccFragment.this.getActivity());
							}
						}
						if(dccActivity.trainList[trainIndex].getMovingSound()!=0)
						{
							ControllerState.getInstance().getCoder().setOutputState(1);
							// At progress 24 the ratio is 0.8, giving 0.64, 0.8 or about 0.894 for
							// the three curves.
							float ratio=progress/30.0F;
							double pow;
							if(soundCurve==0)
							{
								pow=Math.pow(ratio,2.0);
							}
							else if(soundCurve==1)
							{
								pow=Math.pow(ratio,1.0);
							}
							else
							{
								pow=Math.pow(ratio,0.5);
							}
							float pitch=dccActivity.trainList[trainIndex].getSoundSync();
							ControllerState.getInstance().setGainLevel(pow);
							if(ControllerState.getInstance().getEngineSound()!=null)
							{
								ControllerState.getInstance().getEngineSound().setVolume(dccActivity.trainList[trainIndex].getSoundVolume());
								double position=progress/30.0;
								// Same stop and update rule for the shared player as in slot 0.
								if(progress==0)
								{
									if(ControllerState.getInstance().isEngineSoundRunning())
									{
										ControllerState.getInstance().setEngineSoundRunning(false);
										ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
										ControllerState.getInstance().getEngineSound().stop();
									}
								}
								else
								{
									if(!ControllerState.getInstance().isEngineSoundRunning())
									{
										ControllerState.getInstance().setEngineSoundRunning(true);
									}
									ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
								}
							}
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
		}
		else
		{
			// Every panelIndex other than 0 and 1 lands here; instantiateItem passes position % 3,
			// so this is slot 2.
			panel2ForwardButton=(Button)rootView.findViewById(R.id.dccforward);
			ViewGroup.LayoutParams params=panel2ForwardButton.getLayoutParams();
			params.width=dccActivity.screenWidth/6;
			params.height=dccActivity.screenWidth/6;
			panel2ForwardButton.setLayoutParams(params);
			panel2ForwardButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					panel2ForwardButton.setBackgroundResource(R.drawable.dccforwardon);
					panel2ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
					if(dccActivity.trainList[trainIndex]!=null)
					{
						dccActivity.trainList[trainIndex].setForward(true);
						dccActivity.trainList[trainIndex].setReverse(false);
						changeDirection(trainIndex,true);
					}
				}
			});
			panel2ReverseButton=(Button)rootView.findViewById(R.id.dccreverse);
			ViewGroup.LayoutParams reverseParams=panel2ReverseButton.getLayoutParams();
			reverseParams.width=dccActivity.screenWidth/6;
			reverseParams.height=dccActivity.screenWidth/6;
			panel2ReverseButton.setLayoutParams(reverseParams);
			panel2ReverseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					panel2ForwardButton.setBackgroundResource(R.drawable.dccforwardoff);
					panel2ReverseButton.setBackgroundResource(R.drawable.dccreverseon);
					if(dccActivity.trainList[trainIndex]!=null)
					{
						dccActivity.trainList[trainIndex].setReverse(true);
						dccActivity.trainList[trainIndex].setForward(false);
						changeDirection(trainIndex,false);
					}
				}
			});
			panel2SpeedMeter=(RelativeLayout)rootView.findViewById(R.id.dccspeedbarbg);
			panel2SpeedBar = (VerticalSeekBar) rootView.findViewById(R.id.verticalDccSeekbar);
			// Set before the train check, as in the other slots.
			panel2Bound=true;
			if(dccActivity.trainList[trainIndex]!=null)
			{
				setDirectionButtonBackgrounds(panel2ForwardButton,panel2ReverseButton,trainIndex);
				initSpeedBar(panel2SpeedBar,panel2SpeedMeter,trainIndex);
			}
			panel2SpeedBar.setThumb(scaledThumb);
			panel2SpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
				{
					if(dccActivity.trainList[trainIndex]!=null)
					{
						showSpeedMeter(progress,panel2SpeedMeter);
						dccActivity.trainList[trainIndex].setSpeed(progress);
						currentIndex=trainIndex;
						currentAddress=dccActivity.trainList[trainIndex].getAddress();
						// Example: progress 30 gives 127; a forward train sends 126 and a
						// reversing one 127 | 0x80 = 255.
						direction=progress*127/30;
						if(dccActivity.trainList[trainIndex].isReverse())
						{
							direction=direction*-1;
						}
						controlByte1=dccActivity.trainList[trainIndex].getFunctionGroup1();
						controlByte2=dccActivity.trainList[trainIndex].getFunctionGroup2();
						controlByte3=dccActivity.trainList[trainIndex].getFunctionGroup3();
						dccActivity.trainList[trainIndex].setSpeed(direction);
						if(direction<=0)
						{
							direction=direction*-1;
							direction=direction|0x80;
						}
						else
						{
							direction=direction*-1;
							direction=(direction+1)*-1;
						}
						// 0 for a forward train and 1 otherwise.
						int reverse=dccActivity.trainList[trainIndex].isForward()?0:1;
						sendTrainCommand(currentIndex,currentAddress,(char)direction,controlByte1,controlByte2,controlByte3,reverse);
						// Make this train the one whose engine sound plays.
						if(!dccActivity.trainList[trainIndex].isSoundSelected())
						{
							// Takes over the sound as in the other slots; empty slots are skipped
							// in the deselection loop.
							dccActivity.trainList[trainIndex].setSoundSelected(true);
							for(int listIndex=0;listIndex<dccActivity.dccTrainPageIndex.size();listIndex++)
							{
								int otherIndex=dccActivity.dccTrainPageIndex.get(listIndex).intValue();
								if(dccActivity.trainList[otherIndex]==null) continue;
								if(trainIndex!=otherIndex)
								{
									dccActivity.trainList[otherIndex].setSoundSelected(false);
								}
							}
							ControllerState.getInstance().getEngineSound().stop();
							if(dccActivity.trainList[trainIndex].getMovingSound()==1)
							{
								ControllerState.getInstance().getEngineSound().loadSounds("SL_",7,DccFragment.this.getActivity());
							}
							else if(dccActivity.trainList[trainIndex].getMovingSound()==2)
							{
								ControllerState.getInstance().getEngineSound().loadSounds("commuter_car_",7,DccFragment.this.getActivity());
							}
						}
						if(dccActivity.trainList[trainIndex].getMovingSound()!=0)
						{
							ControllerState.getInstance().getCoder().setOutputState(1);
							// At progress 3 the ratio is 0.1, giving 0.01, 0.1 or about 0.316 for
							// the three curves.
							float ratio=progress/30.0F;
							double pow;
							if(soundCurve==0)
							{
								pow=Math.pow(ratio,2.0);
							}
							else if(soundCurve==1)
							{
								pow=Math.pow(ratio,1.0);
							}
							else
							{
								pow=Math.pow(ratio,0.5);
							}
							float pitch=dccActivity.trainList[trainIndex].getSoundSync();
							ControllerState.getInstance().setGainLevel(pow);
							if(ControllerState.getInstance().getEngineSound()!=null)
							{
								ControllerState.getInstance().getEngineSound().setVolume(dccActivity.trainList[trainIndex].getSoundVolume());
								double position=progress/30.0;
								// Same stop and update rule for the shared player as in the other
								// slots.
								if(progress==0)
								{
									if(ControllerState.getInstance().isEngineSoundRunning())
									{
										ControllerState.getInstance().setEngineSoundRunning(false);
										ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
										ControllerState.getInstance().getEngineSound().stop();
									}
								}
								else
								{
									if(!ControllerState.getInstance().isEngineSoundRunning())
									{
										ControllerState.getInstance().setEngineSoundRunning(true);
									}
									ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
								}
							}
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
		}
	}

/**
 * DCCコントローラーフラグメント
 */
    /**
     * Fills in the function rows for train trainIndex from two parallel lists: functionNumbers holds function
     * numbers and functionIcons holds the icon at the same position. trainList[trainIndex] must be
     * non-null, and its name and state lists must reach every listed function number.
     */
    private void setupPanel0Functions(View dccView, ArrayList<Integer> functionNumbers,ArrayList<Integer> functionIcons, int trainIndex){
        // The non-short-circuit | evaluates both size tests; a list of 1 to 13 entries is
        // processed, and an empty or longer list binds nothing.
        if((functionNumbers.size()==0|functionNumbers.size()>13)==false){
            int k = 0;
            while (k < functionNumbers.size()) {
                // The function number chooses the fixed row ids and the index into the train's
                // labels and states.
                int functionNumber = functionNumbers.get(k); //機能ボタン番号
                // This uses the same k as the number list, so an icon list shorter than the number
                // list throws IndexOutOfBoundsException.
                int icon = functionIcons.get(k);
                // Numbers outside 0 to 12 match no case and are ignored. A number listed twice is
                // set up twice and the later icon wins, because the fields and the listener are
                // overwritten.
                switch (functionNumber) {
                    case 0: //機能ボタン０
                        // Views are found inside dccView, the page being built, so each page gets
                        // its own views even though every page of slot 0 shares these fields.
                        panel0FunctionLabel0 = (TextView) dccView.findViewById(R.id.f0text1);
                        setFunctionLabel(panel0FunctionLabel0, 0);
                        panel0FunctionName0 = (TextView) dccView.findViewById(R.id.dccf0textview);
                        // The label list is indexed by function number and cast to CharSequence
                        // for setText.
                        panel0FunctionName0.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(0));
                        panel0FunctionButton0 = (Button) dccView.findViewById(R.id.dccf0btn);
                        // The state entry is unboxed, so a null entry throws NullPointerException.
                        // State 0 takes its background from setFunctionBackground. Any other state
                        // changes the background only for icons 0, 1 and 11; otherwise the
                        // layout's background stays. Every case below follows the same steps.
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(0)) == 0) {
                            setFunctionBackground(panel0FunctionButton0, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            // The icon value, not the function number, picks the drawable here,
                            // so icon 11 gives the dccf11bg1 background on any button.
                            setFunctionButtonBackground(panel0FunctionButton0, icon);
                        }
                        // The icon, not the function number, is passed as bindFunctionButton's
                        // flag, so the click animation follows the icon.
                        bindFunctionButton(0, panel0FunctionButton0, trainIndex, icon);
                        break;
                    case 1: //機能ボタン１
                        panel0FunctionLabel1 = (TextView) dccView.findViewById(R.id.f1text1);
                        setFunctionLabel(panel0FunctionLabel1, 1);
                        panel0FunctionName1 = (TextView) dccView.findViewById(R.id.dccf1textview);
                        panel0FunctionName1.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(1));
                        panel0FunctionButton1 = (Button) dccView.findViewById(R.id.dccf1btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(1)) == 0) {
                            setFunctionBackground(panel0FunctionButton1, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton1, icon);
                        }
                        bindFunctionButton(1, panel0FunctionButton1, trainIndex, icon);
                        break;
                    case 2: //機能ボタン２
                        panel0FunctionLabel2 = (TextView) dccView.findViewById(R.id.f2text1);
                        setFunctionLabel(panel0FunctionLabel2, 2);
                        panel0FunctionName2 = (TextView) dccView.findViewById(R.id.dccf2textview);
                        panel0FunctionName2.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(2));
                        panel0FunctionButton2 = (Button) dccView.findViewById(R.id.dccf2btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(2)) == 0) {
                            setFunctionBackground(panel0FunctionButton2, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton2, icon);
                        }
                        bindFunctionButton(2, panel0FunctionButton2, trainIndex, icon);
                        break;
                    case 3: //機能ボタン３
                        panel0FunctionLabel3 = (TextView) dccView.findViewById(R.id.f3text1);
                        setFunctionLabel(panel0FunctionLabel3, 3);
                        panel0FunctionName3 = (TextView) dccView.findViewById(R.id.dccf3textview);
                        panel0FunctionName3.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(3));
                        panel0FunctionButton3 = (Button) dccView.findViewById(R.id.dccf3btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(3)) == 0) {
                            setFunctionBackground(panel0FunctionButton3, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton3, icon);
                        }
                        bindFunctionButton(3, panel0FunctionButton3, trainIndex, icon);
                        break;
                    case 4: //機能ボタン４
                        panel0FunctionLabel4 = (TextView) dccView.findViewById(R.id.f4text1);
                        setFunctionLabel(panel0FunctionLabel4, 4);
                        panel0FunctionName4 = (TextView) dccView.findViewById(R.id.dccf4textview);
                        panel0FunctionName4.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(4));
                        panel0FunctionButton4 = (Button) dccView.findViewById(R.id.dccf4btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(4)) == 0) {
                            setFunctionBackground(panel0FunctionButton4, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton4, icon);
                        }
                        bindFunctionButton(4, panel0FunctionButton4, trainIndex, icon);
                        break;
                    case 5: //機能ボタン５
                        panel0FunctionLabel5 = (TextView) dccView.findViewById(R.id.f5text1);
                        setFunctionLabel(panel0FunctionLabel5, 5);
                        panel0FunctionName5 = (TextView) dccView.findViewById(R.id.dccf5textview);
                        panel0FunctionName5.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(5));
                        panel0FunctionButton5 = (Button) dccView.findViewById(R.id.dccf5btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(5)) == 0) {
                            setFunctionBackground(panel0FunctionButton5, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton5, icon);
                        }
                        bindFunctionButton(5, panel0FunctionButton5, trainIndex, icon);
                        break;
                    case 6: //機能ボタン６
                        panel0FunctionLabel6 = (TextView) dccView.findViewById(R.id.f6text1);
                        setFunctionLabel(panel0FunctionLabel6, 6);
                        panel0FunctionName6 = (TextView) dccView.findViewById(R.id.dccf6textview);
                        panel0FunctionName6.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(6));
                        panel0FunctionButton6 = (Button) dccView.findViewById(R.id.dccf6btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(6)) == 0) {
                            setFunctionBackground(panel0FunctionButton6, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton6, icon);
                        }
                        bindFunctionButton(6, panel0FunctionButton6, trainIndex, icon);
                        break;
                    case 7: //機能ボタン７
                        panel0FunctionLabel7 = (TextView) dccView.findViewById(R.id.f7text1);
                        setFunctionLabel(panel0FunctionLabel7, 7);
                        panel0FunctionName7 = (TextView) dccView.findViewById(R.id.dccf7textview);
                        panel0FunctionName7.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(7));
                        panel0FunctionButton7 = (Button) dccView.findViewById(R.id.dccf7btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(7)) == 0) {
                            setFunctionBackground(panel0FunctionButton7, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton7, icon);
                        }
                        bindFunctionButton(7, panel0FunctionButton7, trainIndex, icon);
                        break;
                    case 8: //機能ボタン８
                        panel0FunctionLabel8 = (TextView) dccView.findViewById(R.id.f8text1);
                        setFunctionLabel(panel0FunctionLabel8, 8);
                        panel0FunctionName8 = (TextView) dccView.findViewById(R.id.dccf8textview);
                        panel0FunctionName8.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(8));
                        panel0FunctionButton8 = (Button) dccView.findViewById(R.id.dccf8btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(8)) == 0) {
                            setFunctionBackground(panel0FunctionButton8, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton8, icon);
                        }
                        bindFunctionButton(8, panel0FunctionButton8, trainIndex, icon);
                        break;
                    case 9: //機能ボタン９
                        panel0FunctionLabel9 = (TextView) dccView.findViewById(R.id.f9text1);
                        setFunctionLabel(panel0FunctionLabel9, 9);
                        panel0FunctionName9 = (TextView) dccView.findViewById(R.id.dccf9textview);
                        panel0FunctionName9.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(9));
                        panel0FunctionButton9 = (Button) dccView.findViewById(R.id.dccf9btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(9)) == 0) {
                            setFunctionBackground(panel0FunctionButton9, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton9, icon);
                        }
                        bindFunctionButton(9, panel0FunctionButton9, trainIndex, icon);
                        break;
                    case 10: //機能ボタン１０
                        panel0FunctionLabel10 = (TextView) dccView.findViewById(R.id.f10text1);
                        setFunctionLabel(panel0FunctionLabel10, 10);
                        panel0FunctionName10 = (TextView) dccView.findViewById(R.id.dccf10textview);
                        panel0FunctionName10.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(10));
                        panel0FunctionButton10 = (Button) dccView.findViewById(R.id.dccf10btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(10)) == 0) {
                            setFunctionBackground(panel0FunctionButton10, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton10, icon);
                        }
                        bindFunctionButton(10, panel0FunctionButton10, trainIndex, icon);
                        break;
                    case 11: //機能ボタン１１
                        panel0FunctionLabel11 = (TextView) dccView.findViewById(R.id.f11text1);
                        setFunctionLabel(panel0FunctionLabel11, 11);
                        panel0FunctionName11 = (TextView) dccView.findViewById(R.id.dccf11textview);
                        panel0FunctionName11.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(11));
                        panel0FunctionButton11 = (Button) dccView.findViewById(R.id.dccf11btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(11)) == 0) {
                            setFunctionBackground(panel0FunctionButton11, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton11, icon);
                        }
                        bindFunctionButton(11, panel0FunctionButton11, trainIndex, icon);
                        break;
                    case 12: //機能ボタン１２
                        panel0FunctionLabel12 = (TextView) dccView.findViewById(R.id.f12text1);
                        setFunctionLabel(panel0FunctionLabel12, 12);
                        panel0FunctionName12 = (TextView) dccView.findViewById(R.id.dccf12textview);
                        panel0FunctionName12.setText((CharSequence) dccActivity.trainList[trainIndex].getLabels().get(12));
                        panel0FunctionButton12 = (Button) dccView.findViewById(R.id.dccf12btn);
                        if (((Integer) dccActivity.trainList[trainIndex].getFunctionOnStates().get(12)) == 0) {
                            setFunctionBackground(panel0FunctionButton12, icon);
                        } else if (icon == 0 | icon == 1 | icon == 11) {
                            setFunctionButtonBackground(panel0FunctionButton12, icon);
                        }
                        bindFunctionButton(12, panel0FunctionButton12, trainIndex, icon);
                        break;
                }
                // k advances after every entry, including unknown numbers, so numbers and icons
                // stay aligned.
                k++;
            }

        }
    }

    /**
     * サウンドストップボタンのクリックリスナーを設定
     *
     * @param button サウンドストップボタン
     */
    private void setSoundButtonClickListener(Button button) {
        // The listener toggles on ControllerState's power flag. When not on it sets the flag,
        // shows the on drawable and starts audio. When on it shows the off drawable and stops
        // every loco.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // All three sound-stop buttons are redrawn, since each page slot has its own
                // button and all must agree with the single power flag.
                if (!ControllerState.getInstance().isPowerOn()) {
                    ControllerState.getInstance().setPowerOn(true);
                    if (panel0SoundStopButton != null) {
                        panel0SoundStopButton.setBackgroundResource(R.drawable.soundstopon);
                    }
                    if (panel1SoundStopButton != null) {
                        panel1SoundStopButton.setBackgroundResource(R.drawable.soundstopon);
                    }
                    if (panel2SoundStopButton != null) {
                        panel2SoundStopButton.setBackgroundResource(R.drawable.soundstopon);
                    }
                    // 音声コーダーが未生成なら作成して初期化
                    if (ControllerState.getInstance().getCoder() == null) {
                        ControllerState.getInstance().setCoder(new ESAudioCoderModule.AudioCoder());
                        ControllerState.getInstance().getCoder().init(ControllerState.getInstance().getActivity());
                        ControllerState.getInstance().getCoder().setMode(0);
                    }
                    // start() runs even when the coder already existed, so every power-on restarts
                    // it.
                    ControllerState.getInstance().getCoder().start();
                    // If port has not connected after start, the error is shown, but the power
                    // flag and the on drawables stay set.
                    if (!ControllerState.getInstance().isAudioPortConnected()) {
                        showAudioPortError();
                    }
                } else {
                    if (panel0SoundStopButton != null) {
                        panel0SoundStopButton.setBackgroundResource(R.drawable.soundstopoff);
                    }
                    if (panel1SoundStopButton != null) {
                        panel1SoundStopButton.setBackgroundResource(R.drawable.soundstopoff);
                    }
                    if (panel2SoundStopButton != null) {
                        panel2SoundStopButton.setBackgroundResource(R.drawable.soundstopoff);
                    }
                    // stopAllLocos clears the power flag itself, and it stops the coder and
                    // releases the player only while the flag is still set.
                    stopAllLocos();
                }
            }
        });
    }

    /**
     * ファンクションボタンの背景を設定
     *
     * @param button ファンクションボタン
     * @param functionNumber 機能ボタン番号
     */
    private void setFunctionButtonBackground(Button button, int icon) {
        // Picks the on (bg1) drawable. Icons above 11 or negative leave the background unchanged;
        // every caller in this class passes only 0, 1 or 11.
        switch (icon) {
            case 0:
                button.setBackgroundResource(R.drawable.dccf0bg1);
                break;
            case 1:
                button.setBackgroundResource(R.drawable.dccf1bg1);
                break;
            case 2:
                button.setBackgroundResource(R.drawable.dccf2bg1);
                break;
            case 3:
                button.setBackgroundResource(R.drawable.dccf3bg1);
                break;
            case 4:
                button.setBackgroundResource(R.drawable.dccf4bg1);
                break;
            case 5:
                button.setBackgroundResource(R.drawable.dccf5bg1);
                break;
            case 6:
                button.setBackgroundResource(R.drawable.dccf6bg1);
                break;
            case 7:
                button.setBackgroundResource(R.drawable.dccf7bg1);
                break;
            case 8:
                button.setBackgroundResource(R.drawable.dccf8bg1);
                break;
            case 9:
                button.setBackgroundResource(R.drawable.dccf9bg1);
                break;
            case 10:
                button.setBackgroundResource(R.drawable.dccf10bg1);
                break;
            case 11:
                button.setBackgroundResource(R.drawable.dccf11bg1);
                break;
        }

    }

    /**
     * 前進・後退ボタンの背景を設定
     *
     * @param forwardButton 前進ボタン
     * @param reverseButton 後退ボタン
     * @param trainIndex インデックス
     */
    private void setDirectionButtonBackgrounds(Button forwardButton, Button reverseButton, int trainIndex) {
        // An empty slot leaves both buttons as they are.
        if (dccActivity.trainList[trainIndex] != null) {
            boolean forward = dccActivity.trainList[trainIndex].isForward();
            boolean reverse = dccActivity.trainList[trainIndex].isReverse();
            // When both flags are true nothing is redrawn. When neither is true forward is shown
            // selected, matching the forward default after a reset.
            if (!(forward & reverse)) {
                if (forward) {
                    forwardButton.setBackgroundResource(R.drawable.dccforwardon);
                    reverseButton.setBackgroundResource(R.drawable.dccreverseoff);
                } else if (reverse) {
                    forwardButton.setBackgroundResource(R.drawable.dccforwardoff);
                    reverseButton.setBackgroundResource(R.drawable.dccreverseon);
                } else {
                    forwardButton.setBackgroundResource(R.drawable.dccforwardon);
                    reverseButton.setBackgroundResource(R.drawable.dccreverseoff);
                }
            }
        }
    }

    /**
     * アイコンレイアウトのサイズを変更
     *
     * @param layout アイコンレイアウト
     */
    private void resizeFunctionLayout(LinearLayout layout) {
        // Each function row becomes a square a fifth of the screen width. At 1080 that is 216 by
        // 216, with left, top, right and bottom margins of 54, 21, 54 and 54, each truncated by
        // the int cast.
        int layoutWidth = dccActivity.screenWidth;
        // The cast needs the row's parent to use margin-capable layout params, or it throws
        // ClassCastException.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        layoutParams.width = (int) (layoutWidth * 0.2);
        layoutParams.height = (int) (layoutWidth * 0.2);
        layoutParams.setMargins(
                (int) (layoutWidth * 0.05),
                (int) (layoutWidth * 0.02),
                (int) (layoutWidth * 0.05),
                (int) (layoutWidth * 0.05)
        );
        layout.setLayoutParams(layoutParams);
    }

/**
 * One card per locomotive: name, address, picture, Forward/Reverse buttons and a 0..30 speed
 * slider. Moving the slider sends the speed through sendTrainCommand and drives the engine sound.
 */
	/**
	 * Builds one card for trainList[trainIndex] and appends it to column. forwardButtons, reverseButtons and
	 * speedBars must already exist, and each gains one entry per card in call order.
	 */
	private void addLocoCard(LinearLayout column, final int trainIndex) {
		LinearLayout.LayoutParams cardParams;
		LinearLayout cardLayout;

		// Every child view of the card is built from getContext(), so the fragment must be
		// attached.
		cardLayout = new LinearLayout(getContext());
		cardLayout.setOrientation(LinearLayout.VERTICAL);
		// Every size on the card is derived from cardHeight; with 500 the card is 500 high
		// with a bottom margin of 31 (500/16).
		cardParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				cardHeight);
		cardParams.setMargins(0, 0, 0, cardHeight / 16);
		cardLayout.setLayoutParams(cardParams);
		cardLayout.setBackgroundResource(R.drawable.accessoryitembg);

		// row1
		String locoName = dccActivity.trainList[trainIndex].getName();
		// Name and address rows are each cardHeight / 9 high, 55 pixels at 500, with a cardHeight
		// / 100 margin above the name and below the address.
		TextView nameView = new TextView(getContext());
		LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, cardHeight / 9);
		nameParams.setMargins(0, cardHeight / 100, 0, 0);
		nameView.setLayoutParams(nameParams);
		nameView.setGravity(Gravity.CENTER);
		nameView.setSingleLine(true);
		nameView.setText(locoName);
		nameView.setTextColor(Color.WHITE);
		cardLayout.addView(nameView);

		// row2
		int locoAddress = dccActivity.trainList[trainIndex].getAddress();
		TextView addressView = new TextView(getContext());
		LinearLayout.LayoutParams addrParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, cardHeight / 9);
		addrParams.setMargins(0, 0, 0, cardHeight / 100);
		addressView.setLayoutParams(addrParams);
		addressView.setGravity(Gravity.CENTER);
		addressView.setSingleLine(true);
		// The address is shown as the number between two string resources.
		addressView.setText(getString(R.string.AddressLand) + locoAddress
				+ getString(R.string.Address1));
		addressView.setTextColor(Color.LTGRAY);
		cardLayout.addView(addressView);

		Drawable locoIcon = null;
		// The non-short-circuit & evaluates isGalleryImageUsed() even when the image path is null.
		if (dccActivity.trainList[trainIndex].getGalleryImagePath() != null & dccActivity.trainList[trainIndex].isGalleryImageUsed()) {
			// The decoded bitmap is kept in cardImageBitmap, so each card overwrites the previous
			// card's reference. decodeFile returns null for an unreadable file, which leaves the
			// drawable empty.
			cardImageBitmap = BitmapFactory.decodeFile(dccActivity.trainList[trainIndex].getGalleryImagePath(), 
			ControllerState.getInstance().getBitmapOptions());
			locoIcon = new BitmapDrawable(cardImageBitmap);

		} else {
			// Without a gallery image the icon path is resolved as a resource name in this
			// package, with the default car image when the path is null. getIdentifier returns 0
			// for an unknown name, and getDrawable then throws Resources.NotFoundException.
			String iconPath = dccActivity.trainList[trainIndex].getIconPath();
			String uri = iconPath == null ? "@drawable/multifcarimg_default" : iconPath;

			int imageResource = getResources().getIdentifier(uri, null, getContext()
					.getPackageName());
			locoIcon = getResources().getDrawable(imageResource);
		}

		// The picture row is cardHeight / 3 high, 166 pixels at 500, stretched to fill with FIT_XY
		// inside a cardHeight / 50 padding.
		ImageView imageView = new ImageView(getContext());
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, cardHeight / 3);
		imgParams.setMargins(cardHeight / 16, cardHeight / 50, cardHeight / 25,
				cardHeight / 50);
		imageView.setLayoutParams(imgParams);
		imageView.setImageDrawable(locoIcon);
		imageView.setScaleType(ScaleType.FIT_XY);
		imageView.setPadding(cardHeight / 50, cardHeight / 50, cardHeight / 50,
				cardHeight / 50);
		imageView.setBackgroundResource(R.drawable.dcccarbg);
		cardLayout.addView(imageView);

		// The Forward/Reverse row is cardHeight / 6 high with side margins of cardHeight / 10.
		LinearLayout rowButtons = new LinearLayout(getContext());
		rowButtons.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, cardHeight / 6);
		rowParams.setMargins(cardHeight / 10, cardHeight / 100, cardHeight / 10,
				cardHeight / 100);
		rowButtons.setLayoutParams(rowParams);

		LinearLayout.LayoutParams buttonParams = null;

		final Button locoForwardButton = new Button(getContext());

		final Button locoReverseButton = new Button(getContext());

		// Example: a screen width of 1080 gives 1080 / 150 = 7, doubled to 14 when
		// getScreenDensity() returns exactly 1.
		int buttonTextSize = ControllerState.getInstance().getScreenWidth() / 150;
		
		System.out.println("WHS 0 ButtonTextSize: "+buttonTextSize);
		if (ControllerState.getInstance().getScreenDensity() == 1) {
			buttonTextSize = (buttonTextSize * 2);
		}
		System.out.println("WHS uui: "+ControllerState.getInstance().getScreenDensity());
		System.out.println("WHS 1 ButtonTextSize: "+buttonTextSize);
		
		// Both buttons take MATCH_PARENT with weight 1, so they split the row evenly.
		buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		buttonParams.weight = 1;

		locoForwardButton.setLayoutParams(buttonParams);
		// The initial highlight comes from the train's stored flags, so a card built after a
		// rotation shows the saved direction.
		if (dccActivity.trainList[trainIndex].isForward()) {
			locoForwardButton.setBackgroundResource(R.drawable.dcclandbuttonbg_2);
			locoForwardButton.setTextColor(Color.BLACK);
		} else {
			locoForwardButton.setBackgroundResource(R.drawable.dcclandbuttonbg);
            locoForwardButton.setTextColor(0xFF2F6FA6);

		}
		locoForwardButton.setText("Forward");
		locoForwardButton.setTextSize(buttonTextSize);
		locoForwardButton.setGravity(Gravity.CENTER);
		locoForwardButton.setIncludeFontPadding(false);

		// The click only swaps the highlight; the direction itself is passed to changeDirection as
		// true for forward, false for reverse.
		locoForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View scrollview) {
				locoForwardButton.setBackgroundResource(R.drawable.dcclandbuttonbg_2);
				locoForwardButton.setTextColor(Color.BLACK);
				locoReverseButton.setBackgroundResource(R.drawable.dcclandbuttonbg);
                locoReverseButton.setTextColor(0xFF2F6FA6);

				changeDirection(trainIndex, true);
			}
		});
		rowButtons.addView(locoForwardButton);
		// Added in the same order as the speed bar below, which the stop-all listener relies on to
		// pair them by index.
		forwardButtons.add(locoForwardButton);

		buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		buttonParams.weight = 1;
		locoReverseButton.setLayoutParams(buttonParams);
		// The reverse highlight is read from isReverse independently of isForward, so both or
		// neither button can start highlighted.
		if (dccActivity.trainList[trainIndex].isReverse()) {
			locoReverseButton.setBackgroundResource(R.drawable.dcclandbuttonbg_2);
            locoReverseButton.setTextColor(Color.BLACK);

		} else {
			locoReverseButton.setBackgroundResource(R.drawable.dcclandbuttonbg);
            locoReverseButton.setTextColor(0xFF2F6FA6);

		}
		locoReverseButton.setText("Reverse");
		locoReverseButton.setTextSize(buttonTextSize);
		locoReverseButton.setGravity(Gravity.CENTER);
		locoReverseButton.setIncludeFontPadding(false);

		locoReverseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View scrollview) {
				locoReverseButton.setBackgroundResource(R.drawable.dcclandbuttonbg_2);
                locoReverseButton.setTextColor(Color.BLACK);

				locoForwardButton.setBackgroundResource(R.drawable.dcclandbuttonbg);
                locoForwardButton.setTextColor(0xFF2F6FA6);

				changeDirection(trainIndex, false);
			}
		});
		rowButtons.addView(locoReverseButton);
		reverseButtons.add(locoReverseButton);

		cardLayout.addView(rowButtons);

		SeekBar speedBar = new SeekBar(getContext());
		LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		trackParams.setMargins(cardHeight / 25, cardHeight / 25, cardHeight / 25,
				cardHeight / 25);
		speedBar.setLayoutParams(trackParams);

		// A white circle cardHeight / 10 across replaces the default thumb: 50 pixels at 500.
		ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
		thumb.setIntrinsicHeight(cardHeight / 10);
		thumb.setIntrinsicWidth(cardHeight / 10);
		thumb.getPaint().setColor(Color.WHITE);
		speedBar.setThumb(thumb);
		// The slider has 31 steps, 0 to 30, matching the scaling below and the meter images used
		// in portrait.
		speedBar.setMax(30);
		int speedValue = dccActivity.trainList[trainIndex].getSpeed();
		if (speedValue < 0) {
			speedValue *= -1;
		}

		// Rounded to the nearest step, so each speed the slider sends maps back to its step.
		int progressValue = (speedValue * 30 + 63) / 127;
		// setProgress runs before the listener is attached, so showing the stored speed sends no
		// command.
		speedBar.setProgress(progressValue);

		speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int realSpeed;
				// A train removed after the card was built makes every later move a no-op.
				if (dccActivity.trainList[trainIndex] == null) {
					return;
				}

				dccActivity.trainList[trainIndex].setSpeed(progress);

				currentIndex = trainIndex;
				currentAddress = dccActivity.trainList[trainIndex].getAddress();

				// Example: progress 21 gives 2667 / 30 = 88; a reversing train stores -88 and
				// sends 88 | 0x80 = 216, a forward one sends 87.
				direction = (progress * 127) / 30;
				if (dccActivity.trainList[trainIndex].isReverse()) {
					direction = direction * -1;
				}

				controlByte1 = dccActivity.trainList[trainIndex].getFunctionGroup1();
				controlByte2 = dccActivity.trainList[trainIndex].getFunctionGroup2();
				controlByte3 = dccActivity.trainList[trainIndex].getFunctionGroup3();

				dccActivity.trainList[trainIndex].setSpeed(direction);

				// non-positive speeds become magnitude | 0x80, positive ones speed - 1
				if (direction <= 0) {
					realSpeed = direction * -1;
					realSpeed = realSpeed | 0x80;
				} else {
					realSpeed = direction * -1;
					realSpeed = (realSpeed + 1) * -1;
				}
				// realSpeed is at most 255 here, so the char cast leaves it unchanged.
				direction = (char) realSpeed;

				// reverse starts at 1 and becomes 0 only for a forward train.
				int reverse = 1;
				if (dccActivity.trainList[trainIndex].isForward()) {
					reverse = 0;
				}

				sendTrainCommand(currentIndex, currentAddress, (char) direction, controlByte1,
						controlByte2, controlByte3, reverse);

				// The first movement of an inactive loco makes it the only active one among
				// dccTrainPageIndex and reloads the sound set. Type 1 and type 2 each load 7
				// sounds; any other type loads none after the reset.
				if (!dccActivity.trainList[trainIndex].isSoundSelected()) {
					dccActivity.trainList[trainIndex].setSoundSelected(true);
					for (int listIndex = 0; listIndex < dccActivity.dccTrainPageIndex.size(); listIndex++) {
						int otherIndex = dccActivity.dccTrainPageIndex.get(listIndex);
						if (dccActivity.trainList[otherIndex] == null) continue;
						if (trainIndex != otherIndex) {
							dccActivity.trainList[otherIndex].setSoundSelected(false);
						}
					}

					// This path calls release() on the shared player before loading the new set,
					// while the portrait sliders call stop().
					ControllerState.getInstance().getEngineSound()
							.release();
					if (dccActivity.trainList[trainIndex].getMovingSound() == 1) {
						ControllerState.getInstance().getEngineSound()
								.loadSounds("SL_", 7,
										getContext());
					} else if (dccActivity.trainList[trainIndex].getMovingSound() == 2) {
						ControllerState.getInstance().getEngineSound().loadSounds(
								"commuter_car_", 7, getContext());
					}

				}

				if (dccActivity.trainList[trainIndex].getMovingSound() != 0) {
					ControllerState.getInstance().getCoder().setOutputState(1);

					float ratio = progress;
					// ratio runs from 0 to 1. At progress 15 it is 0.5, giving a level of 0.25
					// (quadratic), 0.5 (linear) or about 0.707 (square root).
					ratio = ratio / 30;
					double pow;
					if (soundCurve == 0) {

						pow = Math.pow(ratio, 2);
					} else if (soundCurve == 1) {

						pow = Math.pow(ratio, 1);
					} else {
						pow = Math.pow(ratio, 0.5);
					}

					// The fourth player argument is always 1.0, the same value the portrait
					// sliders pass.
					double curveMode = 1.0f;
					float pitch = dccActivity.trainList[trainIndex].getSoundSync();
					ControllerState.getInstance().setGainLevel(pow);

					if (ControllerState.getInstance().getEngineSound() != null) {
						ControllerState.getInstance().getEngineSound().setVolume(
								dccActivity.trainList[trainIndex].getSoundVolume());

						double position = progress;
						position = position / 30.0;

						// Progress 0 stops the player only while it is marked running; any move
						// above 0 marks it running again.
						if (progress == 0) {
							if (ControllerState.getInstance().isEngineSoundRunning()) {
								ControllerState.getInstance().setEngineSoundRunning(false);
								ControllerState.getInstance().getEngineSound().update(position, pow, pitch, curveMode);
								ControllerState.getInstance().getEngineSound().stop();
							}
						} else {
							if (!ControllerState.getInstance().isEngineSoundRunning()) {
								ControllerState.getInstance().setEngineSoundRunning(true);
							}
							ControllerState.getInstance().getEngineSound().update(position, pow, pitch, curveMode);
						}
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		cardLayout.addView(speedBar);
		speedBars.add(speedBar);

		// The card joins the column after its slider is registered in speedBars.
		column.addView(cardLayout);
	}

	private void setFunctionLabel(TextView label, int function) {
		// Numbers outside 0 to 12 leave the label text unchanged.
		switch (function) {
			case   0: 	label.setText("Function 0"); 			break;
			case   1: 	label.setText("Function 1"); 			break;
			case   2: 	label.setText("Function 2"); 			break;
			case   3: 	label.setText("Function 3"); 			break;
			case   4: 	label.setText("Function 4"); 			break;
			case   5: 	label.setText("Function 5");  			break;
			case   6: 	label.setText("Function 6");  			break;
			case   7: 	label.setText("Function 7");  			break;
			case   8: 	label.setText("Function 8");  			break;
			case   9: 	label.setText("Function 9");  			break;
			case   10: 	label.setText("Function 10"); 			break;
			case   11: 	label.setText("Function 11"); 			break;
			case   12: 	label.setText("Function 12"); 			break;
		}
	}

	private void initSpeedBar(VerticalSeekBar speedBar, RelativeLayout meterLayout, int trainIndex) {
		// The stored speed is signed, so its magnitude is taken first.
		int speedValue = dccActivity.trainList[trainIndex].getSpeed();
		if (speedValue < 0) {
			speedValue *= -1;
		}
		
		// Converts a 0 to 127 speed back to a 0 to 30 step, rounding to nearest: 88 gives (2640 +
		// 63) / 127 = 21, the step that produced it, and 127 gives 30.
		int progressValue = (speedValue * 30 + 63) / 127;
		
		// Called by setupControls before the speed bar gets its listener, so this setProgress
		// sends nothing.
		speedBar.setProgress(progressValue);
		showSpeedMeter(progressValue, meterLayout);
		speedBar.setCurrent(progressValue);
	}

	private void addFunctionPanels(List<Integer> slotIndices) {
		// errorFlag becomes 1 for an empty list or one longer than 13; nothing is added then.
		int errorFlag = 0;
		if (slotIndices.size() == 0) {
			errorFlag = 1;
		}
		
		if (slotIndices.size() > 13) {
			errorFlag = errorFlag | 1;
		}
		
		if (errorFlag == 0) {
			// panels alternate between the two columns
			int side = 0;
			
			// The first recognised slot goes to leftFunctionColumn. Numbers outside 0..12 are skipped and
			// do not flip the side. Adding a panel that already has a parent makes addView throw,
			// so a slot must not repeat or be added twice across calls.
			for (int i = 0; i < slotIndices.size(); i++) {
				// Example: slots [0, 5, 9] put row 0 in the left column, row 5 in the right one
				// and row 9 in the left one.
				int slot = slotIndices.get(i);
				switch (slot) {
					case 0:
						if (side==0) {
							leftFunctionColumn.addView(functionLayout0);
							side = 1;
	         	        } else {    
	         	        	rightFunctionColumn.addView(functionLayout0);
	         	        	side = 0;
	         	        }
						break;
	         		
					case 1:
						if(side==0){
	         	            leftFunctionColumn.addView(functionLayout1);
	         	            side=1;
	         	        }
	         	        else{    
	         	        	rightFunctionColumn.addView(functionLayout1);    
	         	        	side=0;
	         	        }
						break;
	         		
	         	case 2:
	         		if(side==0){
	         	            leftFunctionColumn.addView(functionLayout2);
	         	            side=1;
	         	        }
	         	        else{    
	         	        	rightFunctionColumn.addView(functionLayout2);
	         	        	side=0;
	         	        }
						break;
	         		
	         	case 3:
	         		if(side==0){
	         	   		leftFunctionColumn.addView(functionLayout3);
	         	   		side=1;
	         	    }
	         	    else{    
	         	    	rightFunctionColumn.addView(functionLayout3);
	         	    	side=0;
	         	    }
						break;
	         		
	         	case 4:
	         		if(side==0){
	         	   		leftFunctionColumn.addView(functionLayout4);
	         	   		side=1;
	         	    }
	         	    else{    
	         	    	rightFunctionColumn.addView(functionLayout4);
	         	    	side=0;
	         	    }
						break;
	         		
	         	case 5:
	         		if(side==0){
	         	            leftFunctionColumn.addView(functionLayout5);
	         	            side=1;
	         	        }
	         	        else{    
	         	        	rightFunctionColumn.addView(functionLayout5);
	         	        	side=0;
	         	        }
						break;
	         		
	         	case 6:
	         		if(side==0){
	         	   		leftFunctionColumn.addView(functionLayout6);
	         	   		side=1;
	         	    }
	         	    else{    
	         	    	rightFunctionColumn.addView(functionLayout6);
	         	    	side=0;
	         	    }
						break;
	         		
	         	case 7:
	         		if(side==0){
	         	   		leftFunctionColumn.addView(functionLayout7);
	         	   		side=1;
	         	    }
	         	    else{    
	         	    	rightFunctionColumn.addView(functionLayout7);
	         	    	side=0;
	         	    }
						break;
	         		
	         	case 8:
	         		if(side==0){
	         	   		leftFunctionColumn.addView(functionLayout8);
	         	   		side=1;
	         	    }
	         	    else{    
	         	    	rightFunctionColumn.addView(functionLayout8);
	         	    	side=0;
	         	    }
						break;
	         		
	         	case 9:
					if (side==0) {
						leftFunctionColumn.addView(functionLayout9);
						side=1;
	                 } else {    
	             	 	rightFunctionColumn.addView(functionLayout9);
	             	 	side=0;
	                }
					break;
	         		
	         	case 10:
					if (side==0) {
	             	 	leftFunctionColumn.addView(functionLayout10);
	             	 	side=1;
	         	    } else {    
	         	    	rightFunctionColumn.addView(functionLayout10);
	         	    	side=0;
	         	    }
					break;
	         		
				case 11:
					if (side==0) {
			        	leftFunctionColumn.addView(functionLayout11);
			        	side=1;
			    	} else {    
			    		rightFunctionColumn.addView(functionLayout11);
			    		side=0;
			    	}
					break;
	         		
	         	case 12:
	         		if(side==0){
	         	            leftFunctionColumn.addView(functionLayout12);
	         	            side=1;
	         	    }
	         	    else{    
	         	    	rightFunctionColumn.addView(functionLayout12);
	         	    	side=0;
	         	    }
					break;
				}//end switch
			}//end for
		}//end if
	}//end addFunctionPanels

	private void loadSettings() {
        // Reads DCOperationSetting.srl as a list of objects; only index 1 is used, as soundCurve.
        // A shorter list or any read failure leaves soundCurve at its previous value, 0 for a new
        // fragment.
        ArrayList<Object> objectList = new ArrayList<Object>();
        ObjectInputStream readStream;
        FileInputStream fis = null;
        
        try {
        	fis = new FileInputStream(new File(getContext()
        			.getFilesDir(), "")
                    + File.separator + "DCOperationSetting.srl");
        	
        	readStream = new ObjectInputStream(fis);
        	objectList = (ArrayList<Object>) readStream.readObject();
        	if (objectList.size() >= 2) {
        		soundCurve = (Integer)objectList.get(1);
        	}
        	// Closing the object stream also closes fis; fis is not nulled, so the finally block
        	// closes it again, which has no effect on a closed stream.
        	readStream.close();
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) try { fis.close(); } catch (IOException e) {}
		}
	}

	private void resetControls() {
		// Train data is reset before the widgets, so the slider listeners fired by setProgress(0)
		// below read the forward flag and default function groups already in place.
		resetting = true;
		// Only paged trains are reset; other array slots keep their data.
		for (int i = 0; i < dccActivity.dccTrainPageIndex.size(); i++) {
			
			int index = dccActivity.dccTrainPageIndex.get(i);
			
			// Empty slots in dccTrainPageIndex are skipped.
			if (dccActivity.trainList[index] == null) {
				continue;
			}
			
			dccActivity.trainList[index].setSpeed(0);
			dccActivity.trainList[index].setForward(true);
			dccActivity.trainList[index].setReverse(false);
			// These three group values match the defaults in loadTrains and the ones that
			// stopAllLocos sends.
			dccActivity.trainList[index].setFunctionGroup1('\u9680');
			dccActivity.trainList[index].setFunctionGroup2('\u4430');
			dccActivity.trainList[index].setFunctionGroup3('\u1d20');
			dccActivity.trainList[index].setSoundSelected(false);

			dccActivity.trainList[index].pageNumbers.clear();
			for (int s = 0; s < 13; s++) {
				dccActivity.trainList[index].pageNumbers.add(0);
			}
		}
		
		// Only bound slots are touched, since their direction buttons, speed bar and meter are
		// null until setupControls runs.
		if (panel0Bound) {
			panel0ForwardButton.setBackgroundResource(R.drawable.dccforwardon);
			panel0ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
			
			// Function number 0..12 maps in order to buttons panel0FunctionButton0..12; numbers outside that range and buttons
			// not yet created are skipped.
			for (int index = 0; index < panel0FunctionNumbers.size(); index++) {
				// The number and icon lists were copied together by instantiateItem, so the same
				// index pairs them.
				int functionNumber = panel0FunctionNumbers.get(index);
				int icon = panel0FunctionIcons.get(index);
	
				switch (functionNumber) {
					case 0: if (panel0FunctionButton0 != null) {
								setFunctionBackground(panel0FunctionButton0, icon);
							}
						break;
							
					case 1: if (panel0FunctionButton1 != null) {
								setFunctionBackground(panel0FunctionButton1, icon);
							}
						break;
								
					case 2: if(panel0FunctionButton2 != null) {
								setFunctionBackground(panel0FunctionButton2, icon);
							}
						break;
								
					case 3: if (panel0FunctionButton3 != null) {
								setFunctionBackground(panel0FunctionButton3, icon);
							}
						break;
								
					case 4: if (panel0FunctionButton4 != null) {
								setFunctionBackground(panel0FunctionButton4, icon);
							}
						break;
								
					case 5: if (panel0FunctionButton5 != null) {
								setFunctionBackground(panel0FunctionButton5, icon);
							}
						break;
								
					case 6: if (panel0FunctionButton6 != null) {
								setFunctionBackground(panel0FunctionButton6, icon);
							}
						break;
								
					case 7: if (panel0FunctionButton7 != null) {
								setFunctionBackground(panel0FunctionButton7, icon);
							}
						break;
								
					case 8: if (panel0FunctionButton8 != null) {
								setFunctionBackground(panel0FunctionButton8, icon);
							}
						break;
								
					case 9: if (panel0FunctionButton9 != null) {
								setFunctionBackground(panel0FunctionButton9, icon);
							}
						break;
								
					case 10: if (panel0FunctionButton10 != null) {
								 setFunctionBackground(panel0FunctionButton10, icon);
							 }
						break;
								
					case 11: if(panel0FunctionButton11 != null) {
								 setFunctionBackground(panel0FunctionButton11, icon);
							 }
						break;
								
					case 12: if (panel0FunctionButton12 != null) {
								 setFunctionBackground(panel0FunctionButton12, icon);
							}
						break;
					}
				}
				
				// setProgress(0) runs the slider listener when the bar was not already at 0,
				// sending a stop speed for that page's train; the meter is then set directly as
				// well.
				panel0SpeedBar.setProgress(0);
				showSpeedMeter(0, panel0SpeedMeter);
				panel0SpeedBar.setCurrent(0);
		}
		
		// Slot 1 repeats the slot 0 reset with its own fields and lists.
		if (panel1Bound) {
			panel1ForwardButton.setBackgroundResource(R.drawable.dccforwardon);
			panel1ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
			
			// Function number 0..5 maps to panel1FunctionButton0..5 and 6..12 to panel1FunctionButton6..12.
			for (int index = 0; index < panel1FunctionNumbers.size(); index++) {
				int functionNumber = panel1FunctionNumbers.get(index);
				int icon = panel1FunctionIcons.get(index);
	
				switch (functionNumber) {
					case 0: if (panel1FunctionButton0 != null) {
								setFunctionBackground(panel1FunctionButton0, icon);
							}
						break;
							
					case 1: if (panel1FunctionButton1 != null) {
								setFunctionBackground(panel1FunctionButton1, icon);
							}
						break;
								
					case 2: if (panel1FunctionButton2 != null) {
								setFunctionBackground(panel1FunctionButton2, icon);
							}
						break;
						
					case 3: if (panel1FunctionButton3 != null) {
								setFunctionBackground(panel1FunctionButton3, icon);
							}
						break;
								
					case 4: if (panel1FunctionButton4 != null) {
								setFunctionBackground(panel1FunctionButton4, icon);
							}
						break;
								
					case 5: if (panel1FunctionButton5 != null) {
								setFunctionBackground(panel1FunctionButton5, icon);
							}
						break;
								
					case 6: if (panel1FunctionButton6 != null) {
								setFunctionBackground(panel1FunctionButton6, icon);
							}
						break;
								
					case 7: if (panel1FunctionButton7 != null) {
								setFunctionBackground(panel1FunctionButton7, icon);
							}
						break;
								
					case 8: if (panel1FunctionButton8 != null) {
								setFunctionBackground(panel1FunctionButton8, icon);
							}
						break;
								
					case 9: if (panel1FunctionButton9 != null) {
								setFunctionBackground(panel1FunctionButton9, icon);
							}
						break;
								
					case 10: if (panel1FunctionButton10 != null) {
								 setFunctionBackground(panel1FunctionButton10, icon);
							 }
						break;
								
					case 11: if (panel1FunctionButton11 != null) {
								 setFunctionBackground(panel1FunctionButton11, icon);
							 }
						break;	
						
					case 12: if (panel1FunctionButton12 != null) {
								 setFunctionBackground(panel1FunctionButton12, icon);
							 }
						break;
					}
				}
				
				panel1SpeedBar.setProgress(0);
				showSpeedMeter(0, panel1SpeedMeter);
				panel1SpeedBar.setCurrent(0);
			}
		
			// This block is outside the panel1Bound branch, so the third panel is reset whenever
			// panel2Bound is true, whatever panel1Bound is.
			if (panel2Bound) {
				// Slot 2 is reset the same way, from panel2FunctionNumbers and
				// panel2FunctionIcons.
				panel2ForwardButton.setBackgroundResource(R.drawable.dccforwardon);
				panel2ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
				
				// Function number 0..5 maps to panel2FunctionButton0..5 and 6..12 to panel2FunctionButton6..12.
				for (int index = 0; index < panel2FunctionNumbers.size(); index++) {
					int functionNumber = panel2FunctionNumbers.get(index);
					int icon = panel2FunctionIcons.get(index);
	
					switch (functionNumber) {
						case 0: if (panel2FunctionButton0 != null) {
									setFunctionBackground(panel2FunctionButton0, icon);
								}
							break;
							
						case 1: if (panel2FunctionButton1 != null) {
									setFunctionBackground(panel2FunctionButton1, icon);
								}
							break;
								
						case 2: if(panel2FunctionButton2 != null) {
									setFunctionBackground(panel2FunctionButton2, icon);
								}
							break;
								
						case 3: if (panel2FunctionButton3 != null) {
									setFunctionBackground(panel2FunctionButton3, icon);
								}
							break;
								
						case 4: if (panel2FunctionButton4 != null) {
									setFunctionBackground(panel2FunctionButton4, icon);
								}
							break;
								
						case 5: if (panel2FunctionButton5 != null) {
									setFunctionBackground(panel2FunctionButton5, icon);
								}
							break;
				
						case 6: if (panel2FunctionButton6 != null) {
									setFunctionBackground(panel2FunctionButton6, icon);
								}
							break;

						case 7: if (panel2FunctionButton7 != null) {
									setFunctionBackground(panel2FunctionButton7, icon);
								}
							break;

						case 8: if (panel2FunctionButton8 != null) {
									setFunctionBackground(panel2FunctionButton8, icon);
								}
							break;

						case 9: if (panel2FunctionButton9 != null) {
									setFunctionBackground(panel2FunctionButton9, icon);
								}
							break;

						case 10: if (panel2FunctionButton10 != null) {
									 setFunctionBackground(panel2FunctionButton10, icon);
								 }
							break;

						case 11: if (panel2FunctionButton11 != null) {
									 setFunctionBackground(panel2FunctionButton11, icon);
								 }
							break;

						case 12: if (panel2FunctionButton12 != null) {
									 setFunctionBackground(panel2FunctionButton12, icon);
								 }
							break;
						}
					}
					
					panel2SpeedBar.setProgress(0);
					showSpeedMeter(0, panel2SpeedMeter);
					panel2SpeedBar.setCurrent(0);
				}
		// Cleared only after every slot is reset, so the whole reset runs with the coder start-up
		// blocked.
		resetting = false;
	}//end resetControls

    /**
     * Stops every running loco and clears the selected train's drive state. It then resets the
     * controls, deactivates each paged train, and, if the controller was on, stops the coder
     * and closes the player.
     */
    private void stopAllLocos() {
        // Only stop locomotives that currently have an active play thread
        for (int i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++) {
            // Channels and play threads share indexes: channel i is marked not playing, then
            // thread i is interrupted and its slot set to null so a later pass skips it.
            if (ControllerState.getInstance().getPlayThreads()[i] != null) {
                ControllerState.getInstance().getChannels()[i].setPlaying(false);
                ControllerState.getInstance().getPlayThreads()[i].interrupt();
                ControllerState.getInstance().getPlayThreads()[i] = null;
            }
        }

        // Reset the currently selected train (if active) to a stopped state
        int selectedTrainIndex = ControllerState.getInstance().getSelectedTrack();
        // A negative selected track means none. Otherwise its elapsed time goes to 0:00 and its
        // remaining time to its full duration: 125 seconds gives remaining "2" minutes and "05"
        // seconds.
        if (selectedTrainIndex >= 0) {
            ControllerState.getInstance().getMusicTracks().get(selectedTrainIndex).setElapsedMinutes("0");
            ControllerState.getInstance().getMusicTracks().get(selectedTrainIndex).setElapsedSeconds("00");
            // The duration is stored as text and parsed with Integer.valueOf; a non-numeric value
            // throws NumberFormatException.
            int directionCodeValue = Integer.valueOf(ControllerState.getInstance().getMusicTracks().get(selectedTrainIndex).getDurationSeconds());
            ControllerState.getInstance().getMusicTracks().get(selectedTrainIndex).setRemainingMinutes(String.valueOf(directionCodeValue / 60));
            ControllerState.getInstance().getMusicTracks().get(selectedTrainIndex).setRemainingSeconds(String.valueOf(String.format("%02d", directionCodeValue % 60)));
            ControllerState.getInstance().getMusicTracks().get(selectedTrainIndex).setPositionSeconds(0);
            // Stop any media player audio currently being used (if any)
            if (ControllerState.getInstance().getMediaPlayer() != null) {
                // reset() returns the media player to its idle state.
                ControllerState.getInstance().getMediaPlayer().reset();
            }
            // Replace the worker thread with a fresh one
            if (ControllerState.getInstance().getMusicThread().isAlive()) {
                // The running music thread is interrupted and replaced by a new Thread() that is
                // not started.
                ControllerState.getInstance().getMusicThread().interrupt();
                ControllerState.getInstance().setMusicThread(null);
                ControllerState.getInstance().setMusicThread(new Thread());
            }
        }

        // resetControls runs before the stop commands, so the sliders and stored data already read
        // 0 when the coder receives them.
        resetControls();

        // Notify the coder for each paged loco and deactivate it
        for (int pageIndex = 0; pageIndex < dccActivity.dccTrainPageIndex.size(); pageIndex++) {
            // Empty slots in the page list are skipped.
            int actualIndex = dccActivity.dccTrainPageIndex.get(pageIndex);
            if (dccActivity.trainList[actualIndex] != null) {
                if (ControllerState.getInstance().getCoder() != null) {
                    // The command is only sent when a coder exists. The train is marked
                    // inactive either way.
                    ControllerState.getInstance().getCoder().sendCommand(actualIndex, dccActivity.trainList[actualIndex].getAddressLength(), '\0', '\u9680', '\u4430', '\u1d20');
                }
                dccActivity.trainList[actualIndex].setSoundSelected(false);
            }
        }

        // If the controller is on, clear the flag and shut down the coder
        if (ControllerState.getInstance().isPowerOn()) {
            // The flag is cleared before the coder stops, so the next sendTrainCommand starts it
            // again.
            ControllerState.getInstance().setPowerOn(false);
            if (ControllerState.getInstance().getCoder() != null) {
                // The level is set to 0 before the coder is stopped.
                ControllerState.getInstance().getCoder().setOutputState(0);
                ControllerState.getInstance().getCoder().stop();
                // Close the player if one is open
                if (ControllerState.getInstance().getEngineSound() != null) {
                    // The player is released and its reference cleared, so sendTrainCommand
                    // creates a new one with the volume of the next train to send.
                    ControllerState.getInstance().getEngineSound().release();
                    ControllerState.getInstance().setEngineSound(null);
                }
            }
        }
    }

    private void showAudioPortError() {
        // Simple alert dialog reporting an audio port error
        final AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
        dialog.setTitle(R.string.AudioPortError);
        dialog.setMessage(getString(R.string.AudioPortErrorMsg));
        // The only button dismisses the dialog; nothing else changes.
        dialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void bindDccView(View root) {
        // The three lists are created fresh on each call, so the stop-all button only reaches
        // cards built for this view.
        forwardButtons = new ArrayList<>();
        reverseButtons = new ArrayList<>();
        speedBars = new ArrayList<>();

        // Replaces the DEFAULT_CARD_HEIGHT default with a value tied to screen height. The multiply
        // happens before the integer divide, so 1080 gives 1080 * 9 / 20 = 486, with any remainder
        // dropped.
        cardHeight = dccActivity.screenHeight * 9 / 20;

        landscapeTitle = (TextView) root.findViewById(R.id.dcclandtitle);
        // The title shows the number of paged trains between two string resources.
        landscapeTitle.setText(getString(R.string.Locomotive) + dccActivity.dccTrainPageIndex.size() + getString(R.string.Locomotive1));
        stopAllButton = (Button) root.findViewById(R.id.DccLandStopBtn);

        stopAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset all speed bars and button states to default when stopping globally
                for (int i = 0; i < speedBars.size(); i++) {
                    // Every card is redrawn as forward, matching the forward default that
                    // stopAllLocos sets through resetControls.
                    forwardButtons.get(i).setBackgroundResource(R.drawable.dcclandbuttonbg_2);
                    forwardButtons.get(i).setTextColor(Color.BLACK);
                    reverseButtons.get(i).setBackgroundResource(R.drawable.dcclandbuttonbg);
                    reverseButtons.get(i).setTextColor(0xFF0B0BBE);
                    // setProgress(0) runs each card's slider listener when the bar was not already
                    // at 0, sending a stop speed before stopAllLocos runs.
                    speedBars.get(i).setProgress(0);
                }
                stopAllLocos();
            }
        });

        leftCardColumn = (LinearLayout) root.findViewById(R.id.DccLandRow_1);
        rightCardColumn = (LinearLayout) root.findViewById(R.id.DccLandRow_2);

        // Build loco cards for all paged trains, alternating between the two rows
        for (int i = 0; i < dccActivity.dccTrainPageIndex.size(); i++) {

            // Even list positions go to the left column and odd ones to the right: with 5 trains
            // the left column gets positions 0, 2 and 4.
            int rowIndex = i % 2; // Alternate between 2 rows (0/1)
            int listIndex = dccActivity.dccTrainPageIndex.get(i);
            int kindValue = 3;
            if (dccActivity.trainList[listIndex] != null) {
                kindValue = dccActivity.trainList[listIndex].getMovingSound();
            }
            switch (rowIndex) {

                case 0:
                    // addLocoCard reads trainList[listIndex] without a null check, so every listed
                    // index must hold a train.
                    addLocoCard(leftCardColumn, listIndex);

                    break;
                case 1:
                    addLocoCard(rightCardColumn, listIndex);

                    break;
            }

        }

    }

    /**
     * Fills in function rows for one train. functionIcons is read in step with functionNumbers, so it
     * must be at least as long. trainList[trainIndex] is dereferenced without a null check. Each
     * row reads the names and states lists at its function's index, so those lists must reach that
     * index.
     */
    private void setupPanel1Functions(View scrollView, ArrayList<Integer> functionNumbers, ArrayList<Integer> functionIcons, int trainIndex) {

        // Function configuration must hold between 1 and 13 entries
        if (!(functionNumbers.size() == 0 | functionNumbers.size() > 13)) {
            // Entries are handled in list order; a number outside 0 to 12 binds nothing but still
            // consumes its icon.
            for (int idx = 0; idx < functionNumbers.size(); idx++) {

                // The number picks which fixed row, view ids and function index this entry fills.
                // The icon at the same position picks that row's background.
                int functionNumber = functionNumbers.get(idx);
                // The icon is read at the same index, so functionIcons must be at least as long as
                // functionNumbers.
                int icon = functionIcons.get(idx);
                switch (functionNumber) {

                    case 0:

                        panel1FunctionLabel0 = (TextView) scrollView.findViewById(R.id.f0text1);
                        setFunctionLabel(panel1FunctionLabel0, 0);

                        panel1FunctionName0 = (TextView) scrollView.findViewById(R.id.dccf0textview);
                        // Names are looked up by function index, not by position in functionNumbers.
                        panel1FunctionName0.setText(dccActivity.trainList[trainIndex].getLabels().get(0));
                        // The button of the page being built replaces the slot 1 field, which
                        // resetControls later redraws.
                        panel1FunctionButton0 = (Button) scrollView.findViewById(R.id.dccf0btn);

                        // The stored state picks the background: 0 shows the off drawable for the
                        // icon.
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(0) == 0) {
                            setFunctionBackground(panel1FunctionButton0, icon);
                        } else {
                            // When the function is on, only icons 0, 1 and 11 get the "on"
                            // background. Any other icon keeps whatever background the button
                            // already has.
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton0, icon);

                            }
                        }
                        // The listener is bound whether or not the background changed.
                        bindFunctionButton(0, panel1FunctionButton0, trainIndex, icon);
                        break;
                    case 1:

                        panel1FunctionLabel1 = (TextView) scrollView.findViewById(R.id.f1text1);
                        setFunctionLabel(panel1FunctionLabel1, 1);

                        panel1FunctionName1 = (TextView) scrollView.findViewById(R.id.dccf1textview);
                        panel1FunctionName1.setText(dccActivity.trainList[trainIndex].getLabels().get(1));
                        panel1FunctionButton1 = (Button) scrollView.findViewById(R.id.dccf1btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(1) == 0) {
                            setFunctionBackground(panel1FunctionButton1, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton1, icon);

                            }
                        }

                        bindFunctionButton(1, panel1FunctionButton1, trainIndex, icon);

                        break;
                    case 2:

                        panel1FunctionLabel2 = (TextView) scrollView.findViewById(R.id.f2text1);
                        setFunctionLabel(panel1FunctionLabel2, 2);

                        panel1FunctionName2 = (TextView) scrollView.findViewById(R.id.dccf2textview);
                        panel1FunctionName2.setText(dccActivity.trainList[trainIndex].getLabels().get(2));
                        panel1FunctionButton2 = (Button) scrollView.findViewById(R.id.dccf2btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(2) == 0) {

                            setFunctionBackground(panel1FunctionButton2, icon);

                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton2, icon);

                            }
                        }

                        bindFunctionButton(2, panel1FunctionButton2, trainIndex, icon);
                        break;
                    case 3:

                        panel1FunctionLabel3 = (TextView) scrollView.findViewById(R.id.f3text1);
                        setFunctionLabel(panel1FunctionLabel3, 3);

                        panel1FunctionName3 = (TextView) scrollView.findViewById(R.id.dccf3textview);
                        panel1FunctionName3.setText(dccActivity.trainList[trainIndex].getLabels().get(3));
                        panel1FunctionButton3 = (Button) scrollView.findViewById(R.id.dccf3btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(3) == 0) {
                            setFunctionBackground(panel1FunctionButton3, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton3, icon);

                            }
                        }

                        bindFunctionButton(3, panel1FunctionButton3, trainIndex, icon);
                        break;
                    case 4:

                        panel1FunctionLabel4 = (TextView) scrollView.findViewById(R.id.f4text1);
                        setFunctionLabel(panel1FunctionLabel4, 4);

                        panel1FunctionName4 = (TextView) scrollView.findViewById(R.id.dccf4textview);
                        panel1FunctionName4.setText(dccActivity.trainList[trainIndex].getLabels().get(4));
                        panel1FunctionButton4 = (Button) scrollView.findViewById(R.id.dccf4btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(4) == 0) {
                            setFunctionBackground(panel1FunctionButton4, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton4, icon);

                            }
                        }

                        bindFunctionButton(4, panel1FunctionButton4, trainIndex, icon);
                        break;
                    case 5:

                        panel1FunctionLabel5 = (TextView) scrollView.findViewById(R.id.f5text1);
                        setFunctionLabel(panel1FunctionLabel5, 5);

                        panel1FunctionName5 = (TextView) scrollView.findViewById(R.id.dccf5textview);
                        panel1FunctionName5.setText(dccActivity.trainList[trainIndex].getLabels().get(5));
                        panel1FunctionButton5 = (Button) scrollView.findViewById(R.id.dccf5btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(5) == 0) {
                            setFunctionBackground(panel1FunctionButton5, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton5, icon);

                            }
                        }

                        bindFunctionButton(5, panel1FunctionButton5, trainIndex, icon);
                        break;
                    case 6:

                        panel1FunctionLabel6 = (TextView) scrollView.findViewById(R.id.f6text1);
                        setFunctionLabel(panel1FunctionLabel6, 6);

                        panel1FunctionName6 = (TextView) scrollView.findViewById(R.id.dccf6textview);
                        panel1FunctionName6.setText(dccActivity.trainList[trainIndex].getLabels().get(6));
                        panel1FunctionButton6 = (Button) scrollView.findViewById(R.id.dccf6btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(6) == 0) {
                            setFunctionBackground(panel1FunctionButton6, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton6, icon);

                            }
                        }

                        bindFunctionButton(6, panel1FunctionButton6, trainIndex, icon);
                        break;
                    case 7:

                        panel1FunctionLabel7 = (TextView) scrollView.findViewById(R.id.f7text1);
                        setFunctionLabel(panel1FunctionLabel7, 7);

                        panel1FunctionName7 = (TextView) scrollView.findViewById(R.id.dccf7textview);
                        panel1FunctionName7.setText(dccActivity.trainList[trainIndex].getLabels().get(7));
                        panel1FunctionButton7 = (Button) scrollView.findViewById(R.id.dccf7btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(7) == 0) {
                            setFunctionBackground(panel1FunctionButton7, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton7, icon);

                            }
                        }

                        bindFunctionButton(7, panel1FunctionButton7, trainIndex, icon);
                        break;
                    case 8:

                        panel1FunctionLabel8 = (TextView) scrollView.findViewById(R.id.f8text1);
                        setFunctionLabel(panel1FunctionLabel8, 8);

                        panel1FunctionName8 = (TextView) scrollView.findViewById(R.id.dccf8textview);
                        panel1FunctionName8.setText(dccActivity.trainList[trainIndex].getLabels().get(8));
                        panel1FunctionButton8 = (Button) scrollView.findViewById(R.id.dccf8btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(8) == 0) {
                            setFunctionBackground(panel1FunctionButton8, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton8, icon);

                            }
                        }

                        bindFunctionButton(8, panel1FunctionButton8, trainIndex, icon);
                        break;
                    case 9:

                        panel1FunctionLabel9 = (TextView) scrollView.findViewById(R.id.f9text1);
                        setFunctionLabel(panel1FunctionLabel9, 9);

                        panel1FunctionName9 = (TextView) scrollView.findViewById(R.id.dccf9textview);
                        panel1FunctionName9.setText(dccActivity.trainList[trainIndex].getLabels().get(9));
                        panel1FunctionButton9 = (Button) scrollView.findViewById(R.id.dccf9btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(9) == 0) {
                            setFunctionBackground(panel1FunctionButton9, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton9, icon);

                            }
                        }

                        bindFunctionButton(9, panel1FunctionButton9, trainIndex, icon);
                        break;
                    case 10:

                        panel1FunctionLabel10 = (TextView) scrollView.findViewById(R.id.f10text1);
                        setFunctionLabel(panel1FunctionLabel10, 10);

                        panel1FunctionName10 = (TextView) scrollView.findViewById(R.id.dccf10textview);
                        panel1FunctionName10.setText(dccActivity.trainList[trainIndex].getLabels().get(10));
                        panel1FunctionButton10 = (Button) scrollView.findViewById(R.id.dccf10btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(10) == 0) {
                            setFunctionBackground(panel1FunctionButton10, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton10, icon);

                            }
                        }

                        bindFunctionButton(10, panel1FunctionButton10, trainIndex, icon);
                        break;
                    case 11:

                        panel1FunctionLabel11 = (TextView) scrollView.findViewById(R.id.f11text1);
                        setFunctionLabel(panel1FunctionLabel11, 11);

                        panel1FunctionName11 = (TextView) scrollView.findViewById(R.id.dccf11textview);
                        panel1FunctionName11.setText(dccActivity.trainList[trainIndex].getLabels().get(11));
                        panel1FunctionButton11 = (Button) scrollView.findViewById(R.id.dccf11btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(11) == 0) {
                            setFunctionBackground(panel1FunctionButton11, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton11, icon);

                            }
                        }

                        bindFunctionButton(11, panel1FunctionButton11, trainIndex, icon);
                        break;
                    case 12:

                        panel1FunctionLabel12 = (TextView) scrollView.findViewById(R.id.f12text1);
                        setFunctionLabel(panel1FunctionLabel12, 12);

                        panel1FunctionName12 = (TextView) scrollView.findViewById(R.id.dccf12textview);
                        panel1FunctionName12.setText(dccActivity.trainList[trainIndex].getLabels().get(12));
                        panel1FunctionButton12 = (Button) scrollView.findViewById(R.id.dccf12btn);

                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(12) == 0) {
                            setFunctionBackground(panel1FunctionButton12, icon);
                        } else {
                            if (icon == 0 | icon == 1 | icon == 11) {

                                setFunctionButtonBackground(panel1FunctionButton12, icon);

                            }
                        }

                        bindFunctionButton(12, panel1FunctionButton12, trainIndex, icon);
                        break;
                }
            }

        }
    }

    /**
     * Selects the background for a function that is off. Icons 0 to 11 each have their own
     * drawable; any other value leaves the background unchanged.
     */
    private void setFunctionBackground(Button functionButton, int icon) {
        // Normal / off state backgrounds

        switch (icon) {

            case 0:
                functionButton.setBackgroundResource(R.drawable.dccf0bg);
                break;
            case 1:
                functionButton.setBackgroundResource(R.drawable.dccf1bg);
                break;
            case 2:
                functionButton.setBackgroundResource(R.drawable.dccf2bg);
                break;
            case 3:
                functionButton.setBackgroundResource(R.drawable.dccf3bg);
                break;
            case 4:
                functionButton.setBackgroundResource(R.drawable.dccf4bg);
                break;
            case 5:
                functionButton.setBackgroundResource(R.drawable.dccf5bg);
                break;
            case 6:
                functionButton.setBackgroundResource(R.drawable.dccf6bg);
                break;
            case 7:
                functionButton.setBackgroundResource(R.drawable.dccf7bg);
                break;
            case 8:
                functionButton.setBackgroundResource(R.drawable.dccf8bg);
                break;
            case 9:
                functionButton.setBackgroundResource(R.drawable.dccf9bg);

                break;
            case 10:
                functionButton.setBackgroundResource(R.drawable.dccf10bg);
                break;
            case 11:
                functionButton.setBackgroundResource(R.drawable.dccf11bg);
                break;

        }

    }

    private void bindFunctionLayouts(View scrollView) {

        // Both columns and all thirteen rows are found inside scrollView, the page being built, so
        // these fields always point at the latest page.
        leftFunctionColumn = (LinearLayout) scrollView.findViewById(R.id.scrollviewc1);
        rightFunctionColumn = (LinearLayout) scrollView.findViewById(R.id.scrollviewc2);
        functionLayout0 = (LinearLayout) scrollView.findViewById(R.id.dccf0layout);
        functionLayout1 = (LinearLayout) scrollView.findViewById(R.id.dccf1layout);
        functionLayout2 = (LinearLayout) scrollView.findViewById(R.id.dccf2layout);
        functionLayout3 = (LinearLayout) scrollView.findViewById(R.id.dccf3layout);
        functionLayout4 = (LinearLayout) scrollView.findViewById(R.id.dccf4layout);
        functionLayout5 = (LinearLayout) scrollView.findViewById(R.id.dccf5layout);
        functionLayout6 = (LinearLayout) scrollView.findViewById(R.id.dccf6layout);
        functionLayout7 = (LinearLayout) scrollView.findViewById(R.id.dccf7layout);
        functionLayout8 = (LinearLayout) scrollView.findViewById(R.id.dccf8layout);
        functionLayout9 = (LinearLayout) scrollView.findViewById(R.id.dccf9layout);
        functionLayout10 = (LinearLayout) scrollView.findViewById(R.id.dccf10layout);
        functionLayout11 = (LinearLayout) scrollView.findViewById(R.id.dccf11layout);
        functionLayout12 = (LinearLayout) scrollView.findViewById(R.id.dccf12layout);

        // Every row is sized, including rows that stay out of the columns.
        resizeFunctionLayout(functionLayout0);
        resizeFunctionLayout(functionLayout1);
        resizeFunctionLayout(functionLayout2);
        resizeFunctionLayout(functionLayout3);
        resizeFunctionLayout(functionLayout4);
        resizeFunctionLayout(functionLayout5);
        resizeFunctionLayout(functionLayout6);
        resizeFunctionLayout(functionLayout7);
        resizeFunctionLayout(functionLayout8);
        resizeFunctionLayout(functionLayout9);
        resizeFunctionLayout(functionLayout10);
        resizeFunctionLayout(functionLayout11);
        resizeFunctionLayout(functionLayout12);

        // Both columns are emptied after the rows are found and sized, detaching any row that sat
        // in them; addFunctionPanels, called next in instantiateItem, then adds back only the
        // enabled rows.
        leftFunctionColumn.removeAllViews();
        rightFunctionColumn.removeAllViews();

    }

    // Binds the labels and buttons of the listed functions (0..12) for the train at the given position.
    private void setupPanel2Functions(View rootView, ArrayList<Integer> functionNumbers, ArrayList<Integer> functionIcons, int trainIndex) {
        // An empty list, or one longer than 13 (functions 0..12), binds nothing. functionNumbers and
        // functionIcons are read in parallel, so functionIcons must be at least as long as functionNumbers or
        // get(i) throws IndexOutOfBoundsException. Ids outside 0..12 fall to default and are
        // skipped; a repeated id rebinds the same views, and the last entry wins.
        if(functionNumbers.size() == 0 | functionNumbers.size() > 13) {
        } else {
            // Each index pairs a function number with its icon.
            for (int i = 0; i < functionNumbers.size(); i++) {
                int functionNumber = functionNumbers.get(i);
                int icon = functionIcons.get(i);
                // Numbers 0 to 12 pick the row ids f0text1 to f12text1, dccf0textview to
                // dccf12textview and dccf0btn to dccf12btn.
                switch (functionNumber) {
                    case 0:
                        panel2FunctionLabel0 = (TextView) rootView.findViewById(R.id.f0text1);
                        setFunctionLabel(panel2FunctionLabel0, 0);

                        panel2FunctionName0 = (TextView) rootView.findViewById(R.id.dccf0textview);
                        // trainIndex must be a valid index into dccActivity.trainList, and that
                        // train's labels list must reach index 12 for every id that can appear.
                        panel2FunctionName0.setText(dccActivity.trainList[trainIndex].getLabels().get(0));

                        panel2FunctionButton0 = (Button) rootView.findViewById(R.id.dccf0btn);
                        // The branch is decided by the train's stored page number for this
                        // function, not by the icon passed in. A stored 0 always goes to
                        // setFunctionBackground. Otherwise only icon 0, 1 or 11 goes to
                        // setFunctionButtonBackground, and any other value leaves the button's
                        // background unchanged before bindFunctionButton.
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(0) == 0) {
                            setFunctionBackground(panel2FunctionButton0, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton0, icon);
                        }
                        // The icon is passed on as the flag that chooses static or animated click
                        // backgrounds.
                        bindFunctionButton(0, panel2FunctionButton0, trainIndex, icon);
                        break;
                    case 1:
                        panel2FunctionLabel1 = (TextView) rootView.findViewById(R.id.f1text1);
                        setFunctionLabel(panel2FunctionLabel1, 1);

                        panel2FunctionName1 = (TextView) rootView.findViewById(R.id.dccf1textview);
                        panel2FunctionName1.setText(dccActivity.trainList[trainIndex].getLabels().get(1));

                        panel2FunctionButton1 = (Button) rootView.findViewById(R.id.dccf1btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(1) == 0) {
                            setFunctionBackground(panel2FunctionButton1, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton1, icon);
                        }

                        bindFunctionButton(1, panel2FunctionButton1, trainIndex, icon);
                        break;
                    case 2:
                        panel2FunctionLabel2 = (TextView) rootView.findViewById(R.id.f2text1);
                        setFunctionLabel(panel2FunctionLabel2, 2);

                        panel2FunctionName2 = (TextView) rootView.findViewById(R.id.dccf2textview);
                        panel2FunctionName2.setText(dccActivity.trainList[trainIndex].getLabels().get(2));

                        panel2FunctionButton2 = (Button) rootView.findViewById(R.id.dccf2btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(2) == 0) {
                            setFunctionBackground(panel2FunctionButton2, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton2, icon);
                        }

                        bindFunctionButton(2, panel2FunctionButton2, trainIndex, icon);
                        break;
                    case 3:
                        panel2FunctionLabel3 = (TextView) rootView.findViewById(R.id.f3text1);
                        setFunctionLabel(panel2FunctionLabel3, 3);

                        panel2FunctionName3 = (TextView) rootView.findViewById(R.id.dccf3textview);
                        panel2FunctionName3.setText(dccActivity.trainList[trainIndex].getLabels().get(3));

                        panel2FunctionButton3 = (Button) rootView.findViewById(R.id.dccf3btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(3) == 0) {
                            setFunctionBackground(panel2FunctionButton3, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton3, icon);
                        }

                        bindFunctionButton(3, panel2FunctionButton3, trainIndex, icon);
                        break;
                    case 4:
                        panel2FunctionLabel4 = (TextView) rootView.findViewById(R.id.f4text1);
                        setFunctionLabel(panel2FunctionLabel4, 4);

                        panel2FunctionName4 = (TextView) rootView.findViewById(R.id.dccf4textview);
                        panel2FunctionName4.setText(dccActivity.trainList[trainIndex].getLabels().get(4));

                        panel2FunctionButton4 = (Button) rootView.findViewById(R.id.dccf4btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(4) == 0) {
                            setFunctionBackground(panel2FunctionButton4, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton4, icon);
                        }

                        bindFunctionButton(4, panel2FunctionButton4, trainIndex, icon);
                        break;
                    case 5:
                        panel2FunctionLabel5 = (TextView) rootView.findViewById(R.id.f5text1);
                        setFunctionLabel(panel2FunctionLabel5, 5);

                        panel2FunctionName5 = (TextView) rootView.findViewById(R.id.dccf5textview);
                        panel2FunctionName5.setText(dccActivity.trainList[trainIndex].getLabels().get(5));

                        panel2FunctionButton5 = (Button) rootView.findViewById(R.id.dccf5btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(5) == 0) {
                            setFunctionBackground(panel2FunctionButton5, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton5, icon);
                        }

                        bindFunctionButton(5, panel2FunctionButton5, trainIndex, icon);
                        break;

                    case 6:
                        panel2FunctionLabel6 = (TextView) rootView.findViewById(R.id.f6text1);
                        setFunctionLabel(panel2FunctionLabel6, 6);

                        panel2FunctionName6 = (TextView) rootView.findViewById(R.id.dccf6textview);
                        panel2FunctionName6.setText(dccActivity.trainList[trainIndex].getLabels().get(6));

                        panel2FunctionButton6 = (Button) rootView.findViewById(R.id.dccf6btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(6) == 0) {
                            setFunctionBackground(panel2FunctionButton6, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton6, icon);
                        }

                        bindFunctionButton(6, panel2FunctionButton6, trainIndex, icon);
                        break;
                    case 7:
                        panel2FunctionLabel7 = (TextView) rootView.findViewById(R.id.f7text1);
                        setFunctionLabel(panel2FunctionLabel7, 7);

                        panel2FunctionName7 = (TextView) rootView.findViewById(R.id.dccf7textview);
                        panel2FunctionName7.setText(dccActivity.trainList[trainIndex].getLabels().get(7));

                        panel2FunctionButton7 = (Button) rootView.findViewById(R.id.dccf7btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(7) == 0) {
                            setFunctionBackground(panel2FunctionButton7, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton7, icon);
                        }

                        bindFunctionButton(7, panel2FunctionButton7, trainIndex, icon);
                        break;
                    case 8:
                        panel2FunctionLabel8 = (TextView) rootView.findViewById(R.id.f8text1);
                        setFunctionLabel(panel2FunctionLabel8, 8);

                        panel2FunctionName8 = (TextView) rootView.findViewById(R.id.dccf8textview);
                        panel2FunctionName8.setText(dccActivity.trainList[trainIndex].getLabels().get(8));

                        panel2FunctionButton8 = (Button) rootView.findViewById(R.id.dccf8btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(8) == 0) {
                            setFunctionBackground(panel2FunctionButton8, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton8, icon);
                        }

                        bindFunctionButton(8, panel2FunctionButton8, trainIndex, icon);
                        break;
                    case 9:
                        panel2FunctionLabel9 = (TextView) rootView.findViewById(R.id.f9text1);
                        setFunctionLabel(panel2FunctionLabel9, 9);

                        panel2FunctionName9 = (TextView) rootView.findViewById(R.id.dccf9textview);
                        panel2FunctionName9.setText(dccActivity.trainList[trainIndex].getLabels().get(9));

                        panel2FunctionButton9 = (Button) rootView.findViewById(R.id.dccf9btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(9) == 0) {
                            setFunctionBackground(panel2FunctionButton9, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton9, icon);
                        }

                        bindFunctionButton(9, panel2FunctionButton9, trainIndex, icon);
                        break;
                    case 10:
                        panel2FunctionLabel10 = (TextView) rootView.findViewById(R.id.f10text1);
                        setFunctionLabel(panel2FunctionLabel10, 10);

                        panel2FunctionName10 = (TextView) rootView.findViewById(R.id.dccf10textview);
                        panel2FunctionName10.setText(dccActivity.trainList[trainIndex].getLabels().get(10));

                        panel2FunctionButton10 = (Button) rootView.findViewById(R.id.dccf10btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(10) == 0) {
                            setFunctionBackground(panel2FunctionButton10, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton10, icon);
                        }

                        bindFunctionButton(10, panel2FunctionButton10, trainIndex, icon);
                        break;
                    case 11:
                        panel2FunctionLabel11 = (TextView) rootView.findViewById(R.id.f11text1);
                        setFunctionLabel(panel2FunctionLabel11, 11);

                        panel2FunctionName11 = (TextView) rootView.findViewById(R.id.dccf11textview);
                        panel2FunctionName11.setText(dccActivity.trainList[trainIndex].getLabels().get(11));

                        panel2FunctionButton11 = (Button) rootView.findViewById(R.id.dccf11btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(11) == 0) {
                            setFunctionBackground(panel2FunctionButton11, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton11, icon);
                        }

                        bindFunctionButton(11, panel2FunctionButton11, trainIndex, icon);
                        break;
                    case 12:
                        panel2FunctionLabel12 = (TextView) rootView.findViewById(R.id.f12text1);
                        setFunctionLabel(panel2FunctionLabel12, 12);

                        panel2FunctionName12 = (TextView) rootView.findViewById(R.id.dccf12textview);
                        panel2FunctionName12.setText(dccActivity.trainList[trainIndex].getLabels().get(12));

                        panel2FunctionButton12 = (Button) rootView.findViewById(R.id.dccf12btn);
                        if (dccActivity.trainList[trainIndex].getFunctionOnStates().get(12) == 0) {
                            setFunctionBackground(panel2FunctionButton12, icon);
                        }else if(icon == 0 | icon == 1 | icon == 11){
                            setFunctionButtonBackground(panel2FunctionButton12, icon);
                        }

                        bindFunctionButton(12, panel2FunctionButton12, trainIndex, icon);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Icons 2..10 pick a matching pair of background drawables. Any other value leaves both
     * layers null. The icon array is overwritten on every call.
     */
    private void animateButtonBackground(Button functionButton, int icon) {
        // Icons 2 to 10 pick their off and on drawables as the two layers.
        switch (icon){
            case 2:
                transitionLayers[0] = getResources().getDrawable(R.drawable.dccf2bg);
                transitionLayers[1] = getResources().getDrawable(R.drawable.dccf2bg1);
                break;
            case 3:
                transitionLayers[0] = getResources().getDrawable(R.drawable.dccf3bg);
                transitionLayers[1] = getResources().getDrawable(R.drawable.dccf3bg1);
                break;
            case 4:
                transitionLayers[0] = getResources().getDrawable(R.drawable.dccf4bg);
                transitionLayers[1] = getResources().getDrawable(R.drawable.dccf4bg1);
                break;
            case 5:
                transitionLayers[0] = getResources().getDrawable(R.drawable.dccf5bg);
                transitionLayers[1] = getResources().getDrawable(R.drawable.dccf5bg1);
                break;
            case 6:
                transitionLayers[0] = getResources().getDrawable(R.drawable.dccf6bg);
                transitionLayers[1] = getResources().getDrawable(R.drawable.dccf6bg1);
                break;
            case 7:
                transitionLayers[0] = getResources().getDrawable(R.drawable.dccf7bg);
                transitionLayers[1] = getResources().getDrawable(R.drawable.dccf7bg1);
                break;
            case 8:
                transitionLayers[0] = getResources().getDrawable(R.drawable.dccf8bg);
                transitionLayers[1] = getResources().getDrawable(R.drawable.dccf8bg1);
                break;
            case 9:
                transitionLayers[0] = getResources().getDrawable(R.drawable.dccf9bg);
                transitionLayers[1] = getResources().getDrawable(R.drawable.dccf9bg1);
                break;
            case 10:
                transitionLayers[0] = getResources().getDrawable(R.drawable.dccf10bg);
                transitionLayers[1] = getResources().getDrawable(R.drawable.dccf10bg1);
                break;
            default:
                transitionLayers[0] = null;
                transitionLayers[1] = null;
        }

        // A new TransitionDrawable is built over the shared array on every call.
        TransitionDrawable transition = new TransitionDrawable(transitionLayers);
        // Below API 16 the background is not replaced, but the transition is still built and
        // started.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            functionButton.setBackground(transition);
        }
        // Both calls run on every toggle, on or off, so icons 2 to 10 get the same fade toward the
        // on layer and back, each over 500 ms.
        transition.startTransition(500);
        transition.reverseTransition(500);
    }

    // Highlights the rewind/forward arrows depending on whether there is a previous/next page.
    private void showPageArrows(int pageNo) {
        // Both tinted arrows are built on every call, even when a branch uses the white images.
        Drawable forwardArrow = getResources().getDrawable(R.drawable.forward_black);
        // Multiplying by 0 drops the icon's own RGB, and the added value supplies all of it. Any
        // pixel, black or white, comes out as 0x2f 0x6f 0xa6, the same value as colorDark, with
        // its alpha kept. The same filter is reused for the rewind arrow.
        LightingColorFilter arrowTint = new LightingColorFilter(0x0000000, 0xff2f6fa6);
        forwardArrow.setColorFilter(arrowTint);

        Drawable rewindArrow = getResources().getDrawable(R.drawable.rewind_black);
        rewindArrow.setColorFilter(arrowTint);

        // With one page, position 0 takes this branch and both arrows stay white; the tinted
        // drawables appear only where there is a page to move to.
        if(pageNo == 0){
            previousButton.setBackgroundResource(R.drawable.rewind_white);
            if(dccActivity.dccTrainPageIndex.size() > 1){
                nextButton.setBackgroundDrawable(forwardArrow);
            }else
                nextButton.setBackgroundResource(R.drawable.forward_white);
        } else if(pageNo == dccActivity.dccTrainPageIndex.size() - 1){
            // The last page has no next page, so only the rewind arrow can be tinted.
            nextButton.setBackgroundResource(R.drawable.forward_white);
            if (dccActivity.dccTrainPageIndex.size() > 1)
                previousButton.setBackgroundDrawable(rewindArrow);
            else
                previousButton.setBackgroundResource(R.drawable.rewind_white);
        }
        else{
            // A middle page has both neighbours, so both arrows are tinted.
            previousButton.setBackgroundDrawable(rewindArrow);
            nextButton.setBackgroundDrawable(forwardArrow);
        }
    }

    // Volume bars turn red while the volume is below 13.
    public void applyVolumeColors() {
        // Below 13 all three bars turn alertColor, otherwise colorDark. SRC_IN paints each
        // drawable's opaque pixels in that color. The threshold compares the raw stream level, so
        // its share of the range depends on the device's maximum.
        if (currentVolume < 13) {
            if (panel0VolumeBar != null) {
                panel0VolumeBar.getIndeterminateDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
                panel0VolumeBar.getProgressDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
            }
            if (panel1VolumeBar != null) {
                panel1VolumeBar.getIndeterminateDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
                panel1VolumeBar.getProgressDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
            }
            if (panel2VolumeBar != null) {
                panel2VolumeBar.getIndeterminateDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
                panel2VolumeBar.getProgressDrawable().setColorFilter(alertColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (panel0VolumeBar != null) {
                panel0VolumeBar.getIndeterminateDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
                panel0VolumeBar.getProgressDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
            }
            if (panel1VolumeBar != null) {
                panel1VolumeBar.getIndeterminateDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
                panel1VolumeBar.getProgressDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
            }
            if (panel2VolumeBar != null) {
                panel2VolumeBar.getIndeterminateDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
                panel2VolumeBar.getProgressDrawable().setColorFilter(colorDark, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout holds both the pager and the landscape views; which ones are used depends on
        // portrait below.
        View rootView = inflater.inflate(
                R.layout.fragment_dcc, container, false);
        // The activity is stored in ControllerState because the coder is initialised from there.
        ControllerState.getInstance().setActivity(getActivity());

        // Unspecified orientation lets the device rotate, which recreates the view in the other
        // layout.
        getActivity().setRequestedOrientation(
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

        int orientation = getResources().getConfiguration().orientation;
        switch (orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                portrait = false;
                break;
            default:
                portrait = true;
                break;
        }
        // dccActivity must be set before the loaders, which all read its files directory and
        // lists. dccTrainPageIndex is cleared so loadTrains rebuilds it from scratch.
        dccActivity = ((DccActivity)getActivity());
        dccActivity.dccTrainPageIndex.clear();

        // Order matters: loadTrains fills dccTrainPageIndex, loadTrainOrder reads the stored order
        // compared with it below, and loadSettings sets soundCurve for the sliders.
        loadTrains();
        loadTrainOrder();
        loadSettings();

        // A restored instance gets back the page flag and the pager position.
        if (savedInstanceState != null) {
            try {
                // The receiver may not be registered at this point, so IllegalArgumentException is
                // ignored.
                getActivity().unregisterReceiver(headsetReceiver);
            } catch (IllegalArgumentException ile) {

            }
            isDccPage = savedInstanceState.getBoolean("IsDCCPage");
            dccTrainPosition = savedInstanceState.getInt("DccTrainPos");
        }
        // The saved order replaces the fresh list only when the counts match. The list object
        // itself is swapped in, so later changes to dccTrainPageIndex also change savedTrainOrder.
        if (dccActivity.dccTrainPageIndex.size() == savedTrainOrder.size())
            dccActivity.dccTrainPageIndex = savedTrainOrder;
        // First start: create a default train
        if (!dccActivity.isFileExistTrain) {
            // Without a train file one default train is made at index 3, added to the page order
            // and saved as the order file.
            dccActivity.isFileExistTrain = true;
            dccActivity.trainList[3] = new DccActivity.TrainData(3, "Train");
            // Function numbers are stored one above the icon, since instantiateItem subtracts 1:
            // slot 0 gets icon 0 and slot 1 gets icon 1, and both are enabled.
            dccActivity.trainList[3].getFunctionNumbers().set(0, 1);
            dccActivity.trainList[3].getFunctionEnabled().set(0, true);
            dccActivity.trainList[3].getFunctionNumbers().set(1, 2);
            dccActivity.trainList[3].getFunctionEnabled().set(1, true);
            dccActivity.dccTrainPageIndex.add(3);
            saveTrainOrder();
        }

        // Accessories load independently of trains; a failed read leads to the default below.
        loadAccessories();
        // First start: create a default turntable accessory
        if(!dccActivity.isFileExistAccessory){
            dccActivity.isFileExistAccessory = true;
            // Added once and saved at once, so later starts read it from Accessory.srl.
            dccActivity.accessoriesDataList.add(new Accessory(200, "Example Turntable", 8));
            saveAccessories();
        }

        headsetReceiver = new HeadsetReceiver();
        headsetPlugFilter = new IntentFilter(
                Intent.ACTION_HEADSET_PLUG);
        // ACTION_HEADSET_PLUG is a sticky broadcast, so registration delivers the current headset
        // state at once and sets audioOutputState.
        getActivity().registerReceiver(headsetReceiver, headsetPlugFilter);
        adapterStateReceiver = new AdapterStateReceiver();
        IntentFilter filter = new IntentFilter(
                BluetoothAdapter.ACTION_STATE_CHANGED);
        getActivity().registerReceiver(adapterStateReceiver, filter);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The maximum and current music-stream levels seed the volume bars and the key handler.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (portrait) {
            // Portrait makes one page per paged train, all with the same layout; getCount returns
            // this length.
            pageLayoutIds = new int[dccActivity.dccTrainPageIndex.size()];
            for (int i = 0; i < pageLayoutIds.length; i++) {
                pageLayoutIds[i] = R.layout.fragment_dcc_content;
            }

            pager = (ViewPager) rootView.findViewById(R.id.view_pager);

            pagerAdapter = new DccPagerAdapter();
            pager.setAdapter(pagerAdapter);
            // A restored position of 0, a negative one or one past the last page opens page 0.
            if (dccTrainPosition > 0 && dccTrainPosition < pageLayoutIds.length)
                pager.setCurrentItem(dccTrainPosition);
            else
                pager.setCurrentItem(0);
            pager.addOnPageChangeListener(defaultPageListener);
        } else {
            // Landscape builds cards for all trains at once instead of pages.
            bindDccView(rootView);
        }

        return rootView;
    }

    public Boolean handleVolumeKey(int keyCode, KeyEvent event) {
        // Each key press moves the music stream by one, kept between 0 and maxVolume; flag 0 sets
        // it without showing the system volume UI. Every bar that exists is updated and
        // recoloured. Returns true only for the two volume keys.
        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (currentVolume < maxVolume)
                currentVolume++;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    currentVolume, 0);
            if (panel0VolumeBar != null)
                panel0VolumeBar.setProgress(currentVolume);
            if (panel1VolumeBar != null)
                panel1VolumeBar.setProgress(currentVolume);
            if (panel2VolumeBar != null)
                panel2VolumeBar.setProgress(currentVolume);
            applyVolumeColors();
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (currentVolume > 0)
                currentVolume--;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                    currentVolume, 0);
            if (panel0VolumeBar != null)
                panel0VolumeBar.setProgress(currentVolume);
            if (panel1VolumeBar != null)
                panel1VolumeBar.setProgress(currentVolume);
            if (panel2VolumeBar != null)
                panel2VolumeBar.setProgress(currentVolume);
            applyVolumeColors();
            handled = true;
        }

        return handled;
    }

	////////////////////////////////////////////////////////////////////////////////////////////////////FRAGMENT LIFE CYCLE

    // result of a started activity: update sound settings, stop, or jump to a train page
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
 
        // Each case catches NullPointerException, as data is null when the started screen returns
        // no intent.
        switch(requestCode)
        {
          case UPDATE_FRAGMENT:
          {
            try
            {
              // CarAddress holds a train index as text; indexOf finds its pager position and
              // returns -1 for an index that is not paged, which ViewPager clamps to page 0. A
              // null data intent throws NullPointerException, caught below.
              String carAddressText = data.getStringExtra("CarAddress");
              int pageIndex = dccActivity.dccTrainPageIndex.indexOf(Integer.valueOf(carAddressText));
              pager.setCurrentItem(pageIndex);
            }
            catch (NullPointerException npe) {}
            
            break;
          }
          
          case STOP_FROM_SOUNDS:
          {
        	try
            {	        	        
	        	// equals is called on the extra, so a missing extra throws NullPointerException,
	        	// which is caught and printed.
	        	if (data.getStringExtra("StopFromSound").equals("StopFromSound")) 
	        	{
        		resetControls();
	    		}
            }
            catch (NullPointerException npe) {System.out.println("StopFromSound");}
            
        	try
            {	        	        
	        	String soundSyncText = data.getStringExtra("soundsyncbarLv");
	        	String carAddressText = data.getStringExtra("CarAddress");
	        	// A null intent or a missing extra throws NullPointerException or
	        	// NumberFormatException, both caught; index values below 3 are not applied.
	        	int carAddress = Integer.parseInt(carAddressText);
	        	float soundSync = Float.parseFloat(soundSyncText);
	        	if (carAddress >= 3)
	        	{	          
	        		dccActivity.trainList[carAddress].setSoundSync(soundSync); 
	        	}
            }
            catch (NullPointerException npe) {System.out.println("SoundSynTemp");}
            catch (NumberFormatException nfe) {System.out.println("SoundSynTemp");}
        	
        	try
            {	        	        
	        	// The same index and guard apply to the volume value.
	        	String soundVolumeText = data.getStringExtra("soundvolumebarLv");
	        	String carAddressText = data.getStringExtra("CarAddress");
	        	int carAddress = Integer.parseInt(carAddressText);
	        	float soundVolume = Float.parseFloat(soundVolumeText);
	        	if (carAddress >= 3)
	        	{	          
	        		dccActivity.trainList[carAddress].setSoundVolume(soundVolume);	
	        		System.out.println("WHS: " + dccActivity.trainList[carAddress].getSoundVolume());
	        	}
	        	System.out.println("SoundVolumeTemp_2: " + soundVolume + " CarAddressTemp: " + carAddressText);
            }
            catch (NullPointerException npe) {System.out.println("SoundVolumeTemp");}
            catch (NumberFormatException nfe) {System.out.println("SoundVolumeTemp");}
        	
        	// The sound-stop buttons are redrawn from the power flag, which the other screen may
        	// have changed.
        	if (ControllerState.getInstance().isPowerOn()) 
	    	{  
        		if (null != panel0SoundStopButton) panel0SoundStopButton.setBackgroundResource(R.drawable.soundstopon);
        		if (null != panel1SoundStopButton) panel1SoundStopButton.setBackgroundResource(R.drawable.soundstopon);
        		if (null != panel2SoundStopButton) panel2SoundStopButton.setBackgroundResource(R.drawable.soundstopon);		 			
	    	}
        	else
        	{
        		if (null != panel0SoundStopButton) panel0SoundStopButton.setBackgroundResource(R.drawable.soundstopoff);
        		if (null != panel1SoundStopButton) panel1SoundStopButton.setBackgroundResource(R.drawable.soundstopoff);
        		if (null != panel2SoundStopButton) panel2SoundStopButton.setBackgroundResource(R.drawable.soundstopoff);
        	}
        	
        	break;
          }
          case STOP_FROM_ACCESSORIES:
          { 
        	try
            {	        	        
	        	// A value equal to "StopFromAccessories" runs resetControls; a missing extra
	        	// throws NullPointerException, which is ignored.
	        	if (data.getStringExtra("StopFromAccessories").equals("StopFromAccessories")) 
	        	{
        		resetControls();
	    		}
            }
            catch (NullPointerException npe) {}
        	
        	// Redrawn from the power flag, as in the sound case.
        	if (ControllerState.getInstance().isPowerOn()) 
	    	{  
        		if (null != panel0SoundStopButton) panel0SoundStopButton.setBackgroundResource(R.drawable.soundstopon);
        		if (null != panel1SoundStopButton) panel1SoundStopButton.setBackgroundResource(R.drawable.soundstopon);
        		if (null != panel2SoundStopButton) panel2SoundStopButton.setBackgroundResource(R.drawable.soundstopon);
        			
	    	}
        	else
        	{
        		if (null != panel0SoundStopButton) panel0SoundStopButton.setBackgroundResource(R.drawable.soundstopoff);
        		if (null != panel1SoundStopButton) panel1SoundStopButton.setBackgroundResource(R.drawable.soundstopoff);
        		if (null != panel2SoundStopButton) panel2SoundStopButton.setBackgroundResource(R.drawable.soundstopoff);
        	}
        	
        	break;
          }
        }
    } // end of a

    // saves the page state into the bundle
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
    	super.onSaveInstanceState(savedInstanceState);
    	
    	// Only portrait has a pager; in landscape the last restored position is written back
    	// unchanged.
    	if (portrait)
    	{
            dccTrainPosition = pager.getCurrentItem();
    	}
    	    	
    	savedInstanceState.putBoolean("IsDCCPage", isDccPage);
    	savedInstanceState.putInt("DccTrainPos", dccTrainPosition);
    } // end of h

    // stops the locos and saves the trains
    @Override
    public void onPause() 
    {
    	super.onPause();
        
        // isNotDccMode decides whether this pause stops everything; when it is false, trains,
        // coder and sound keep running.
        if (dccActivity.isNotDccMode)
    	{  	    	        	        	
        	stopAllLocos();
    		if(ControllerState.getInstance().getCoder() != null){
				// Dropping the coder reference makes the next sender create and initialise a new
				// coder.
				ControllerState.getInstance().setCoder(null);
				}
    		
    		// The stoppedFromSubScreen flag is cleared only if it is set, so the controller is not left stopped after
    		// these locos are stopped.
    		if(ControllerState.getInstance().isStoppedFromSubScreen()) ControllerState.getInstance().setStoppedFromSubScreen(false);
    	}
    	
    	// Trains are saved on every pause, so speeds, directions and function states survive a
    	// restart; loadTrains resets them only on the first read.
    	saveTrains();    	    	
    } // end of k

    // unregisters the receivers that onCreateView registered
    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();

        // Any exception from unregistering is ignored.
        try
        {  
        	getActivity().unregisterReceiver(headsetReceiver);
        	getActivity().unregisterReceiver(adapterStateReceiver);
    	}
        catch(Exception e){}
    }

    @Override
    public void onStop() 
    {
    	super.onStop();
    } // end of l

    // drops the cached bitmaps
    @Override
    public void onDestroy()
	{
		super.onDestroy();
		
		// The bitmaps are dereferenced, not recycled; System.gc() below then asks the runtime to
		// collect them.
		if(null != carImageBitmap && !carImageBitmap.isRecycled())
		{
			carImageBitmap = null;
		}
		
		if(null != cardImageBitmap && !cardImageBitmap.isRecycled())
		{
			cardImageBitmap = null;
		}
		
		if(null != scaleSourceBitmap && !scaleSourceBitmap.isRecycled())
		{
			scaleSourceBitmap = null;
		}
		
		if(null != scaledBitmap && !scaledBitmap.isRecycled())
		{
			scaledBitmap = null;
		}
			
		System.gc();
	}// end of n

	/////////////////////////////////////////////////////////////////////////////
    private class HeadsetReceiver extends BroadcastReceiver 
	{					
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			boolean headsetPlugged = false;
			// Only headset-plug intents are handled.
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) 
			{
				// A missing state extra reads as -1. Only 0 turns audioPortConnected off, so -1 still turns
				// it on while taking the default branch below.
				int status = 	intent.getIntExtra("state", -1); 
				if (status == 0) ControllerState.getInstance().setAudioPortConnected(false);
				else ControllerState.getInstance().setAudioPortConnected(true);
				// State 0 shows the speaker and 1 shows headphones; any other value only logs.
				switch (status) 
				{
				case 0: // headset has been removed
					               
					// 1 records speaker output for pages built later.
					audioOutputState = 1;
					if (null != panel0AudioOutputLabel)
					{
						panel0AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Speaker");
					
						panel0AudioOutputLabel.setTextColor(speakerColor);
					}
					if (null != panel1AudioOutputLabel)
					{
						panel1AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Speaker");		
						panel1AudioOutputLabel.setTextColor(speakerColor);
					}
					if (null != panel2AudioOutputLabel)
					{
						panel2AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Speaker");		
						panel2AudioOutputLabel.setTextColor(speakerColor);
					}
					
					break;
				case 1: // headset has been plugged in
					headsetPlugged = true;
					// 2 records headphone output for pages built later.
					audioOutputState = 2;
					if (null != panel0AudioOutputLabel)
					{
						panel0AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Headphones");
						
						panel0AudioOutputLabel.setTextColor(headphoneColor);
					}
					if (null != panel1AudioOutputLabel)
					{
						panel1AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Headphones");						
						panel1AudioOutputLabel.setTextColor(headphoneColor);
					}
					if (null != panel2AudioOutputLabel)
					{
						panel2AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Headphones");						
						panel2AudioOutputLabel.setTextColor(headphoneColor);
					}
					
					break;
				default: 
					System.out.println("I have no idea what the headset state is"); 
				}
								
				// When no wired headset was just plugged in, the A2DP profile is queried; a
				// connected Bluetooth device then overrides the speaker label and marks the port
				// connected again.
				if (!headsetPlugged)
				{
					// get the bluetooth adapter
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					
					// A new listener is made for each such broadcast.
					a2dpListener =  null;
					
					a2dpListener = new BluetoothProfile.ServiceListener() {

						@Override
						public void onServiceConnected(int profile, BluetoothProfile proxy) 
						{
							if (profile == BluetoothProfile.A2DP)
							{
								// The proxy is kept only long enough to read the connected
								// devices.
								a2dpProfile = (BluetoothA2dp) proxy;

								try
								{
									// Bluetooth is the output only while an A2DP device is connected.
									if (!a2dpProfile.getConnectedDevices().isEmpty())
									{
										ControllerState.getInstance().setAudioPortConnected(true);
										audioOutputState = 3;
										if (null != panel0AudioOutputLabel)
										{
											try {
												panel0AudioOutputLabel.setText(getString(R.string.AudioOutput) + " BluetoothA2DPOutput");
										
												panel0AudioOutputLabel.setTextColor(headphoneColor);
											} catch (Exception e) {}
										}
										if (null != panel1AudioOutputLabel)
										{
											try {
												panel1AudioOutputLabel.setText(getString(R.string.AudioOutput) + " BluetoothA2DPOutput");
																				
												panel1AudioOutputLabel.setTextColor(headphoneColor);
											} catch (Exception e) {}
										}
										if (null != panel2AudioOutputLabel)
										{
											try {
												panel2AudioOutputLabel.setText(getString(R.string.AudioOutput) + " BluetoothA2DPOutput");
											
												panel2AudioOutputLabel.setTextColor(headphoneColor);
											} catch (Exception e) {}
										}
									}
								} 
								catch(Exception e)
								{
									System.out.println("WHS DCC BluetoothAdapter");
								}
								
								// The proxy is closed right after the check, so each broadcast
								// opens and closes its own.
								bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
							}
						}

						@Override
						public void onServiceDisconnected(int profile) {
						}
					};
					try
					{
						// getDefaultAdapter returns null on a device without Bluetooth, and the
						// resulting NullPointerException is caught and logged. The profile proxy
						// arrives later through onServiceConnected.
						bluetoothAdapter.getProfileProxy(context, a2dpListener, BluetoothProfile.A2DP);
					}
					catch(Exception e)
					{
						System.out.println("WHS Catch: mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.A2DP)");
					}
				}
			}
		}
	}

    ////////////////////////////////////////////////////////////////////////////////
    private class AdapterStateReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
	    	String intentAction = intent.getAction();
	    	if (intentAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
	    	{
	    		// A missing state extra reads as ERROR and matches neither case.
	    		int btState= intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	    		switch (btState) 
	    		{
	    		case BluetoothAdapter.STATE_OFF:
	    		// Bluetooth off with headphones as the last output keeps headphones and marks the
	    		// port connected; any other prior state falls back to the speaker and marks it
	    		// disconnected.
	    		if (audioOutputState == 2)
	    		{
			    	ControllerState.getInstance().setAudioPortConnected(true);
			    	if (null != panel0AudioOutputLabel)
					{
	    				panel0AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Headphones");
					
	    				panel0AudioOutputLabel.setTextColor(headphoneColor);
					}
	    			if (null != panel1AudioOutputLabel)
					{
	    				panel1AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Headphones");						
						panel1AudioOutputLabel.setTextColor(headphoneColor);
					}
	    			if (null != panel2AudioOutputLabel)
					{
	    				panel2AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Headphones");						
						panel2AudioOutputLabel.setTextColor(headphoneColor);
					}
	    		} else {
	    			audioOutputState = 1;
	    			ControllerState.getInstance().setAudioPortConnected(false);
	    			if (null != panel0AudioOutputLabel)
					{
	    				panel0AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Speaker");
					
	    				panel0AudioOutputLabel.setTextColor(speakerColor);
					}
	    			if (null != panel1AudioOutputLabel)
					{
	    				panel1AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Speaker");						
						panel1AudioOutputLabel.setTextColor(speakerColor);
					}
	    			if (null != panel2AudioOutputLabel)
					{
	    				panel2AudioOutputLabel.setText(getString(R.string.AudioOutput) + " Speaker");						
						panel2AudioOutputLabel.setTextColor(speakerColor);
					}
		    	} 
		    	break;
		    	case BluetoothAdapter.STATE_ON:
		    		// Adapter on is taken as Bluetooth output at once, without checking for a
		    		// connected device.
		    		ControllerState.getInstance().setAudioPortConnected(true);
		    		audioOutputState = 3;
		    		if (null != panel0AudioOutputLabel)
					{
		    			panel0AudioOutputLabel.setText(getString(R.string.AudioOutput) + " BluetoothA2DPOutput");
					
		    			panel0AudioOutputLabel.setTextColor(headphoneColor);
					}
		    		if (null != panel1AudioOutputLabel)
					{
		    			panel1AudioOutputLabel.setText(getString(R.string.AudioOutput) + " BluetoothA2DPOutput");						
						panel1AudioOutputLabel.setTextColor(headphoneColor);
					}
		    		if (null != panel2AudioOutputLabel)
					{
		    			panel2AudioOutputLabel.setText(getString(R.string.AudioOutput) + " BluetoothA2DPOutput");						
						panel2AudioOutputLabel.setTextColor(headphoneColor);
					}
		    		break;
		    	}
	    	}
		}
    }

    /**
     * Builds the per-car pages. Each page is bound to the car that dccTrainPageIndex maps to its
     * position.
     */
    private class DccPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        public DccPagerAdapter() {}

        @Override
        public int getCount() {
            // Each page position also indexes dccTrainPageIndex, so both must cover the same range.
            return pageLayoutIds.length;
        }

        @Override
        public int getItemPosition(Object object) {
            // The base behaviour reports every page as unchanged, so existing pages stay in place
            // when the adapter is notified.
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            final int carIndex;
            // The inflater is fetched again for every page.
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Every page uses the layout id stored for its position, all the same here.
            View view = inflater.inflate(pageLayoutIds[position], container, false);
            container.addView(view);

            CircleIndicator indicator = (CircleIndicator) view.findViewById(com.landara.smarttraincontroller.R.id.indicator);
            // Each page's own indicator is tied to the shared pager.
            indicator.setViewPager(pager);

            titleLabel = (TextView) view.findViewById(com.landara.smarttraincontroller.R.id.dcctitle);

            // Pager positions and car indices differ. dccTrainPageIndex maps each position to an
            // index in trainList, so it needs at least as many entries as pageLayoutIds.
            carIndex = dccActivity.dccTrainPageIndex.get(position); // Index of the shown car
            // The title shows the train's address between two string resources, then its name.
            titleLabel.setText(getString(com.landara.smarttraincontroller.R.string.Address) + dccActivity.trainList[carIndex].getAddress()
                    + getString(com.landara.smarttraincontroller.R.string.Address1) + " : " + dccActivity.trainList[carIndex].getName());

            dccImage = (ImageView) view.findViewById(com.landara.smarttraincontroller.R.id.dccimage);
            // Size the car image
            ViewGroup.LayoutParams params = dccImage.getLayoutParams();
            // The image is two thirds of the screen wide and a sixth high: 720 by 180 at 1080.
            params.width = dccActivity.screenWidth * 2 / 3;
            params.height = dccActivity.screenWidth / 6;
            dccImage.setLayoutParams(params);
            // The non-short-circuit & evaluates isGalleryImageUsed even when the path is null; a
            // gallery image is used only when both are true.
            if (dccActivity.trainList[carIndex].getGalleryImagePath() != null & dccActivity.trainList[carIndex].isGalleryImageUsed()) {
                String imagePathGallery = dccActivity.trainList[carIndex].getGalleryImagePath();
                carImageBitmap = BitmapFactory.decodeFile(imagePathGallery, ControllerState.getInstance().getBitmapOptions());
                BitmapDrawable background = new BitmapDrawable(carImageBitmap);
                dccImage.setImageDrawable(background);
            } else {
                // A stored icon path is resolved as a resource name in this package; a null path
                // uses the default car image.
                if (dccActivity.trainList[carIndex].getIconPath() != null) {
                    String imagePath = dccActivity.trainList[carIndex].getIconPath();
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
            shownFunctionIcons.clear();
            shownFunctionNumbers.clear();
            for(int m = 0; m < dccActivity.trainList[carIndex].getFunctionNumbers().size(); ++m){
                if(dccActivity.trainList[carIndex].getFunctionNumbers().get(m) != 0){
                    // An icon number of 0 means the slot is unassigned and is skipped. Other
                    // numbers are stored one higher than the value kept here. For example, an
                    // enabled slot at position 5 with icon number 3 adds 5 to shownFunctionNumbers and
                    // 2 to shownFunctionIcons.
                    int icon = dccActivity.trainList[carIndex].getFunctionNumbers().get(m) - 1;
                    // Only enabled slots with an icon are shown; their positions become the
                    // function numbers 0 to 12.
                    if(dccActivity.trainList[carIndex].getFunctionEnabled().get(m)){
                        shownFunctionNumbers.add(m);
                        shownFunctionIcons.add(icon);
                    }
                }
            }

            // position % 3 picks one of three field sets: positions 0, 3 and 6 use the panel0
            // fields, 1, 4 and 7 panel1, and 2, 5 and 8 panel2. ViewPager keeps the current page
            // and its neighbours built, so those three consecutive pages use different sets.
            int panelIndex = position % 3;

            // bindFunctionLayouts must run before addFunctionPanels, which uses the columns and
            // rows it finds.
            bindFunctionLayouts(view);

            if (panelIndex == 0) {
                // The button shows the current power state when the page is built.
                panel0SoundStopButton = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccstopbtn);
                if(ControllerState.getInstance().isPowerOn())
                    panel0SoundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                else
                    panel0SoundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopoff);
                setSoundButtonClickListener(panel0SoundStopButton);
                panel0AudioOutputLabel = (TextView) view.findViewById(com.landara.smarttraincontroller.R.id.DccAudioOutput);
                // While audioOutputState is still -1 the label keeps its layout text.
                if (audioOutputState == 1) {
                    panel0AudioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Speaker");
                    panel0AudioOutputLabel.setTextColor(speakerColor);
                } else if (audioOutputState == 2) {
                    panel0AudioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Headphones");
                    panel0AudioOutputLabel.setTextColor(headphoneColor);
                }
                else if (audioOutputState == 3) {
                    panel0AudioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " BluetoothA2DPOutput");
                    panel0AudioOutputLabel.setTextColor(headphoneColor);
                }

                // The bar shows the current music-stream level and is tinted right away.
                panel0VolumeBar = (ProgressBar) view.findViewById(com.landara.smarttraincontroller.R.id.Dccvolbar);
                panel0VolumeBar.setProgress(currentVolume);
                applyVolumeColors();
                // shownFunctionNumbers and shownFunctionIcons are cleared by every instantiateItem call,
                // including calls for neighbouring pages. These copies keep this page's enabled
                // functions after the shared lists change.
                panel0FunctionNumbers.clear();
                panel0FunctionIcons.clear();
                for(int m = 0; m < shownFunctionNumbers.size(); ++m){
                    int n = shownFunctionNumbers.get(m).intValue();
                    panel0FunctionNumbers.add(n);
                }
                for(int m = 0; m < shownFunctionIcons.size(); ++m){
                    int n = shownFunctionIcons.get(m).intValue();
                    panel0FunctionIcons.add(n);
                }
                // The shared lists still hold this page's functions here, so rows and buttons are
                // built from them.
                addFunctionPanels(shownFunctionNumbers);
                setupPanel0Functions(view, shownFunctionNumbers, shownFunctionIcons, carIndex);

            } else if (panelIndex == 1) {
                panel1SoundStopButton = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccstopbtn);
                if(ControllerState.getInstance().isPowerOn())
                    panel1SoundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                else
                    panel1SoundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopoff);
                setSoundButtonClickListener(panel1SoundStopButton);
                panel1AudioOutputLabel = (TextView) view.findViewById(com.landara.smarttraincontroller.R.id.DccAudioOutput);
                if (audioOutputState == 1) {
                    panel1AudioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Speaker");
                    panel1AudioOutputLabel.setTextColor(speakerColor);
                } else if (audioOutputState == 2) {
                    panel1AudioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Headphones");
                    panel1AudioOutputLabel.setTextColor(headphoneColor);
                }
                else if (audioOutputState == 3) {
                    panel1AudioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " BluetoothA2DPOutput");
                    panel1AudioOutputLabel.setTextColor(headphoneColor);
                }
                panel1VolumeBar = (ProgressBar) view.findViewById(com.landara.smarttraincontroller.R.id.Dccvolbar);
                panel1VolumeBar.setProgress(currentVolume);
                applyVolumeColors();

                // Slot 1 keeps its own copy for resetControls, as slot 0 does.
                panel1FunctionNumbers.clear();
                panel1FunctionIcons.clear();
                for(int m = 0; m < shownFunctionNumbers.size(); ++m){
                    int n = shownFunctionNumbers.get(m).intValue();
                    panel1FunctionNumbers.add(n);
                }
                for(int m = 0; m < shownFunctionIcons.size(); ++m){
                    int n = shownFunctionIcons.get(m).intValue();
                    panel1FunctionIcons.add(n);
                }
                addFunctionPanels(shownFunctionNumbers);
                setupPanel1Functions(view, shownFunctionNumbers, shownFunctionIcons, carIndex);

            } else {
                panel2SoundStopButton = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccstopbtn);
                if(ControllerState.getInstance().isPowerOn())
                    panel2SoundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                else
                    panel2SoundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopoff);
                setSoundButtonClickListener(panel2SoundStopButton);
                panel2AudioOutputLabel = (TextView) view.findViewById(com.landara.smarttraincontroller.R.id.DccAudioOutput);
                if (audioOutputState == 1) {
                    panel2AudioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Speaker");
                    panel2AudioOutputLabel.setTextColor(speakerColor);
                } else if (audioOutputState == 2) {
                    panel2AudioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " Headphones");
                    panel2AudioOutputLabel.setTextColor(headphoneColor);
                }
                else if (audioOutputState == 3) {
                    panel2AudioOutputLabel.setText(getString(com.landara.smarttraincontroller.R.string.AudioOutput) + " BluetoothA2DPOutput");
                    panel2AudioOutputLabel.setTextColor(headphoneColor);
                }
                panel2VolumeBar = (ProgressBar) view.findViewById(com.landara.smarttraincontroller.R.id.Dccvolbar);
                panel2VolumeBar.setProgress(currentVolume);
                applyVolumeColors();

                // Slot 2 keeps its own copy for resetControls.
                panel2FunctionNumbers.clear();
                panel2FunctionIcons.clear();
                for(int m = 0; m < shownFunctionNumbers.size(); ++m){
                    int n = shownFunctionNumbers.get(m).intValue();
                    panel2FunctionNumbers.add(n);
                }
                for(int m = 0; m < shownFunctionIcons.size(); ++m){
                    int n = shownFunctionIcons.get(m).intValue();
                    panel2FunctionIcons.add(n);
                }
                addFunctionPanels(shownFunctionNumbers);
                setupPanel2Functions(view, shownFunctionNumbers, shownFunctionIcons, carIndex);

            }

            // Direction buttons and speed bar are wired after the function rows.
            setupControls(view, panelIndex, carIndex);

            // These values are captured when the page is built, so a later change to the train's
            // name or images only reaches the sound screen after the page is rebuilt.
            String locoName = dccActivity.trainList[carIndex].getName();
            int locomotiveType = dccActivity.trainList[carIndex].getMovingSound();
            String imagePath = dccActivity.trainList[carIndex].getIconPath();
            String galleryImagePath = null;
            if (dccActivity.trainList[carIndex].getGalleryImagePath() != null) {
                if (dccActivity.trainList[carIndex].isGalleryImageUsed()) {
                    galleryImagePath = dccActivity.trainList[carIndex].getGalleryImagePath();
                }
            }

            soundButton = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccsoundbtn);
            final String finalImagePath = imagePath;
            final String finalGalleryImagePath = galleryImagePath;
            final String finalLocoName = locoName;
            final int finalLocomotiveType = locomotiveType;

            soundButton.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(android.view.View arg0) {

                    // Sync and volume are read at click time, unlike the name and images captured
                    // above.
                    float soundSync = dccActivity.trainList[carIndex].getSoundSync();
                    float soundVolume = dccActivity.trainList[carIndex].getSoundVolume();
                    System.out.println("DEV TempSynValue: " + soundSync + " TempVolValue: " + soundVolume);

                    ControllerState.getInstance().setPauseOnLeave(false);
                    Intent soundIntent = new Intent(getActivity().getBaseContext(), PlaySoundActivity.class);
                    soundIntent.putExtra("Address", carIndex);
                    soundIntent.putExtra("Name", finalLocoName);
                    soundIntent.putExtra("ImagePath", finalImagePath);
                    soundIntent.putExtra("ImagePathGallery", finalGalleryImagePath);
                    soundIntent.putExtra("MovingSound", finalLocomotiveType);
                    soundIntent.putExtra("SynValue", soundSync);
                    soundIntent.putExtra("VolValue", soundVolume);
                    // The coder is created if needed but not started here.
                    if (ControllerState.getInstance().getCoder() == null) {
                        ControllerState.getInstance().setCoder(new ESAudioCoderModule.AudioCoder());
                        ControllerState.getInstance().getCoder().init(ControllerState.getInstance().getActivity());
                        ControllerState.getInstance().getCoder().setMode(0);
                    }

                    // Remember the loaded cars for returning to the same screen
                    ControllerState.getInstance().getTrainAddresses().clear();
                    // The address list records every paged index, empty slots included, while the
                    // type list below skips empty slots, so the two lists differ in length
                    // whenever a paged slot is null.
                    for(int page = 0; page < dccActivity.dccTrainPageIndex.size(); ++page) {
                        int trainIndex = dccActivity.dccTrainPageIndex.get(page);
                        ControllerState.getInstance().getTrainAddresses().add(trainIndex);
                    }

                    ControllerState.getInstance().getTrainAddressTypes().clear();
                    for(int page = 0; page < dccActivity.dccTrainPageIndex.size(); ++page){
                        int trainIndex = dccActivity.dccTrainPageIndex.get(page);
                        if(dccActivity.trainList[trainIndex] != null){
                            int addressType = dccActivity.trainList[trainIndex].getAddressLength();
                            ControllerState.getInstance().getTrainAddressTypes().add(addressType);
                        }
                    }

                    ControllerState.getInstance().setAutoStart(false);
                    // Its result comes back to onActivityResult under STOP_FROM_SOUNDS.
                    startActivityForResult(soundIntent, STOP_FROM_SOUNDS);
                    getActivity().overridePendingTransition(com.landara.smarttraincontroller.R.anim.slide_in_up, com.landara.smarttraincontroller.R.anim.slide_out_up);
                }
            });

            // The address length is captured when the page is built, for the accessories button.
            final int finalAddressType = dccActivity.trainList[carIndex].getAddressLength();

            accessoriesButton = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccaccesbtn);

            accessoriesButton.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    ControllerState.getInstance().setPauseOnLeave(false);
                    Intent accessoriesIntent = new Intent(getActivity().getBaseContext(), Accessories.class);

                    if(ControllerState.getInstance().getCoder() == null){
                        ControllerState.getInstance().setCoder(new ESAudioCoderModule.AudioCoder());
                        ControllerState.getInstance().getCoder().init(ControllerState.getInstance().getActivity());
                        ControllerState.getInstance().getCoder().setMode(0);
                        // When the coder is created here it also sends a stop command with speed 0
                        // and the default groups for this page's train; an existing coder gets
                        // nothing.
                        ControllerState.getInstance().getCoder().sendCommand(carIndex, finalAddressType, '\0', '\u9680', '\u4430', '\u1d20');

                    }

                    // Remember the loaded cars for returning to the same screen
                    ControllerState.getInstance().getTrainAddresses().clear();
                    // The same two lists as in the sound button are rebuilt.
                    for(int page = 0; page < dccActivity.dccTrainPageIndex.size(); ++page) {
                        int trainIndex = dccActivity.dccTrainPageIndex.get(page);
                        ControllerState.getInstance().getTrainAddresses().add(trainIndex);
                    }

                    ControllerState.getInstance().getTrainAddressTypes().clear();
                    for(int page = 0; page < dccActivity.dccTrainPageIndex.size(); ++page){
                        int trainIndex = dccActivity.dccTrainPageIndex.get(page);
                        if(dccActivity.trainList[trainIndex] != null){
                            int addressType = dccActivity.trainList[trainIndex].getAddressLength();
                            ControllerState.getInstance().getTrainAddressTypes().add(addressType);
                        }
                    }

                    // Its result comes back under STOP_FROM_ACCESSORIES.
                    startActivityForResult(accessoriesIntent, STOP_FROM_ACCESSORIES);
                    getActivity().overridePendingTransition(com.landara.smarttraincontroller.R.anim.slide_in_up, com.landara.smarttraincontroller.R.anim.slide_out_up);

                }

            });

            // Initialize navigation buttons
            previousButton = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccpreviousbtn);

            nextButton = (Button) view.findViewById(com.landara.smarttraincontroller.R.id.dccnextbtn);

            // The arrows are drawn for this page's position.
            showPageArrows(position);

            previousButton.getLayoutParams();

            previousButton.setOnClickListener(new Button.OnClickListener(){

                @Override
                public void onClick(View arg0) {
                    // From page 0 this asks for -1, which ViewPager clamps to 0.
                    pager.setCurrentItem(pager.getCurrentItem() - 1, true);
                }
            });
            nextButton.getLayoutParams();
            nextButton.setOnClickListener(new Button.OnClickListener(){

                @Override
                public void onClick(View s) {
                    // On the last page this asks for one past the end, which ViewPager clamps to
                    // the last page.
                    pager.setCurrentItem(pager.getCurrentItem() + 1, true);
                }
            });

            carListImage = (ImageView) view.findViewById(com.landara.smarttraincontroller.R.id.dcccarlistbtnImage);
            Drawable carListIcon = getResources().getDrawable(com.landara.smarttraincontroller.R.drawable.import_contacts_white);
            // Same tint as the page arrows: the icon's color is replaced and its alpha kept.
            carListIcon.setColorFilter(new LightingColorFilter(0, 0xFF2F6FA6));
            carListImage.setImageDrawable(carListIcon);

            carListImage.setOnClickListener(new ImageView.OnClickListener(){

                @Override
                public void onClick(View s) {
                    // Collect the data of the loaded cars

                    int currentTrainIndex = dccActivity.dccTrainPageIndex.get(pager.getCurrentItem());

                    ArrayList<String> carAddresses = new ArrayList<>();
                    ArrayList<String> carNames = new ArrayList<>();
                    ArrayList<String> carImages = new ArrayList<>();
                    ArrayList<String> carGalleryImages = new ArrayList<>();

                    // All four lists skip null cars the same way, so entry n of each list
                    // describes the same car.
                    for(int page = 0; page < dccActivity.dccTrainPageIndex.size(); ++page) {
                        int trainIndex = dccActivity.dccTrainPageIndex.get(page);
                        if(dccActivity.trainList[trainIndex] != null){
                            carAddresses.add(String.valueOf(dccActivity.trainList[trainIndex].getAddress()));
                        }
                    }

                    for(int page = 0; page < dccActivity.dccTrainPageIndex.size(); ++page){
                        int trainIndex = dccActivity.dccTrainPageIndex.get(page);
                        if(dccActivity.trainList[trainIndex] != null){
                            carNames.add(dccActivity.trainList[trainIndex].getName());
                        }
                    }

                    for(int page = 0; page < dccActivity.dccTrainPageIndex.size(); ++page){
                        int trainIndex = dccActivity.dccTrainPageIndex.get(page);
                        if(dccActivity.trainList[trainIndex] != null){
                            carImages.add(dccActivity.trainList[trainIndex].getIconPath());
                        }
                    }

                    // A null entry is added for a train without a used gallery image, so this list
                    // stays as long as the other three.
                    for(int page = 0; page < dccActivity.dccTrainPageIndex.size(); ++page){
                        int trainIndex = dccActivity.dccTrainPageIndex.get(page);
                        String galleryImage = null;
                        if (dccActivity.trainList[trainIndex] != null)
                            if (dccActivity.trainList[trainIndex].getGalleryImagePath() != null) {
                                if (dccActivity.trainList[trainIndex].isGalleryImageUsed()) {
                                    galleryImage = dccActivity.trainList[trainIndex].getGalleryImagePath();
                                }
                            }
                        if(dccActivity.trainList[trainIndex] != null){
                            carGalleryImages.add(galleryImage);
                        }
                    }

                    Bundle bundle = new Bundle();
                    // The lists go into the bundle as Serializable ArrayLists.
                    bundle.putSerializable("CarAddress", carAddresses);
                    bundle.putSerializable("CarName", carNames);
                    bundle.putSerializable("CarImage", carImages);
                    bundle.putSerializable("CarGalleryImage", carGalleryImages);
                    // The current entry is the shown train's index, not its address.
                    bundle.putSerializable("CurrentAddress", currentTrainIndex);

                    Intent intent = new Intent(getActivity().getBaseContext(), DccFragmentContent.class);
                    intent.putExtra("extraAddress", bundle);

                    // The chosen train's index comes back as CarAddress under UPDATE_FRAGMENT.
                    startActivityForResult(intent, UPDATE_FRAGMENT);
                    getActivity().overridePendingTransition(com.landara.smarttraincontroller.R.anim.slide_in_up, com.landara.smarttraincontroller.R.anim.slide_out_up);

                }
            });

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the page view; the shared panel fields may still point at its widgets until
            // another page of the same slot is built.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // A page is identified by its own root view, which instantiateItem returns.
            return arg0 == arg1;
        }

    }
}
