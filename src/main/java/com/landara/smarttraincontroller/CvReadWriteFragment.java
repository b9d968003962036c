/*
 * Reads or writes one decoder configuration variable (CV) through a CvProgrammer, with pickers for
 * the CV number and value, a description of the chosen CV, and meters for audio output volume and
 * headset state. onCreateView wires every view and listener, registers HeadsetReceiver and marks
 * CV screen 1 in ControllerState; onDestroyView unregisters the receiver only while that marker is
 * still 1. The read/write mode and the last result live in the ControllerState singleton, shared
 * by the mode buttons, the confirm dialog, a worker thread and the UI-thread result display. A
 * press on the CV image must go down, stay inside the image and come up before the confirm
 * dialog's Yes starts the worker. handleVolumeKey keeps currentVolume, the music stream and the
 * output bar in step.
 */
package com.landara.smarttraincontroller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mellevel.sound.CvProgrammer;

import info.hoang8f.android.segmented.SegmentedGroup;

public class CvReadWriteFragment extends Fragment {
    private Button readWriteCvBtn;
    private Button easyProgrammingBtn;
    private Button easyCheckerBtn;
    private TextView cvTitle;
    private TextView cvNoTitle;
    private TextView cvValueTitle;
    private TextView descriptionTitle;
    private TextView audioOutputText;
    private TextView audioInputText;
    private TextView textViewTitle;
    private TextView textViewContent;
    private ProgressBar audioOutputBar;
    private ProgressBar audioInputBar;

    private NumberPicker cvNoPicker;
    private NumberPicker cvValuePicker;
    private TextView cvNoValue;
    private TextView cvValueValue;
    private Button cvImage;

    /**
     * Bounds of cvImage in its parent's coordinates, recorded at ACTION_DOWN and tested on each
     * ACTION_MOVE.
     */
    private Rect touchRect;

    /**
     * Host activity, cast once in onCreateView; its cvFragment field is shared by the two
     * fragment-switch buttons, and the worker posts results to the UI thread through it.
     */
    private DccActivity activity;
    private HeadsetReceiver headsetReceiver;
    private IntentFilter headsetFilter;
    private AudioManager audioManager;
    /**
     * Limits for STREAM_MUSIC; the defaults 1 and 0 hold only until onCreateView reads the real
     * values from AudioManager.
     */
    private int maxVolume = 1;
    private int currentVolume = 0;
    /**
     * ARGB colours: red tints the output bar when volume is below 13 and blue at 13 and above; the
     * speaker and headphones pair colour the output label on plug changes.
     */
    private int lowVolumeColor = 0xffff0000;
    private int normalVolumeColor = 0xFF2F6FA6;
    private int speakerColor = 0xFFF50606;
    private int headphonesColor = 0xFF2F6FA6;
    /**
     * Set when a drag leaves cvImage's bounds; Yes in the confirm dialog then runs nothing and
     * only clears it, and the next ACTION_DOWN clears it too.
     */
    private boolean touchCancelled = false;

    /**
     * Shows title and help text for the given CV number. CVs 1 to 6, 11 and 29 have their own
     * pair; 7 and 8 have their own title but the generic text; 17 and 18 share one title with
     * separate text; every other number, for example 9, falls to the generic pair.
     */
    private void setCvDescription(int cvNumber) {
        switch (cvNumber) {
            case 1:
                textViewTitle.setText(R.string.CVRWTextViewTitle1);
                textViewContent.setText(R.string.CVRWTextViewContent1);
                break;
            case 2:
                textViewTitle.setText(R.string.CVRWTextViewTitle2);
                textViewContent.setText(R.string.CVRWTextViewContent2);
                break;
            case 3:
                textViewTitle.setText(R.string.CVRWTextViewTitle3);
                textViewContent.setText(R.string.CVRWTextViewContent3);
                break;
            case 4:
                textViewTitle.setText(R.string.CVRWTextViewTitle4);
                textViewContent.setText(R.string.CVRWTextViewContent4);
                break;
            case 5:
                textViewTitle.setText(R.string.CVRWTextViewTitle5);
                textViewContent.setText(R.string.CVRWTextViewContent5);
                break;
            case 6:
                textViewTitle.setText(R.string.CVRWTextViewTitle6);
                textViewContent.setText(R.string.CVRWTextViewContent6);
                break;
            case 7:
                textViewTitle.setText(R.string.CVRWTextViewTitle7);
                textViewContent.setText(R.string.CVRWTextViewContentOther);
                break;
            case 8:
                textViewTitle.setText(R.string.CVRWTextViewTitle8);
                textViewContent.setText(R.string.CVRWTextViewContentOther);
                break;
            case 11:
                textViewTitle.setText(R.string.CVRWTextViewTitle11);
                textViewContent.setText(R.string.CVRWTextViewContent11);
                break;
            case 17:
                textViewTitle.setText(R.string.CVRWTextViewTitle1718);
                textViewContent.setText(R.string.CVRWTextViewContent17);
                break;
            case 18:
                textViewTitle.setText(R.string.CVRWTextViewTitle1718);
                textViewContent.setText(R.string.CVRWTextViewContent18);
                break;
            case 29:
                textViewTitle.setText(R.string.CVRWTextViewTitle29);
                textViewContent.setText(R.string.CVRWTextViewContent29);
                break;
            default:
                textViewTitle.setText(R.string.CVRWTextViewTitleOther);
                textViewContent.setText(R.string.CVRWTextViewContentOther);
                break;
        }
    }

    public void updateProgressBarTint() {
        // Volume 13 is the threshold: at 12 the bar turns red, at 13 it turns blue. Both the
        // indeterminate and the progress drawables get the filter, so the tint shows in either bar
        // mode. The null check lets this run when the bar has not been bound.
        if (currentVolume >= 13) {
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
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_cvread_write_fragment1, container, false);

        // The value returned by getActivity() must be a DccActivity, otherwise this cast throws
        // ClassCastException.
        activity = (DccActivity) getActivity();

        readWriteCvBtn = (Button) rootView.findViewById(R.id.ReadWriteCVBtn1);
        readWriteCvBtn.setText(R.string.ReadWriteCVBtn);
        cvTitle = (TextView) rootView.findViewById(R.id.CVRWTitle);
        cvTitle.setText(R.string.CVRWTitle);
        cvNoTitle = (TextView) rootView.findViewById(R.id.CVRWCVNoTitle);
        cvNoTitle.setText(R.string.CVRWCVNoTitle);
        cvValueTitle = (TextView) rootView.findViewById(R.id.CVRWValueTitle);
        cvValueTitle.setText(R.string.CVRWValueTitle);
        descriptionTitle = (TextView) rootView.findViewById(R.id.CVRWTitle1);
        descriptionTitle.setText(R.string.CVRWTitle1);
        audioOutputText = (TextView) rootView.findViewById(R.id.CVAudioOutput1);
        // Starts as speaker output; HeadsetReceiver rewrites this label when the plug state
        // changes.
        audioOutputText.setText(getString(R.string.AudioOutput) + " " + "Speaker");
        audioInputText = (TextView) rootView.findViewById(R.id.CVAudioInput1);
        audioInputText.setText(getString(R.string.CVAudioInput) + " " + "MicrophoneBuiltln");

        //Register broadcast receiver for change detection on headphones
        headsetReceiver = new HeadsetReceiver();
        // The receiver is registered on the activity, so onDestroyView must remove it through
        // getActivity() while the same activity is still attached.
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Each registration here must be matched by the single unregister in onDestroyView(). Unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        getActivity().registerReceiver(headsetReceiver, headsetFilter);

        //Initial volume values
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // Both readings use STREAM_MUSIC, the same stream handleVolumeKey later sets, so the bar
        // and the key handling start from the device's real level.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // CV screen 1 marks that headsetReceiver is registered. onDestroyView() checks it and resets it
        // to -1 so the receiver is unregistered once.
        ControllerState.getInstance().setCvScreen(1);

        //Audio volume bar
        audioOutputBar = (ProgressBar) rootView.findViewById(R.id.CVAudioOutputBar1);
        audioOutputBar.setProgress(currentVolume);
        audioInputBar = (ProgressBar) rootView.findViewById(R.id.CVAudioInputBar1);
        // Tints the bar for the starting volume, since no key has been pressed yet.
        updateProgressBarTint();

        easyProgrammingBtn = (Button) rootView.findViewById(R.id.EasyProgrammingBtn1);
        easyProgrammingBtn.setText(R.string.EasyProgrammingBtn);
        easyProgrammingBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looks up whatever fragment holds the shared "CVRWFrag" tag and removes it in its
                // own transaction before adding the replacement under the same tag, so a later
                // lookup finds only the new fragment. Both commits are queued and run in order.
                activity.cvFragment = getFragmentManager().findFragmentByTag("CVRWFrag");
                if (activity.cvFragment != null) {
                    getFragmentManager().beginTransaction().remove(activity.cvFragment).commit();
                }
                // The new settings fragment goes into R.id.maincontent and is kept in
                // activity.cvFragment for the next swap to find.
                activity.cvFragment = new CvSettingsFragment();
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                trans.add(R.id.maincontent, activity.cvFragment, "CVRWFrag");
                trans.commit();
            }
        });

        easyCheckerBtn = (Button) rootView.findViewById(R.id.EasyCheckerBtn1);
        easyCheckerBtn.setText(R.string.EasyCheckerBtn);
        easyCheckerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same remove-then-add swap as the easy programming button, but installs
                // EasyCheckerFragment under the "CVRWFrag" tag.
                activity.cvFragment = getFragmentManager().findFragmentByTag("CVRWFrag");
                if (activity.cvFragment != null) {
                    getFragmentManager().beginTransaction().remove(activity.cvFragment).commit();
                }
                activity.cvFragment = new EasyCheckerFragment();
                FragmentTransaction trans = getFragmentManager().beginTransaction();
                trans.add(R.id.maincontent, activity.cvFragment, "CVRWFrag");
                trans.commit();
            }
        });

        cvNoValue = (TextView) rootView.findViewById(R.id.CVRWCVNoValue);
        cvValueValue = (TextView) rootView.findViewById(R.id.CVRWValueValue);
        // Matches the value picker's starting value of 3, set further down, so label and picker
        // agree before any change.
        cvValueValue.setText("3");
        cvNoPicker = (NumberPicker) rootView.findViewById(R.id.CVRWNoPicker);
        cvValuePicker = (NumberPicker) rootView.findViewById(R.id.CVRWValuePicker);
        cvImage = (Button) rootView.findViewById(R.id.CVRWImg);

        SegmentedGroup modeGroup = (SegmentedGroup) rootView.findViewById(R.id.CVReadWriteBtn);
        // Same blue as normalVolumeColor and headphonesColor.
        modeGroup.setTintColor(0xFF2F6FA6);
        // The layout opens in write mode, so the stored mode starts there too.
        ControllerState.getInstance().setCvReadMode(false);
        modeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // isCvReadMode doubles as the mode flag: true means read and false means write.
                // The confirm dialog, the worker thread and the result display all branch on it.
                if (checkedId == R.id.CVWriteBtn1) {
                    // Write mode: the value picker is enabled and its current value copied into
                    // the label, since the worker reads the value to write from that label, not
                    // from the picker.
                    cvImage.setBackgroundResource(R.drawable.cvprogram2);
                    cvValuePicker.setEnabled(true);
                    ControllerState.getInstance().setCvReadMode(false);
                    cvValueValue.setText(String.valueOf(cvValuePicker.getValue()));
                    System.out.println("WHS Radio Write");
                } else if (checkedId == R.id.CVReadBtn1) {
                    cvImage.setBackgroundResource(R.drawable.cvprogram1);
                    // Read mode: the value picker is locked and the label emptied; the worker
                    // fills it with the read result.
                    cvValuePicker.setEnabled(false);
                    ControllerState.getInstance().setCvReadMode(true);
                    System.out.println("WHS Radio Read");
                    cvValueValue.setText("");
                }
            }
        });

        // Press handling for the CV image: dim on touch, undim and mark cancelled when the finger
        // drags outside, and ask for confirmation on release.
        cvImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AlertDialog.Builder builder;
                String title;
                String msg;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // getLeft, getTop, getRight and getBottom are in the parent's coordinates, so
                    // ACTION_MOVE must convert the touch point the same way before testing it.
                    touchRect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                    touchCancelled = false;
                    cvImage.setAlpha(0.6f);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    // On Lollipop and later the Material alert theme is used; older releases get
                    // the builder's default theme.
                    builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert) : new AlertDialog.Builder(getActivity());
                    // Title and message follow the mode at release time: read texts when
                    // isCvReadMode is true, write texts otherwise.
                    if (ControllerState.getInstance().isCvReadMode()) {
                        title = getResources().getString(R.string.CVReadMessageTitle);
                        msg = getResources().getString(R.string.CVReadMessage);
                    } else {
                        title = getResources().getString(R.string.CVWriteMessageTitle);
                        msg = getResources().getString(R.string.CVWriteMessage);
                    }
                    builder.setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    cvImage.setAlpha(1f);
                                    // If the drag left the image, Yes only clears touchCancelled
                                    // and nothing is sent to the decoder.
                                    if (!touchCancelled) {
                                        // The spinner is built when Yes is pressed and dismissed
                                        // by the worker after the result is stored.
                                        final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progressDialog.setIndeterminate(true);
                                        progressDialog.setCanceledOnTouchOutside(false);
                                        progressDialog.setCancelable(false); // nor by Back, so no second command starts while this one runs
                                        progressDialog.show();

                                        // Run the CV operation off the UI thread
                                        new Thread() {
                                            public void run() {
                                                try {
                                                    // The programmer is created on first use and kept in
                                                    // ControllerState, so later reads and writes reuse
                                                    // the same instance.
                                                    if (ControllerState.getInstance().getCvProgrammer() == null) {
                                                        ControllerState.getInstance().setCvProgrammer(new CvProgrammer(getActivity(), true));
                                                    }
                                                    if (ControllerState.getInstance().isCvReadMode()) {
                                                        // To read CV value
                                                        int cvNo = Integer.parseInt(cvNoValue.getText().toString());
                                                        // If the label is empty or not a whole number,
                                                        // parseInt throws before readCv runs, and the catch
                                                        // stores -1 instead.
                                                        int cvValue = ControllerState.getInstance().getCvProgrammer().readCv(cvNo);
                                                        // The read result is stored through setCvResult and
                                                        // shown later on the UI thread from getCvResult.
                                                        ControllerState.getInstance().setCvResult(cvValue);
                                                    } else {
                                                        // To write CV value
                                                        int cvNo = Integer.parseInt(cvNoValue.getText().toString());
                                                        // The value comes from the label that the picker and
                                                        // the mode switch keep in sync; an empty label
                                                        // throws here and ends as result -1.
                                                        int cvValue = Integer.parseInt(cvValueValue.getText().toString());
                                                        // Whatever writeCv returns is stored as the result;
                                                        // the UI step treats any negative value as a failed
                                                        // write.
                                                        ControllerState.getInstance().setCvResult(ControllerState.getInstance().getCvProgrammer().writeCv(cvNo, cvValue));
                                                    }
                                                } catch (Exception ex) {
                                                    // A failure gives -1, as a read that no decoder answered
                                                    ControllerState.getInstance().setCvResult(-1);
                                                }
                                                // Dismissed after the result is stored and before
                                                // the UI update is posted, whether the operation
                                                // succeeded or threw.
                                                progressDialog.dismiss();
                                                // Text views are updated on the UI thread. The mode
                                                // is checked again at that moment, so nothing is
                                                // shown if the user has switched to write mode
                                                // meanwhile, unless it failed: write mode shows the connection help.
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // A read writes the stored result, -1 included, into
                                                        // the value label.
                                                        if (ControllerState.getInstance().isCvReadMode()) {
                                                            cvValueValue.setText(String.valueOf(ControllerState.getInstance().getCvResult()));
                                                        }
                                                        // A negative result in write mode opens the
                                                        // connection help instead of changing any label.
                                                        // Example: writing CV 1 returns -1, so the help
                                                        // dialog appears and the value label still shows the
                                                        // chosen value.
                                                        if (!ControllerState.getInstance().isCvReadMode() && ControllerState.getInstance().getCvResult() < 0) {
                                                            new AlertDialog.Builder(activity).setTitle(R.string.HowToConnect).setMessage(R.string.HowToConnectMsg).setPositiveButton("OK", null).show();
                                                        }
                                                    }
                                                });
                                            }
                                        }.start();
                                    } else
                                        touchCancelled = false;
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // No only restores the image; touchCancelled stays as it was
                                    // until the next ACTION_DOWN.
                                    cvImage.setAlpha(1f);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    // event.getX and getY are relative to the view, so adding its left and top
                    // gives parent coordinates to compare with touchRect. Example: a view spanning
                    // left 100 to right 300, touched at x 250, gives 350, which lies outside.
                    if (!touchRect.contains(v.getLeft() + ((int) event.getX()), v.getTop() + ((int) event.getY()))) {
                        cvImage.setAlpha(1f);
                        if (!touchCancelled) {
                            // Once set, the flag stays true even if the finger moves back inside.
                            touchCancelled = true;
                        }
                    }
                }
                // Returning false leaves each event to the Button's own touch handling, which
                // keeps its normal press behaviour and the stream of MOVE and UP events.
                return false;
            }
        });

        textViewTitle = (TextView) rootView.findViewById(R.id.CVRWTextViewTitle);
        textViewTitle.setText(R.string.CVRWTextViewTitle1);
        textViewContent = (TextView) rootView.findViewById(R.id.CVRWTextViewContent);
        textViewContent.setText(R.string.CVRWTextViewContent1);

        // CV numbers run 1 to 1024; blocking descendant focus stops the picker's text field from
        // taking focus, so values change only by scrolling, and wrapping is off so 1024 does not
        // roll over to 1.
        cvNoPicker.setMinValue(1);
        cvNoPicker.setMaxValue(1024);
        cvNoPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        cvNoPicker.setWrapSelectorWheel(false);
        cvNoPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Each change refreshes the description and the number label, then resets the
                // value: 3 for CV 1, 0 for every other CV. Setting the value picker from code does
                // not fire its listener, so the label is set here as well. Example: moving from CV
                // 1 to CV 2 sets label and picker to 0.
                setCvDescription(cvNoPicker.getValue());
                cvNoValue.setText(String.valueOf(cvNoPicker.getValue()));
                if (cvNoPicker.getValue() == 1) {
                    cvValueValue.setText("3");
                    cvValuePicker.setValue(3);
                } else {
                    cvValueValue.setText("0");
                    cvValuePicker.setValue(0);
                }
            }
        });

        // Values span one byte, 0 to 255, starting at 3 to match the label.
        cvValuePicker.setMinValue(0);
        cvValuePicker.setMaxValue(255);
        cvValuePicker.setValue(3);
        cvValuePicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        cvValuePicker.setWrapSelectorWheel(false);
        cvValuePicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Copies the value into the label on every scroll; the worker reads this label in
                // write mode.
                cvValueValue.setText(String.valueOf(cvValuePicker.getValue()));
            }
        });

        // Shown each time the view is created, before any CV operation; OK only dismisses it.
        final AlertDialog howToConnectDialog = new AlertDialog.Builder(getActivity()).create();
        howToConnectDialog.setTitle(R.string.HowToConnect);
        howToConnectDialog.setMessage(getString(R.string.HowToConnectMsg));
        howToConnectDialog.setButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                howToConnectDialog.dismiss();
            }

        });
        howToConnectDialog.show();

        return rootView;
    }

    /**
     * Needs onCreateView to have run, since audioManager is used without a null check. Up stops at
     * maxVolume and down at 0; the level is set on STREAM_MUSIC with no flags, so no system volume
     * panel appears, and the bar and tint follow. Returns true only for the two volume keys.
     * Example: at 12 of 15, up gives 13 and the bar turns blue.
     */
    public Boolean handleVolumeKey(int keyCode, KeyEvent event) {
        Boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (currentVolume < maxVolume) {
                currentVolume++;
            }
            // The level is written even when a limit kept it unchanged, so pressing up at
            // maxVolume still sets the stream to maxVolume.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            if (audioOutputBar != null) {
                audioOutputBar.setProgress(currentVolume);
            }
            updateProgressBarTint();
            handled = true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (currentVolume > 0) {
                currentVolume--;
            }
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            if (audioOutputBar != null) {
                audioOutputBar.setProgress(currentVolume);
            }
            updateProgressBarTint();
            handled = true;
        }

        return handled;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only unregisters while CV screen is still 1, the marker set in view creation.
        // After that the command becomes -1, so a repeated call does nothing.
        if (ControllerState.getInstance().getCvScreen() == 1) {
            // Uses getActivity(), the same context the receiver was registered on, so the fragment
            // must still be attached here.
            getActivity().unregisterReceiver(headsetReceiver);
            ControllerState.getInstance().setCvScreen(-1);
        }
    }

    /**
     * Handles ACTION_HEADSET_PLUG broadcasts while registered, updating the output label and the
     * input meter.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // The "state" extra is 0 for unplugged and 1 for plugged; a missing extra reads as
                // -1 and falls to the default branch.
                switch (intent.getIntExtra("state", -1)) {
                    case 0:
                        if (audioOutputText != null) {
                            audioOutputText.setText(getString(R.string.AudioOutput) + " " + "Speaker");
                            audioOutputText.setTextColor(speakerColor);
                            // Without headphones the input bar is zeroed and disabled; with them
                            // it shows a fixed level of 4 and is enabled. The audioOutputText
                            // check is the only guard, and both views are bound in onCreateView.
                            audioInputBar.setProgress(0);
                            audioInputBar.setEnabled(false);
                        }
                        break;
                    case 1:
                        if (audioOutputText != null) {
                            audioOutputText.setText(getString(R.string.AudioOutput) + " " + "Headphones");
                            audioOutputText.setTextColor(headphonesColor);
                            audioInputBar.setProgress(4);
                            audioInputBar.setEnabled(true);
                        }
                        break;
                    default:
                        // Any other state value only logs to standard output and leaves the labels
                        // unchanged.
                        System.out.println("I have no idea what the headset state is");
                }
            }
        }
    }
}
