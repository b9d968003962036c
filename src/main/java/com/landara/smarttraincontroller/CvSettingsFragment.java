/*
 * Runs the decoder programming screen: onCreateView inflates the layout and ties each widget to
 * the ControllerState singleton, so every seek bar, switch and segmented group writes its value
 * there as the user changes it. Pressing Yes on the write button's confirmation reads those values
 * back on a worker thread, zeroes any whose switch is off and passes them to the CvProgrammer kept
 * in ControllerState; a negative result or an exception shows connection help. onVolumeKey steps
 * the music stream volume and recolors the output bar. A headset receiver registered in
 * onCreateView updates the output label and input bar, and onDestroyView unregisters it only while
 * ControllerState's CV screen value is still 0.
 */
package com.landara.smarttraincontroller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mellevel.sound.CvProgrammer;
import com.kyleduo.switchbutton.SwitchButton;

import info.hoang8f.android.segmented.SegmentedGroup;

import java.util.ArrayList;

/**
 * Screen for programming decoder settings: loco address and address type, four optional values
 * each gated by a switch, and direction, all kept in ControllerState. It also shows the audio output
 * level and the headset state.
 */
public class CvSettingsFragment extends android.support.v4.app.Fragment {
    /**
     * Host activity, cast to DccActivity in onCreateView; its cvFragment field holds whichever
     * fragment the read/write or checker button last added under the tag CVRWFrag.
     */
    private DccActivity activity;

    /**
     * Shows the music stream volume as raw steps; updateProgressTint picks its color from
     * currentVolume.
     */
    private ProgressBar audioOutputBar;
    /**
     * Changed only by the headset receiver: 0 and disabled on unplug, 4 and enabled on plug.
     */
    private ProgressBar audioInputBar;
    private TextView cvProgramTitle;
    /**
     * Starts as Speaker; afterwards only the headset receiver rewrites it, as Speaker or
     * Headphones with a matching color.
     */
    private TextView audioOutputText;
    private TextView audioInputText;
    private TextView addressTitleText;
    private TextView addressLabelText;
    private TextView startVoltageText;
    private TextView accelerationText;
    private TextView decelerationText;
    private TextView maxVoltageText;
    private TextView directionText;
    private TextView otherTitleText;
    private TextView speedTitleText;

    private Button easyProgrammingButton;
    private Button readWriteCvButton;
    private Button easyCheckerButton;
    private Button cvWriteButton;
    private ArrayList<ShapeDrawable> shapeDrawables = new ArrayList<>();
    /**
     * Label for the program address, always built as the MultifunctionAddress string, the number,
     * then MultifunctionAddress1; it is updated next to each setProgramAddress call in this class.
     */
    private TextView addressTextView;
    /**
     * Each info icon stores an explanation index from 1 to 6 in ControllerState before it opens
     * showExplanationDialog.
     */
    private ImageView addressInfoIcon;
    private ImageView startVoltageInfoIcon;
    private ImageView accelerationInfoIcon;
    private ImageView decelerationInfoIcon;
    private ImageView maxVoltageInfoIcon;
    private ImageView directionInfoIcon;

    /**
     * Each bar mirrors one stored value through its change listener and is enabled only while its
     * matching switch is on.
     */
    private SeekBar startVoltageSeekBar;
    private SeekBar accelerationSeekBar;
    private SeekBar decelerationSeekBar;
    private SeekBar maxVoltageSeekBar;

    /**
     * Passed to bindSwitch with ids 1 to 4, in the order start voltage, acceleration,
     * deceleration, max voltage.
     */
    private SwitchButton startVoltageSwitch;
    private SwitchButton accelerationSwitch;
    private SwitchButton decelerationSwitch;
    private SwitchButton maxVoltageSwitch;

    /**
     * Registered with headsetFilter on the host activity in each onCreateView call.
     */
    private HeadsetPlugReceiver headsetReceiver;
    private IntentFilter headsetFilter;

    private AudioManager audioManager;
    /**
     * Placeholder values until onCreateView reads the music stream; onVolumeKey keeps
     * currentVolume between 0 and maxVolume.
     */
    private int maxVolume = 1;
    /**
     * Local copy of the stream volume, read once in onCreateView. Each volume key writes this copy
     * back, so a change made elsewhere in the meantime is replaced by the next press.
     */
    private int currentVolume = 0;
    /**
     * lowVolumeColor tints the output bar while currentVolume is below 13, normalVolumeColor at 13
     * and above.
     */
    private int lowVolumeColor = Color.RED;
    private int normalVolumeColor = 0xFF2F6FA6;
    /**
     * Text colors for the output label: speakerColor on unplug, headphonesColor on plug.
     */
    private int speakerColor = 0xFFF50606;
    private int headphonesColor = 0xFF2F6FA6;

    /**
     * Set when a drag leaves the write button. Cleared on each ACTION_DOWN and by Yes when it
     * skips the write.
     */
    private boolean skipWrite = false;
    /**
     * Bounds of the write button in its parent's coordinates, taken at ACTION_DOWN and tested on
     * each ACTION_MOVE.
     */
    private Rect touchRect;

    /**
     * Maps switch ids to features: 1 is start voltage (startVoltageOn flag, startVoltage value), 2 is acceleration
     * (accelerationOn flag, acceleration value), 3 is deceleration (decelerationOn flag, deceleration value). Any other id falls to the last
     * branch: max voltage (maxVoltageOn flag, maxVoltage value).
     */
    private void bindSwitch(SwitchButton switchButton, final int switchId) {
        // The listener also fires on setChecked calls made after it is attached. onCreateView
        // restores each switch before calling this method, so restoring does not run the branch
        // that zeroes the stored value.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // Switching on only enables the bar and sets the flag; the stored value and the
                // bar's progress stay as they were.
                if (isChecked == true) {
                    if (switchId == 1){
                        ControllerState.getInstance().setStartVoltageOn(true);
                        startVoltageSeekBar.setEnabled(true);
                    } else if (switchId == 2){
                        ControllerState.getInstance().setAccelerationOn(true);
                        accelerationSeekBar.setEnabled(true);
                    } else if (switchId == 3){
                        ControllerState.getInstance().setDecelerationOn(true);
                        decelerationSeekBar.setEnabled(true);
                    } else {
                        ControllerState.getInstance().setMaxVoltageOn(true);
                        maxVoltageSeekBar.setEnabled(true);
                    }
                } else {
                    // Switching off clears both the bar and the stored value, so turning the
                    // switch on again starts from 0. When the progress was not already 0,
                    // setProgress(0) also fires the bar's listener, which writes 0 as well.
                    if (switchId == 1){
                        ControllerState.getInstance().setStartVoltageOn(false);
                        startVoltageSeekBar.setEnabled(false);
                        startVoltageSeekBar.setProgress(0);
                        ControllerState.getInstance().setStartVoltage(0);
                    } else if (switchId == 2){
                        ControllerState.getInstance().setAccelerationOn(false);
                        accelerationSeekBar.setEnabled(false);
                        accelerationSeekBar.setProgress(0);
                        ControllerState.getInstance().setAcceleration(0);
                    } else if (switchId == 3){
                        ControllerState.getInstance().setDecelerationOn(false);
                        decelerationSeekBar.setEnabled(false);
                        decelerationSeekBar.setProgress(0);
                        ControllerState.getInstance().setDeceleration(0);
                    } else {
                        ControllerState.getInstance().setMaxVoltageOn(false);
                        maxVoltageSeekBar.setEnabled(false);
                        maxVoltageSeekBar.setProgress(0);
                        ControllerState.getInstance().setMaxVoltage(0);
                    }
                }
            }
        });
    }

    public void showAddressDialog() {
        final int tempAddress = ControllerState.getInstance().getProgramAddress();

        int addressMaxRange;
        // Address type 2 allows up to 9999; type 1 and any other value allow up to 127. The
        // minimum of 3 set below holds for both ranges.
        if (ControllerState.getInstance().getAddressType() == 2) {
            addressMaxRange = 9999;
        } else {
            addressMaxRange = 127;
        }

        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        // requestWindowFeature has to come before setContentView, since Android rejects the
        // request once content has been added.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);

        TextView title = (TextView) dialog.findViewById(R.id.MultiAddrDialogTitle);
        title.setText("Change");

        Button cancelButton = (Button) dialog.findViewById(R.id.MultiAddrCancelBtn);
        Button saveButton = (Button) dialog.findViewById(R.id.MultiAddrSaveBtn);

        final NumberPicker addressNumberPicker = (NumberPicker) dialog.findViewById(R.id.AddressNumberPicker);
        addressNumberPicker.setMaxValue(addressMaxRange);
        addressNumberPicker.setMinValue(3);
        // While an arrow is held, the value steps every 50 ms.
        addressNumberPicker.setOnLongPressUpdateInterval(50);
        // With wrapping off, scrolling stops at 3 and at the maximum instead of cycling from one
        // end to the other.
        addressNumberPicker.setWrapSelectorWheel(false);

        addressNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Save writes the picked value to both the label and program address, so the label and the value
        // that gets written stay in sync.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                System.out.println("WHS TempAddress " + tempAddress);
                // Example: picking 42 shows the first MultifunctionAddress string, then 42, then
                // the second.
                addressTextView.setText(getString(R.string.MultifunctionAddress) + addressNumberPicker.getValue() + getString(R.string.MultifunctionAddress1));
                ControllerState.getInstance().setProgramAddress(addressNumberPicker.getValue());
                System.out.println("WHS Address " + ControllerState.getInstance().getProgramAddress());
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows help text chosen by the explanation-index value set by the info icons (1 to 6). Any other
     * value leaves the content text from the layout unchanged.
     */
    public void showExplanationDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.getWindow();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogexplanation);

        TextView explanationTitle = (TextView) dialog.findViewById(R.id.DialogExplanationTitle);
        // Only the content text varies with the index; the title and button text stay the same for
        // every entry.
        explanationTitle.setText(R.string.ExplanationCV);

        Button cancelButton = (Button) dialog.findViewById(R.id.CancelExplanationBtn);
        cancelButton.setText(R.string.ExplanationCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        TextView content = (TextView) dialog.findViewById(R.id.DialogExplanationContent);

        // The index is read from ControllerState each time, not passed in, so the icon handlers
        // must store it before they call this method.
        if (ControllerState.getInstance().getExplanationIndex() == 1) {
            content.setText(R.string.ExplanationCVContent1);
        } else if (ControllerState.getInstance().getExplanationIndex() == 2) {
            content.setText(R.string.ExplanationCVContent2);
        } else if (ControllerState.getInstance().getExplanationIndex() == 3) {
            content.setText(R.string.ExplanationCVContent3);
        } else if (ControllerState.getInstance().getExplanationIndex() == 4) {
            content.setText(R.string.ExplanationCVContent4);
        } else if (ControllerState.getInstance().getExplanationIndex() == 5) {
            content.setText(R.string.ExplanationCVContent5);
        } else if (ControllerState.getInstance().getExplanationIndex() == 6) {
            content.setText(R.string.ExplanationCVContent6);
        }

        dialog.show();
    }

    /**
     * Tints both the indeterminate and the progress drawable, so the color shows in either mode.
     * The threshold is a fixed 13 steps, not a share of maxVolume: with a maximum of 15, volume 12
     * gets lowVolumeColor and 13 gets normalVolumeColor. Before onCreateView finds the bar, the
     * null checks make this do nothing.
     */
    public void updateProgressTint(){
        if (currentVolume >= 13){
            if (audioOutputBar != null) {
                audioOutputBar.getIndeterminateDrawable().setColorFilter(normalVolumeColor, PorterDuff.Mode.SRC_IN);
                audioOutputBar.getProgressDrawable().setColorFilter(normalVolumeColor, PorterDuff.Mode.SRC_IN);
            }
        } else {
            if (audioOutputBar != null) {
                audioOutputBar.getIndeterminateDrawable().setColorFilter(lowVolumeColor, PorterDuff.Mode.SRC_IN);
                audioOutputBar.getProgressDrawable().setColorFilter(lowVolumeColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_cvread_write, container, false);

        // The cast ties this fragment to DccActivity; any other host activity throws
        // ClassCastException here.
        activity = (DccActivity) getActivity();

        easyProgrammingButton = (Button) view.findViewById(R.id.EasyProgrammingBtn);
        easyProgrammingButton.setText(R.string.EasyProgrammingBtn);

        cvProgramTitle = (TextView) view.findViewById(R.id.CVProgramTitle);
        cvProgramTitle.setText(R.string.CVProgramTitle);

        audioOutputText = (TextView) view.findViewById(R.id.CVAudioOutput);
        audioOutputText.setText(getString(R.string.AudioOutput) + " Speaker");

        audioInputText = (TextView) view.findViewById(R.id.CVAudioInput);
        audioInputText.setText(getString(R.string.CVAudioInput) + " MicrophoneBuiltIn");

        addressTitleText = (TextView) view.findViewById(R.id.CVAddressTitle);
        addressTitleText.setText(R.string.MultifunctionAddressTitle);

        addressLabelText = (TextView) view.findViewById(R.id.CVAddress);
        addressLabelText.setText(R.string.MultifunctionAddressTitle);

        startVoltageText = (TextView) view.findViewById(R.id.CVStartVoltage);
        startVoltageText.setText(R.string.CVStartVoltage);

        accelerationText = (TextView) view.findViewById(R.id.CVAccelerationRate);
        accelerationText.setText(R.string.CVAccelerationRate);

        decelerationText = (TextView) view.findViewById(R.id.CVDecelerationRate);
        decelerationText.setText(R.string.CVDecelerationRate);

        maxVoltageText = (TextView) view.findViewById(R.id.CVMaxVoltage);
        maxVoltageText.setText(R.string.CVMaxVoltage);

        directionText = (TextView) view.findViewById(R.id.CVDirection);
        directionText.setText(R.string.CVDirection);

        otherTitleText = (TextView) view.findViewById(R.id.CVOtherTitle);
        otherTitleText.setText(R.string.CVOtherTitle);

        speedTitleText = (TextView) view.findViewById(R.id.CVSpeedTitle);
        speedTitleText.setText(R.string.CVSpeedTitle);

        // Paired with the unregister in onDestroyView(), which only happens while the CV screen is still
        // 0. That is why it is set to 0 below.
        headsetReceiver = new HeadsetPlugReceiver();
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered on the host activity rather than on this fragment, so it keeps receiving
        // until onDestroyView unregisters it.
        getActivity().registerReceiver(headsetReceiver, headsetFilter);

        audioManager = (AudioManager)getActivity().getSystemService(Context.AUDIO_SERVICE);

        // Only the music stream is read and changed on this screen; its maximum step count depends
        // on the device.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        // Marks the receiver as registered. onDestroyView() unregisters it only while this stays 0, then sets
        // -1, so a second onDestroyView() does not unregister twice.
        ControllerState.getInstance().setCvScreen(0x00);

        audioOutputBar = (ProgressBar) view.findViewById(R.id.CVAudioOutputBar);
        // The bar gets the raw step count read above, not a percentage.
        audioOutputBar.setProgress(currentVolume);
        audioInputBar = (ProgressBar) view.findViewById(R.id.CVAudioInputBar);

        // Runs after the bar is found, so the first tint already matches the volume read above.
        updateProgressTint();

        readWriteCvButton = (Button) view.findViewById(R.id.ReadWriteCVBtn);
        readWriteCvButton.setText(R.string.ReadWriteCVBtn);
        // Removes any fragment tagged CVRWFrag, then adds a new CvReadWriteFragment under the same
        // tag. The removal and the add are two separate transactions, committed in that order.
        readWriteCvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.cvFragment = getFragmentManager().findFragmentByTag("CVRWFrag");

                if (activity.cvFragment != null) {
                    getFragmentManager().beginTransaction()
                            .remove(activity.cvFragment)
                            .commit();
                }

                activity.cvFragment = new CvReadWriteFragment();
                android.support.v4.app.FragmentTransaction t = getFragmentManager().beginTransaction();
                t.add(R.id.maincontent, activity.cvFragment, "CVRWFrag");
                t.commit();
            }
        });

        easyCheckerButton = (Button) view.findViewById(R.id.EasyCheckerBtn);
        easyCheckerButton.setText(R.string.EasyCheckerBtn);
        // Same replace sequence as the read/write button, but with an EasyCheckerFragment; because
        // both share the CVRWFrag tag, either button removes what the other added.
        easyCheckerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.cvFragment = getFragmentManager().findFragmentByTag("CVRWFrag");

                if (activity.cvFragment != null) {
                    getFragmentManager().beginTransaction()
                            .remove(activity.cvFragment)
                            .commit();
                }

                activity.cvFragment = new EasyCheckerFragment();
                android.support.v4.app.FragmentTransaction t = getFragmentManager().beginTransaction();
                t.add(R.id.maincontent, activity.cvFragment, "CVRWFrag");
                t.commit();
            }
        });

        cvWriteButton = (Button) view.findViewById(R.id.CVWriteImg);
        // A touch listener drives the write. DOWN dims the button and clears skipWrite, UP always
        // opens the confirmation, and MOVE outside the button restores the alpha and sets
        // skipWrite.
        cvWriteButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Taken from the button's position within its parent, so MOVE has to convert
                    // its touch point into the same coordinates.
                    touchRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    skipWrite = false;
                    cvWriteButton.setAlpha(0.6f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // UP opens the dialog even after a drag off the button; the drag only changes
                    // what Yes does.
                    AlertDialog.Builder builder;
                    // Lollipop and later use the Material alert theme; older versions get the
                    // default dialog theme.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                    }else{
                        builder = new AlertDialog.Builder(getActivity());
                    }

                    builder
                        .setTitle(R.string.EasyProWriteMessageTitle)
                            .setMessage(R.string.EasyProWriteMessage)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    cvWriteButton.setAlpha(1.0f);

                                    if(!skipWrite) {
                                        final android.app.ProgressDialog mProgressDialog = new android.app.ProgressDialog(getActivity());
                                        mProgressDialog.setProgressStyle(android.app.ProgressDialog.STYLE_SPINNER);
                                        mProgressDialog.setIndeterminate(true);
                                        mProgressDialog.setCanceledOnTouchOutside(false);
                                        mProgressDialog.setCancelable(false); // nor by Back, so no second command starts while this one runs
                                        mProgressDialog.show();

                                        // The write runs off the UI thread. Any exception is
                                        // caught, and the progress dialog is dismissed whether
                                        // or not the write succeeded.
                                        // A failed write then shows the connection help.
                                        Thread t = new Thread() {
                                            public void run() {
                                                // Starting at -1 means an exception anywhere in the
                                                // try block, including inside easyProgram, leaves
                                                // result negative and shows the connection help.
                                                int result = -1;
                                                try {
                                                    // The programmer is created lazily and then kept in
                                                    // ControllerState for later writes.
                                                    if(ControllerState.getInstance().getCvProgrammer() == null){
                                                        ControllerState.getInstance().setCvProgrammer(new CvProgrammer(getActivity()));
                                                    }

                                                    // A running coder is stopped before programming;
                                                    // nothing in this block starts it again.
                                                    if(ControllerState.getInstance().coder != null) {
                                                        ControllerState.getInstance().coder.stop();
                                                    }

                                                    // Values are read when the thread runs, after Yes is
                                                    // pressed, not when the button was touched.
                                                    int address = ControllerState.getInstance().getProgramAddress();
                                                    int addressType = ControllerState.getInstance().getAddressType();
                                                    int startVoltage = ControllerState.getInstance().getStartVoltage();
                                                    int acceleration = ControllerState.getInstance().getAcceleration();
                                                    int deceleration = ControllerState.getInstance().getDeceleration();
                                                    int maxVoltage = ControllerState.getInstance().getMaxVoltage();
                                                    int direction = ControllerState.getInstance().getDirection();

                                                    // A switch that is off sends 0 whatever value is
                                                    // stored. Example: accelerationOn false with
                                                    // acceleration 20 passes 0 for acceleration.
                                                    if (ControllerState.getInstance().isStartVoltageOn() == false){
                                                        startVoltage = 0;
                                                    }

                                                    if (ControllerState.getInstance().isAccelerationOn() == false){
                                                        acceleration = 0;
                                                    }

                                                    if (ControllerState.getInstance().isDecelerationOn() == false){
                                                        deceleration = 0;
                                                    }

                                                    if (ControllerState.getInstance().isMaxVoltageOn() == false){
                                                        maxVoltage = 0;
                                                    }

                                                    // Argument order is address, address type, then
                                                    // values startVoltage to maxVoltage, then direction. A change of order
                                                    // here would write values to the wrong settings.
                                                    result = ControllerState.getInstance().getCvProgrammer().easyProgram(address, addressType, startVoltage, acceleration, deceleration, maxVoltage, direction);

                                                } catch (Exception e) {
                                                }

                                                // Dismissed from the worker thread; only the failure
                                                // alert is posted to the UI thread through
                                                // runOnUiThread.
                                                mProgressDialog.dismiss();
                                                // Only negative results count as failure; 0 and
                                                // positive results show nothing further.
                                                if (result < 0) {
                                                    activity.runOnUiThread(new Runnable() {
                                                        public void run() {
                                                            new AlertDialog.Builder(activity).setTitle(R.string.HowToConnect).setMessage(R.string.HowToConnectMsg).setPositiveButton("OK", null).show();
                                                        }
                                                    });
                                                }
                                            }
                                        };
                                        t.start();
                                    }else{
                                        // The skip applies to one confirmation only; the next
                                        // touch starts clean.
                                        skipWrite = false;
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // No only restores the alpha; skipWrite keeps its value until
                                    // the next ACTION_DOWN clears it.
                                    cvWriteButton.setAlpha(1.0f);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // Dragging off the button makes the next confirmation skip the write
                    if (!touchRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        // Reached when the touch point lies outside touchRect. getX and getY are
                        // relative to the button, so adding getLeft and getTop moves them into
                        // parent coordinates: a button at left 100 touched at x 30 tests 130.
                        cvWriteButton.setAlpha(1.0f);
                        if(!skipWrite){
                            skipWrite = true;
                        }
                    }
                }

                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        });

        // The stored type 1 checks the first button; any other type, 2 included, checks the
        // second.
        SegmentedGroup addressBtn = (SegmentedGroup) view.findViewById(R.id.CVAddressBtn);
        addressBtn.setTintColor(0xFF2F6FA6);
        if (ControllerState.getInstance().getAddressType() == 1) {
            addressBtn.check(R.id.CVAddressBtn1);
        } else {
            addressBtn.check(R.id.CVAddressBtn2);
        }
        // Attached after the initial check, so restoring the selection does not write back. The
        // listener uses addressTextView, which is only assigned further down; this works because
        // it runs only on later changes.
        addressBtn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.CVAddressBtn1) {
                    ControllerState.getInstance().setAddressType(1);
                    // A short address goes up to 127, as in the address dialog
                    if (ControllerState.getInstance().getProgramAddress() > 127) {
                        ControllerState.getInstance().setProgramAddress(127);
                        addressTextView.setText(getString(R.string.MultifunctionAddress) + "127" + getString(R.string.MultifunctionAddress1));
                    }
                } else if (checkedId == R.id.CVAddressBtn2) {
                    // Switching to type 2 leaves the address as it is; only a switch to type 1
                    // clamps it.
                    ControllerState.getInstance().setAddressType(2);
                }
            }
        });

        // The address resets to 3, the picker minimum, every time this view is built. The label
        // and program address are set together.
        addressTextView = (TextView) view.findViewById(R.id.CVAddressId);
        addressTextView.setText(getString(R.string.MultifunctionAddress) + "3" + getString(R.string.MultifunctionAddress1));
        // Overwrites any address kept in ControllerState from earlier, so each visit starts at 3
        // whatever was stored.
        ControllerState.getInstance().setProgramAddress(3);
        addressTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAddressDialog();
            }
        });

        // A single drawable instance is set on all six icons, so the color filter below applies to
        // each of them.
        final Drawable infoIcon = getResources().getDrawable(R.drawable.infooutlineblack);
        // Multiplying by 0 and then adding the given color replaces every pixel's RGB with that
        // color; LightingColorFilter leaves alpha alone, so the icon keeps its shape.
        infoIcon.setColorFilter(new LightingColorFilter(0x000000, 0xFF2F6FA6));

        addressInfoIcon = (ImageView) view.findViewById(R.id.CVAddressInfo);
        addressInfoIcon.setImageDrawable(infoIcon);
        addressInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Indices 1 to 6 match the branches in showExplanationDialog, in the order
                // address, start voltage, acceleration, deceleration, max voltage, direction.
                ControllerState.getInstance().setExplanationIndex(1);
                showExplanationDialog();
            }
        });

        startVoltageInfoIcon = (ImageView) view.findViewById(R.id.CVStartVoltageInfo);
        startVoltageInfoIcon.setImageDrawable(infoIcon);
        startVoltageInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerState.getInstance().setExplanationIndex(2);
                showExplanationDialog();
            }
        });

        accelerationInfoIcon = (ImageView) view.findViewById(R.id.CVAccelerationRateInfo);
        accelerationInfoIcon.setImageDrawable(infoIcon);
        accelerationInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerState.getInstance().setExplanationIndex(3);
                showExplanationDialog();
            }
        });

        decelerationInfoIcon = (ImageView) view.findViewById(R.id.CVDecelerationRateInfo);
        decelerationInfoIcon.setImageDrawable(infoIcon);
        decelerationInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerState.getInstance().setExplanationIndex(4);
                showExplanationDialog();
            }
        });

        maxVoltageInfoIcon = (ImageView) view.findViewById(R.id.CVMaxVoltageInfo);
        maxVoltageInfoIcon.setImageDrawable(infoIcon);
        maxVoltageInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerState.getInstance().setExplanationIndex(5);
                showExplanationDialog();
            }
        });

        directionInfoIcon = (ImageView) view.findViewById(R.id.CVDirectionInfo);
        directionInfoIcon.setImageDrawable(infoIcon);
        directionInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ControllerState.getInstance().setExplanationIndex(6);
                showExplanationDialog();
            }
        });

        startVoltageSeekBar = (SeekBar) view.findViewById(R.id.CVStartVoltageSB);
        // Progress is restored before the listener is attached, so restoring does not write back
        // to ControllerState.
        startVoltageSeekBar.setProgress(ControllerState.getInstance().getStartVoltage());
        // The bar stays disabled while its switch is off; the switch listener in bindSwitch
        // enables it later.
        if (ControllerState.getInstance().isStartVoltageOn() == false){
            startVoltageSeekBar.setEnabled(false);
        }
        startVoltageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for user drags and for code calls to setProgress, including the reset to 0
                // in bindSwitch.
                ControllerState.getInstance().setStartVoltage(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        accelerationSeekBar = (SeekBar) view.findViewById(R.id.CVAccelerationRateSB);
        // Same restore, disable, then listen order as the start voltage bar.
        accelerationSeekBar.setProgress(ControllerState.getInstance().getAcceleration());
        if (ControllerState.getInstance().isAccelerationOn() == false){
            accelerationSeekBar.setEnabled(false);
        }
        accelerationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ControllerState.getInstance().setAcceleration(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        decelerationSeekBar = (SeekBar) view.findViewById(R.id.CVDecelerationRateSB);
        // Same order as the bars above; the stored value comes back on the bar even while its
        // switch is off.
        decelerationSeekBar.setProgress(ControllerState.getInstance().getDeceleration());
        if (ControllerState.getInstance().isDecelerationOn() == false){
            decelerationSeekBar.setEnabled(false);
        }
        decelerationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ControllerState.getInstance().setDeceleration(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        maxVoltageSeekBar = (SeekBar) view.findViewById(R.id.CVMaxVoltageSB);
        // Same order again; the value stored here is the one easyProgram receives when
        // maxVoltageOn is true.
        maxVoltageSeekBar.setProgress(ControllerState.getInstance().getMaxVoltage());
        if (ControllerState.getInstance().isMaxVoltageOn() == false){
            maxVoltageSeekBar.setEnabled(false);
        }
        maxVoltageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                ControllerState.getInstance().setMaxVoltage(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        startVoltageSwitch = (SwitchButton) view.findViewById(R.id.CVStartVoltageSW);
        // Set before bindSwitch attaches its listener, so this restore cannot run the off branch
        // that zeroes the stored value.
        if (ControllerState.getInstance().isStartVoltageOn() == true){
            startVoltageSwitch.setChecked(true);
        } else {
            startVoltageSwitch.setChecked(false);
        }
        // Id 1 selects the start voltage branch in bindSwitch.
        bindSwitch(startVoltageSwitch, 1);

        accelerationSwitch = (SwitchButton) view.findViewById(R.id.CVAccelerationRateSW);
        if (ControllerState.getInstance().isAccelerationOn() == true){
            accelerationSwitch.setChecked(true);
        } else {
            accelerationSwitch.setChecked(false);
        }
        bindSwitch(accelerationSwitch, 2);

        decelerationSwitch = (SwitchButton) view.findViewById(R.id.CVDecelerationRateSW);
        if (ControllerState.getInstance().isDecelerationOn() == true){
            decelerationSwitch.setChecked(true);
        } else {
            decelerationSwitch.setChecked(false);
        }
        bindSwitch(decelerationSwitch, 3);

        maxVoltageSwitch = (SwitchButton) view.findViewById(R.id.CVMaxVoltageSW);
        if (ControllerState.getInstance().isMaxVoltageOn() == true){
            maxVoltageSwitch.setChecked(true);
        } else {
            maxVoltageSwitch.setChecked(false);
        }
        // Id 4 falls to bindSwitch's final branch, which handles max voltage.
        bindSwitch(maxVoltageSwitch, 4);

        SegmentedGroup directionBtn = (SegmentedGroup) view.findViewById(R.id.CVDirectionFB);
        directionBtn.setTintColor(0xFF2F6FA6);
        // Stored direction 0 checks forward; any other stored value checks reverse.
        if (ControllerState.getInstance().getDirection() == 0) {
            directionBtn.check(R.id.CVDirectionForward);
        } else {
            directionBtn.check(R.id.CVDirectionReverse);
        }
        directionBtn.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Forward stores 0 and reverse stores 1; the value goes unchanged to easyProgram
                // as its last argument.
                if (checkedId == R.id.CVDirectionForward) {
                    ControllerState.getInstance().setDirection(0);
                } else if (checkedId == R.id.CVDirectionReverse) {
                    ControllerState.getInstance().setDirection(1);
                }
            }
        });

        return view;
    }

    /**
     * Returns true for the two volume keys and false for any other key, so the caller can pass
     * other keys on. Example: with currentVolume 14 and maxVolume 15, up gives 15; a second up
     * stays at 15 but still calls setStreamVolume.
     */
    public Boolean onVolumeKey(int keyCode, KeyEvent event) {
        Boolean handled;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (currentVolume < maxVolume) {
                currentVolume++;
            }

            // Flag 0 asks for no system volume panel or sound, so this screen's bar is the only
            // feedback.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

            if (audioOutputBar != null) {
                audioOutputBar.setProgress(currentVolume);
            }

            updateProgressTint();

            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (currentVolume > 0){
                currentVolume--;
            }

            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);

            if (audioOutputBar != null) {
                audioOutputBar.setProgress(currentVolume);
            }

            updateProgressTint();

            handled = true;
        } else {
            handled = false;
        }

        return handled;
    }


    @Override
    public void onDestroyView() {
        // super runs first; the receiver check follows once the view is gone.
        super.onDestroyView();

        // Unregistering happens only while the value is 0; setting -1 afterwards makes a repeated
        // call skip it.
        if(ControllerState.getInstance().getCvScreen() == 0){
            getActivity().unregisterReceiver(headsetReceiver);
            ControllerState.getInstance().setCvScreen(-1); // Reset the CV screen
        }
    }

    /**
     * Registered without a handler, so onReceive runs on the main thread and can update views
     * directly. It reads the state extra: 0 for unplugged, 1 for plugged; a missing extra gives -1
     * and falls to the default branch.
     */
    private class HeadsetPlugReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter registered in onCreateView admits only this action, so the check passes
            // for every intent delivered here.
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                switch(intent.getIntExtra("state", -1)) {
                    case 0:
                        // audioOutputText guards both updates; audioInputBar is assigned in the
                        // same onCreateView call.
                        if (audioOutputText != null) {
                            audioOutputText.setText(getString(R.string.AudioOutput) + " Speaker");
                            audioOutputText.setTextColor(speakerColor);
                            audioInputBar.setProgress(0);
                            audioInputBar.setEnabled(false);
                        }
                        break;
                    case 1:
                        if (audioOutputText != null) {
                            audioOutputText.setText(getString(R.string.AudioOutput) + " Headphones");
                            audioOutputText.setTextColor(headphonesColor);
                            // A plugged headset sets the input bar to a fixed 4 rather than a
                            // measured level.
                            audioInputBar.setProgress(4);
                            audioInputBar.setEnabled(true);
                        }

                        break;
                    default:
                        System.out.println("I have no idea what the headset state is");
                }
            }
        }
    }
}
