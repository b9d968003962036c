package com.landara.smarttraincontroller;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.support.v4.view.ViewPager;
import android.widget.Button;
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
    private Button soundStopButton2;
    private Button soundStopButton3;
    private Button actionButtonC;
    private Button accessoriesButton;
    private Button actionButtonE;
    private Button actionButtonF;
    private ImageView dccImage;
    private Button actionButtonH;
    private Button actionButtonI;
    private Button actionButtonJ;
    private Button actionButtonK;
    private Button actionButtonL;
    private Button actionButtonM;
    private Button actionButtonN;
    private Button actionButtonO;
    private Button actionButtonP;
    private Button actionButtonQ;
    private Button actionButtonR;
    private Button actionButtonS;
    private Button actionButtonT;
    private Button actionButtonU;
    private Button actionButtonV;
    private Button actionButtonW;
    private Button actionButtonX;
    private Button actionButtonY;
    private Button actionButtonZ;
    LinearLayout extraRow1;
    LinearLayout extraRow2;
    LinearLayout extraRow3;
    LinearLayout extraRow4;
    LinearLayout extraRow5;
    LinearLayout extraRow6;
    LinearLayout extraRow7;
    Bitmap cachedBitmap1;
    Bitmap cachedBitmap2;
    Bitmap cachedBitmap3;
    Bitmap cachedBitmap4;
    private int[] layoutIds;
    private ViewPager pager;
    private DccPagerAdapter pagerAdapter;
    private Button soundStopButton;
    private TextView functionName6;
    private TextView functionName7;
    private TextView functionName8;
    private TextView functionName9;
    private TextView functionName10;
    private TextView functionName11;
    private TextView functionName12;
    private TextView functionTextView0;
    private TextView functionTextView1;
    private TextView functionTextView2;
    private TextView functionTextView3;
    private TextView functionTextView4;
    private TextView functionTextView5;
    private TextView functionTextView6;
    private TextView functionTextView7;
    private TextView functionTextView8;
    private TextView functionTextView9;
    private TextView functionTextView10;
    private TextView functionTextView11;
    private TextView functionTextView12;
    private TextView functionLabel0;
    private TextView functionLabel1;
    private TextView functionLabel2;
    private TextView functionLabel3;
    private TextView functionLabel4;
    private TextView functionLabel5;
    private Button functionButton0;
    private Button functionButton1;
    private Button functionButton2;
    private Button functionButton3;
    private Button functionButton4;
    private Button functionButton5;
    private Button functionButton6;
    private Button functionButton7;
    private Button functionButton8;
    private Button functionButton9;
    private Button functionButton10;
    private Button functionButton11;
    private Button functionButton12;
    private Button functionButton13;
    private Button functionButton14;
    private Button functionButton15;
    private Button functionButton16;
    private Button functionButton17;
    private Button functionButton18;
    private Button functionButton19;
    private TextView functionStatusText0;
    private TextView functionStatusText1;
    private TextView functionStatusText2;
    private TextView functionStatusText3;
    private TextView functionStatusText4;
    private TextView functionStatusText5;
    private TextView functionStatusText6;
    private TextView functionStatusText7;
    private TextView functionStatusText8;
    private TextView functionStatusText9;
    private TextView functionStatusText10;
    private TextView functionStatusText11;
    private TextView functionStatusText12;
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
    private TextView functionLabel6;
    private TextView functionLabel7;
    private TextView functionLabel8;
    private TextView functionLabel9;
    private TextView functionLabel10;
    private TextView functionLabel11;
    private TextView functionLabel12;
    private TextView functionLabel13;
    private TextView functionLabel14;
    private TextView functionLabel15;
    private TextView functionLabel16;
    private TextView functionLabel17;
    private TextView functionLabel18;
    private TextView functionLabel19;
    private TextView functionLabel20;
    private TextView functionLabel21;
    private TextView functionLabel22;
    private TextView functionLabel23;
    private TextView functionLabel24;
    private TextView functionLabel25;
    private TextView functionLabel26;
    private TextView functionLabel27;
    private TextView functionLabel28;
    private TextView functionLabel29;
    private TextView functionLabel30;
    private TextView functionLabel31;
    private TextView audioOutputLabel;
    private ProgressBar firstVolumeBar;
    private TextView audioOutputLabelTwo;
    private ProgressBar progressB;
    private TextView audioOutputLabelThree;
    private ProgressBar progressC;
    private HeadsetReceiver headsetReceiver;
    private IntentFilter bluetoothIntentFilter;
    private AudioManager audioManager;
    private AdapterStateReceiver adapterStateReceiver;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothProfile.ServiceListener a2dpListener;
    private BluetoothA2dp a2dpProfile;
    private RelativeLayout group1Layout;
    private RelativeLayout group2Layout;
    private RelativeLayout group3Layout;
    private VerticalSeekBar group1SpeedBar;
    private VerticalSeekBar group2SpeedBar;
    private VerticalSeekBar balanceSlider;
    // --- parent activity (owns train list and accessory data) ---
    private DccActivity dccActivity;
    private TextView titleLabel;
    private ImageView speakerIcon;
    private TextView stopLabel;
    private LinearLayout buttonGroup1;
    private LinearLayout buttonGroup2;
    private Button confirmButton;
    private ArrayList<Button> firstButtonList;
    private ArrayList<Button> secondButtonList;
    private ArrayList<SeekBar> seekBarList;

    // =========================================================================
    // Data
    // =========================================================================

    /** Train display order read from "TrainOrder.srl". */
    private ArrayList<Integer> pendingTrainIds = new ArrayList<>();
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

    private boolean a2dpConnected = false;
    private boolean deviceSelected = false;
    private boolean group3Active = false;
    private boolean portrait = false;
    private boolean isDccPage = false;
    private int dccTrainPosition = 0;

    // =========================================================================
    // Settings
    // =========================================================================

    private int interval = 500;
    private int currentIndex = 3;
    private int currentAddress = 1;
    private int direction = 0;
    /**
     * These three defaults match the values loadTrains writes back to each train on the first
     * read.
     */
    private char functionGroup1 = '\u9680';
    private char functionGroup2 = '\u4430';
    private char functionGroup3 = '\u1d20';
    private int maxVolume = 1;
    private int currentVolume = 0;
    private int alertColor = 0xFFFF0000;
    private int colorDark = 0xFF2F6FA6;
    private int speakerColor = 0xFFF50606;
    private int headphoneColor = 0xFFFFFFFF;
    private int audioOutputState = -1;
    private int noneValue = 0;

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void a(int position) {}

        @Override
        public void a(int position, float offset, int offsetPixels) {}

        @Override
        public void b(int state) {}
    };

    // =========================================================================
    // loadTrains()
    // Loads the train data from the "Train.srl" file.
    // =========================================================================

    private void loadTrains() {
        FileInputStream fis;
        try {
            fis = new FileInputStream(new File(new File(dccActivity.getFilesDir(), "") + File.separator + "Train.srl"));
            ObjectInputStream ois = new ObjectInputStream(fis);	// Read the *.srl file
            // The file must hold a DccActivity.TrainData[]. Any other type throws
            // ClassCastException, which none of the catches below handle, so it reaches the
            // caller.
            dccActivity.trainList = (DccActivity.TrainData[]) ois.readObject();

            // The index of every non-null slot is appended to dccTrainPageIndex in array order.
            // The list is not cleared here, so it must be empty beforehand or indices repeat.
            for (int i = 0; i < dccActivity.trainList.length; i++) {
                if (dccActivity.trainList[i] != null) {
                    dccActivity.dccTrainPageIndex.add(i);
                    // The flag becomes true only when at least one slot is non-null. An array of
                    // nulls leaves it as it was.
                    if (!dccActivity.isFileExistTrain) {
                        dccActivity.isFileExistTrain = true;
                    }
                }
            }
            // On the first read every stored train is reset to its default state
            if (dccActivity.isFirstRead) {
                // The flag is cleared before the reset, so the reset runs only once while the flag
                // stays false.
                dccActivity.isFirstRead = false;
                for (int i = 0; i < dccActivity.dccTrainPageIndex.size(); i++) {
                    int pos = dccActivity.dccTrainPageIndex.get(i);
                    if (dccActivity.trainList[pos] != null) {
                        dccActivity.trainList[pos].setSpeed(0);
                        dccActivity.trainList[pos].setDirection(true);
                        dccActivity.trainList[pos].setLightOn(false);
                        // These are the same defaults as the functionGroup fields of this
                        // fragment.
                        dccActivity.trainList[pos].setFunctionGroup1('\u9680');
                        dccActivity.trainList[pos].setFunctionGroup2('\u4430');
                        dccActivity.trainList[pos].setFunctionGroup3('\u1d20');
                        dccActivity.trainList[pos].setActive(false);
                        // pageNumbers is rebuilt as exactly 13 zeros, whatever its earlier size.
                        dccActivity.trainList[pos].pageNumbers.clear();
                        for (int j = 0; j < 13; j++) {
                            dccActivity.trainList[pos].pageNumbers.add(0);
                        }
                    }
                }
            }
            // Closing the object stream also closes fis.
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
        }
    }
    // =========================================================================
    // saveTrains()
    // Saves the train data to the "Train.srl" file.
    // =========================================================================

    private void saveTrains() {
        try {
            // FileOutputStream replaces any existing Train.srl. A failed write is only printed and
            // changes no flag.
            FileOutputStream fos = new FileOutputStream(new File(dccActivity.getFilesDir(),"")+File.separator+"Train.srl");
            ObjectOutput oos = new ObjectOutputStream(fos);	// Serialize
            oos.writeObject(dccActivity.trainList);

            oos.close();		// Close file fos
            fos = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // =========================================================================
    // loadAccessories()
    // Loads accessory data from the "Accessory.srl" file.
    // =========================================================================

    private void loadAccessories() {
        FileInputStream fis;
        try {
            // On any failure below, isFileExistAccessory is cleared and a previously loaded
            // accessoriesDataList is left unchanged.
            fis = new FileInputStream(new File(new File(dccActivity.getFilesDir(), "") + File.separator + "Accessory.srl"));
            ObjectInputStream ois = new ObjectInputStream(fis);	// Read the *.srl file
            // This is an unchecked cast to a raw ArrayList, so the element type is not verified
            // here. The flag is set only after the read succeeds.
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
        }
    }
    // =========================================================================
    // saveAccessories()
    // Saves accessory data to the file.
    // =========================================================================

    private void saveAccessories() {
        try {
            // This replaces any existing Accessory.srl. Failures are only printed.
            FileOutputStream fos = new FileOutputStream(new File(dccActivity.getFilesDir(), "") + File.separator + "Accessory.srl");
            ObjectOutput oos = new ObjectOutputStream(fos);	// Serialize
            oos.writeObject(dccActivity.accessoriesDataList);

            oos.close();	// Close file fos
            fos = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // =========================================================================
    // saveTrainOrder()
    // Saves the train display-order list to the file.
    // =========================================================================

    private void saveTrainOrder() {
        try {
            FileOutputStream fos = new FileOutputStream(new File(dccActivity.getFilesDir(), "") + File.separator + "TrainOrder.srl");
            ObjectOutput oos = new ObjectOutputStream(fos);		// Serialize
            // This writes dccTrainPageIndex itself. loadTrainOrder reads it back into
            // pendingTrainIds, not into dccTrainPageIndex.
            oos.writeObject(dccActivity.dccTrainPageIndex);

            oos.close();	// Close file
            fos = null;

        } catch (FileNotFoundException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    // =========================================================================
    // loadTrainOrder()
    // Loads the train display-order list from the file.
    // =========================================================================

    private void loadTrainOrder() {
        FileInputStream fis;
        try {
            fis = new FileInputStream(new File(new File(dccActivity.getFilesDir(), "") + File.separator + "TrainOrder.srl"));
            ObjectInputStream ois = new ObjectInputStream(fis);	// Read the *.srl file
            // On any failure pendingTrainIds keeps its previous contents, which is an empty list
            // if nothing was loaded before.
            pendingTrainIds = (ArrayList) ois.readObject();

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
        }
    }
    // =========================================================================
    // scaleDrawable()
    // Returns the drawable scaled by the given factor; drawables that are not
    // bitmaps are returned unchanged.
    //
    // Parameters:
    //   d     - source drawable
    //   scale - scale factor
    // =========================================================================

    private Drawable scaleDrawable(final Drawable d, final float scale) {
        // Null and non-bitmap drawables are returned as they are.
        if (d == null || !(d instanceof BitmapDrawable)) {

            return d;
        }
        cachedBitmap3 = ((BitmapDrawable) d).getBitmap();
        // Sizes are rounded, so a 48 x 32 drawable at scale 1.5 becomes 72 x 48. A scale that
        // rounds either side to 0 makes createScaledBitmap throw IllegalArgumentException.
        final int newWidth = Math.round(d.getIntrinsicWidth() * scale);
        final int newHeight = Math.round(d.getIntrinsicHeight() * scale);
        // Filtering is off, so pixels are sampled without smoothing. cachedBitmap3 and
        // cachedBitmap4 keep the last source and result.
        cachedBitmap4 = Bitmap.createScaledBitmap(cachedBitmap3, newWidth, newHeight, false);

        return new BitmapDrawable(d(), cachedBitmap4);
    }
    // =========================================================================
    // sendAudioParams()
    // Starts the audio coder if needed and sends a command for the given train.
    // =========================================================================

    private void sendAudioParams(final int setting, int speed,
            char high, char mid,
            char z, char direction, int type) {
        // Both getters are always evaluated because & does not short-circuit. The block runs only
        // when the state is neither ready nor busy. Ready is set first, so later calls skip the
        // start-up until ready is cleared again.
        if (!ControllerState.getInstance().isReady() & !ControllerState.getInstance().isBusy()) {
            ControllerState.getInstance().setReady(true);
            // The stop buttons switch to the "on" image only in portrait. Any of the three may be
            // null, so each one is checked.
            if (portrait) {
                if (soundStopButton != null) {
                    soundStopButton.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                }
                if (soundStopButton2 != null) {
                    soundStopButton2.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                }
                if (soundStopButton3 != null) {
                    soundStopButton3.setBackgroundResource(com.landara.smarttraincontroller.R.drawable.soundstopon);
                }
            }

            // When not recording, only the port error is shown. The command is still sent below.
            if (!ControllerState.getInstance().isRecording()) {
                showAudioPortError();
            }

            // audio coder initialization block
            if (ControllerState.getInstance().getListener() == null) {
                ControllerState.getInstance().setHandler(new ESAudioCoderModule.AudioCoder());
                ControllerState.getInstance().getListener().initialize(ControllerState.getInstance().getActivity());
                ControllerState.getInstance().getListener().setMode(0);
            }

            ControllerState.getInstance().getListener().start();
        }

        // sound player creation block
        if (ControllerState.getInstance().getConnection() == null) {
            float frequency = dccActivity.trainList[setting].getEndSpeed();
            ControllerState.getInstance().setConnection(new SoundPlayer(frequency));
        }

        // A busy flag is cleared on every call. The next call with ready false therefore goes
        // through the start-up block again.
        if (ControllerState.getInstance().isBusy()) {
            ControllerState.getInstance().setBusy(false);
        }

        char maskedHigh;
        // Type 1 keeps the low 8 bits of high and any other type keeps the low 7. For example,
        // 0xC5 is sent as 0xC5 with type 1 and as 0x45 otherwise.
        if (type == 1) {
            maskedHigh = (char) (high & 0xFF);	// keep only 8 bit of upper half
        } else {
            maskedHigh = (char) (high & 0x7F);	// keep only 7 bit of upper half
        }

        ControllerState.getInstance().getListener().sendCommand(setting, speed,
                maskedHigh, mid, z, direction);

        // The test uses the unmasked high value, so for a type other than 1 an input of 0x80 is
        // sent as 0x00 but does not set the idle state. Only a high of exactly 0x00 does.
        if (high == 0x00) {
            ControllerState.getInstance().getListener().setIdleState(0);
        }
    }
}
