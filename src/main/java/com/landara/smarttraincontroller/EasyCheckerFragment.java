/*
 * Runs the easy-checker screen. onCreateView wires the widgets, registers a headset-plug receiver,
 * reads the music stream volume, marks ControllerState's CV screen as 2, and shows a connection
 * hint dialog each time the view is created. Tapping the read image asks for confirmation, then
 * runs CvProgrammer.runEasyCheck on a background thread. The result is stored in ControllerState,
 * and updateAddressDisplay shows it on the UI thread. onVolumeKey changes the music volume and its
 * bar, and the two lower buttons swap in another CV fragment under the tag "CVRWFrag".
 */
package com.landara.smarttraincontroller;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mellevel.sound.CvProgrammer;

import info.hoang8f.android.segmented.SegmentedGroup;

public class EasyCheckerFragment extends android.support.v4.app.Fragment {
    private DccActivity activity;

    //CVFragment UIcomponent
    private Button easyCheckerButton;
    private TextView easyCheckerTitle,audioOutputText,easyCheckerSubtitle,addressTitle;
    private TextView audioInputText;
    private TextView addressIdText;
    private Button programmingButton;
    private Button readWriteButton;


    //Address segment group
    SegmentedGroup addressGroup;

    //Read image button
    private Button readImageButton;
    /**
     * Bounds of the read button in its parent's coordinates, taken on ACTION_DOWN. ACTION_MOVE
     * tests the finger against them to decide whether the press left the button.
     */
    private Rect touchBounds;
    /**
     * Set when the finger leaves the button during a press. The Yes handler then skips the check
     * and clears the flag for the next press.
     */
    private boolean touchCancelled = false;

    //Volume adjust bar
    private ProgressBar outputVolumeBar,inputVolumeBar;

    //AudioManager
    private AudioManager audioManager;
    /**
     * Cached copy of the music stream volume, read once in onCreateView and changed afterwards
     * only by onVolumeKey. A volume change made elsewhere is not reflected until the view is
     * created again. maxVolume is 1 until the real maximum is read.
     */
    private int maxVolume=1, currentVolume = 0;


    /**
     * warningColor and normalTintColor tint the output bar; speakerColor and headphoneColor colour
     * the output label in HeadsetReceiver.
     */
    private int warningColor = Color.RED;
    private int normalTintColor = 0xff2f6fa6;
    private int speakerColor = 0xfff50606;
    private int headphoneColor = 0xff2f6fa6;

    //Broadcast Receiver
    private IntentFilter headsetFilter;
    /**
     * A new receiver is created and registered on each onCreateView, and this field is what
     * onDestroyView unregisters.
     */
    private HeadsetReceiver headsetReceiver;


    /**
     * Tints both drawables of the output bar with the normal colour at volume 13 or more and the
     * warning colour below that. For example, volume 12 gives the warning colour and 13 the normal
     * one. The null checks let the method run before the bar has been found.
     */
    public void updateVolumeTint(){
        if(currentVolume >= 13){
            if(outputVolumeBar != null) {
                outputVolumeBar.getIndeterminateDrawable().setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
                outputVolumeBar.getProgressDrawable().setColorFilter(normalTintColor, PorterDuff.Mode.SRC_IN);
            }
        }else{
            if(outputVolumeBar != null) {
                outputVolumeBar.getIndeterminateDrawable().setColorFilter(warningColor, PorterDuff.Mode.SRC_IN);
                outputVolumeBar.getProgressDrawable().setColorFilter(warningColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_cvread_write_fragment2, container, false);

        //Reference to activity
        activity = (DccActivity) getActivity();


        easyCheckerButton = (Button) rootView.findViewById(R.id.EasyCheckerBtn2);
        easyCheckerButton.setText(R.string.EasyCheckerBtn);

        easyCheckerTitle = (TextView) rootView.findViewById(R.id.EasyCheckerTitle);
        easyCheckerTitle.setText(R.string.EasyCheckerTitle);

        audioOutputText = (TextView) rootView.findViewById(R.id.CVAudioOutput2);
        // Both labels start with the built-in routes. Only a headset broadcast changes the output
        // label, and the input label is never changed here.
        audioOutputText.setText(getString(R.string.AudioOutput) + " Speaker");
        audioInputText = (TextView) rootView.findViewById(R.id.CVAudioInput2);
        audioInputText.setText(getString(R.string.CVAudioInput) + " MicrophoneBuiltIn");

        easyCheckerSubtitle = (TextView) rootView.findViewById(R.id.EasyCheckerTitle1);
        easyCheckerSubtitle.setText(R.string.EasyCheckerTitle1);

        addressTitle = (TextView) rootView.findViewById(R.id.CVAddress2);
        addressTitle.setText(R.string.MultifunctionAddressTitle);

        addressIdText = (TextView) rootView.findViewById(R.id.CVAddressId);
        addressGroup = (SegmentedGroup) rootView.findViewById(R.id.CVCheckerAddressBtn);
        addressGroup.setTintColor(0xff2f6fa6);
        // The listener does nothing, so the checked segment changes only through
        // updateAddressDisplay or the user's tap.
        addressGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

            }
        });


        //Easy Check Event
        readImageButton = (Button) rootView.findViewById(R.id.CVReadImg);
        // Pressing dims the button and records its bounds. Releasing always opens the confirmation
        // dialog, and only Yes can start the check. Returning false leaves each event unconsumed,
        // so the Button's own touch handling still runs.
        readImageButton.setOnTouchListener(new View.OnTouchListener(){
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    touchBounds = new Rect(v.getLeft(),v.getTop(),v.getRight(),v.getBottom());
                    touchCancelled = false;
                    readImageButton.setAlpha(0.6f);

                }else if(event.getAction() == MotionEvent.ACTION_UP){
                    //open dialog
                    AlertDialog.Builder builder;
                    // On Lollipop and later the dialog uses the platform Material alert theme;
                    // earlier versions use the default dialog theme.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(getActivity());
                    }
                    builder.setTitle(R.string.EasyCheckerMessageTitle)
                            .setMessage(R.string.EasyCheckerMessage)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Both dialog buttons restore full opacity, because the press
                                    // left the button dimmed at 0.6.
                                    readImageButton.setAlpha(1.0f);
                                    if(!touchCancelled){
                                        final ProgressDialog progress = new ProgressDialog(getActivity());
                                        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                        progress.setIndeterminate(true);
                                        // Touches outside the spinner do not cancel it either, so
                                        // it stays until the worker thread dismisses it.
                                        progress.setCanceledOnTouchOutside(false);
                                        progress.setCancelable(false); // nor by Back, so no second command starts while this one runs
                                        progress.show();

                                        //Run easy check
                                        new Thread(){
                                            // The check runs off the UI thread. The programmer is
                                            // created once and kept in ControllerState for later
                                            // runs.
                                            public void run(){
                                                try{
                                                    if(ControllerState.getInstance().getCvProgrammer() == null){
                                                        ControllerState.getInstance().setCvProgrammer(new CvProgrammer(getActivity()));
                                                    }
                                                    // The coder is optional and is skipped when null.
                                                    if(ControllerState.getInstance().coder != null)
                                                        ControllerState.getInstance().coder.stop();
                                                    // value is stored as the checked address and resultType as
                                                    // address type, and updateAddressDisplay reads both
                                                    // back. If any step throws, both are set to -1 as for no decoder,
                                                    // and the spinner and display are still updated.
                                                    CvProgrammer.ProgramResult result = ControllerState.getInstance().getCvProgrammer().runEasyCheck();
                                                    ControllerState.getInstance().setCheckedAddress(result.value);
                                                    ControllerState.getInstance().setCheckedAddressType(result.resultType);
                                                }catch(Exception e){
                                                    ControllerState.getInstance().setCheckedAddress(-1);
                                                    ControllerState.getInstance().setCheckedAddressType(-1);
                                                }
                                                // The spinner is dismissed once either the result or
                                                // the -1 fallback has been stored.
                                                // updateAddressDisplay is posted to the UI thread
                                                // because it changes views.
                                                progress.dismiss();
                                                //Update UI on the UI thread
                                                activity.runOnUiThread(new Runnable(){
                                                    public void run(){
                                                        updateAddressDisplay();
                                                    }
                                                });
                                            }

                                        }.start();

                                    }else{
                                        // A cancelled press runs no check; clearing the flag here
                                        // readies the button for its next press.
                                        touchCancelled = false;
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    readImageButton.setAlpha(1.0f);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert).show();

                }else if(event.getAction() == MotionEvent.ACTION_MOVE){
                    // getX and getY are relative to the button, so adding its left and top
                    // converts them to the parent coordinates stored in touchBounds. Once the
                    // finger leaves, the press stays cancelled even if the finger comes back
                    // inside.
                    if (!touchBounds.contains(v.getLeft() + (int)event.getX(), v.getTop() + (int)event.getY())){
                        readImageButton.setAlpha(1.0f);
                        if(!touchCancelled){
                            touchCancelled = true;
                        }
                    }
                }

                return false;
            }
        });

        //Headset listener
        headsetReceiver = new HeadsetReceiver();
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        // Registered on each view creation. onDestroyView() unregisters it only while the CV screen is
        // still 2.
        getActivity().registerReceiver(headsetReceiver, headsetFilter);

        //Volume control
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        // The level is read from the music stream, the same stream onVolumeKey writes.
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        //add type to indicate opened fragment
        ControllerState.getInstance().setCvScreen(2);


        outputVolumeBar = (ProgressBar) rootView.findViewById(R.id.CVAudioOutputBar2);
        outputVolumeBar.setProgress(currentVolume);
        inputVolumeBar = (ProgressBar) rootView.findViewById(R.id.CVAudioInputBar2);

        //Update Color
        updateVolumeTint();

        //Easy programming button
        programmingButton = (Button) rootView.findViewById(R.id.EasyProgrammingBtn2);
        programmingButton.setText(R.string.EasyProgrammingBtn);
        programmingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Perform action on click
                activity.cvFragment = getFragmentManager().findFragmentByTag("CVRWFrag");
                if (activity.cvFragment != null) {
                    getFragmentManager().beginTransaction()
                            .remove(activity.cvFragment)
                            .commit();
                }
                activity.cvFragment = new CvSettingsFragment();
                android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager()
                        .beginTransaction();
                fragmentTransaction.add(R.id.maincontent, activity.cvFragment, "CVRWFrag");
                fragmentTransaction.commit();
            }
        });

        //Read/write CV button
        readWriteButton = (Button) rootView.findViewById(R.id.ReadWriteCVBtn2);
        readWriteButton.setText(R.string.ReadWriteCVBtn);
        readWriteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Perform action on click
                activity.cvFragment = getFragmentManager().findFragmentByTag("CVRWFrag");
                if (activity.cvFragment != null) {
                    getFragmentManager().beginTransaction()
                            .remove(activity.cvFragment)
                            .commit();
                }
                activity.cvFragment = new CvReadWriteFragment();
                android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager()
                        .beginTransaction();
                fragmentTransaction.add(R.id.maincontent, activity.cvFragment, "CVRWFrag");
                fragmentTransaction.commit();
            }
        });

        //Hint message
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
        alertDialog.setTitle(R.string.HowToConnect);
        alertDialog.setMessage(getString(R.string.HowToConnectMsg));
        alertDialog.setButton("OK", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int which) {
                alertDialog.dismiss();
            }
        });
        alertDialog.show();

        return rootView;
    }
    //Update address display
    private void updateAddressDisplay(){
        //Update checkedAddressType
        if(ControllerState.getInstance().getCheckedAddressType() == 1){
            // Type 1 checks the first segment. Every other type, including the -1 stored after a
            // failed check, checks the second. The address is shown as stored, so a failure shows
            // -1.
            addressGroup.check(R.id.CVCheckerAddressBtn1);
        }else{
            addressGroup.check(R.id.CVCheckerAddressBtn2);
        }
        addressIdText.setText(String.valueOf(ControllerState.getInstance().getCheckedAddress()));
    }

    /**
     * Steps the cached volume by one within 0..maxVolume and writes it to the music stream with no
     * flags, so the system volume panel is not shown. At a limit the value stays the same but is
     * still written; for example, 15 of max 15 with volume up stays 15. Returns true for the two
     * volume keys, meaning the key was handled, and false for any other key.
     */
    public Boolean onVolumeKey(int keyCode,KeyEvent event){
        // Handle key press.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // Volume up
            if(currentVolume < maxVolume)
                currentVolume ++;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,currentVolume,0);
            if(outputVolumeBar != null){
                outputVolumeBar.setProgress(currentVolume);
            }
            updateVolumeTint();
            return true;
        }else if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN){
            // Volume down
            if(currentVolume > 0)
                currentVolume--;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,currentVolume,0);
            if(outputVolumeBar != null)
                outputVolumeBar.setProgress(currentVolume);
            updateVolumeTint();
            return true;
        }else{
            return false;
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. Checking the mark and then resetting it to -1 keeps this block from
        // unregistering the same receiver twice.
        if(ControllerState.getInstance().getCvScreen() == 2){
            getActivity().unregisterReceiver(headsetReceiver);
            ControllerState.getInstance().setCvScreen(-1);
        }
    }

    /**
     * Updates the output label and input bar from each headset-plug broadcast. The "state" extra
     * is 0 when unplugged and 1 when plugged; a missing extra reads as -1 and only prints a
     * message. Views change only after onCreateView has assigned audioOutputText. When unplugged
     * the label shows the speaker and the input bar is set to 0 and disabled; when plugged it
     * shows headphones and the bar is set to 4 and enabled.
     */
    private class HeadsetReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        if(audioOutputText != null){
                            audioOutputText.setText(getString(R.string.AudioOutput) + " Speaker");
                            audioOutputText.setTextColor(speakerColor);
                            inputVolumeBar.setProgress(0);
                            inputVolumeBar.setEnabled(false);
                        }
                        break;
                    case 1:
                        if(audioOutputText != null){
                            audioOutputText.setText(getString(R.string.AudioOutput) + " Headphones");
                            audioOutputText.setTextColor(headphoneColor);
                            inputVolumeBar.setProgress(4);
                            inputVolumeBar.setEnabled(true);
                        }
                        break;
                    default:
                        System.out.println("I have no idea what the headset state is");
                }
            }
        }
    }
}
