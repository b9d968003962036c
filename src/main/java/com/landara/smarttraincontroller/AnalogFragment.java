/*
 * Runs the analog throttle screen. A vertical seek bar sets the speed: each move rotates a pointer
 * over a 180-degree dial, powers on and starts the shared encoder when needed, sends a throttle
 * command, and drives the engine sound player held in ControllerState. The forward and reverse
 * buttons resend the last throttle values with a new direction. The stop button toggles the power,
 * and the sound button opens PlaySoundActivity, whose result can reset the pointer. Two broadcast
 * receivers, registered in onResume and unregistered in onPause, track headset and Bluetooth
 * output and set the audio-port flag that the first seek bar move checks.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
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
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * View references and the last values sent to the encoder live in this fragment's fields. Power,
 * the encoder, the engine sound, music tracks and the audio-port flag are read and written through
 * ControllerState.getInstance().
 */
public class AnalogFragment extends Fragment {

    /**
     * Assigned in onCreateView by casting the host activity, so onPause, which reads
     * isNotAnalogMode from it, depends on onCreateView having run.
     */
    public DccActivity dccActivity;

	private TextView titleText;

	/**
	 * The filter and both receivers are built in onCreateView and only registered in onResume.
	 */
	private IntentFilter headsetFilter;
	private HeadsetReceiver headsetReceiver;
    private BluetoothStateReceiver bluetoothReceiver;

    private TextView audioOutputText;
    private ProgressBar volumeBar;
	private AudioManager audioManager;
	/**
	 * These hold placeholders until onCreateView reads the music stream. handleVolumeKey then
	 * keeps currentVolume within 0..maxVolume.
	 */
	private int maxVolume = 1;
	private int currentVolume = 0;
    /**
     * warningColor tints the volume bar below index 13 and normalColor tints it from 13 up.
     * speakerColor and headphonesColor colour the output label, and headphonesColor is also used
     * for Bluetooth.
     */
    private int warningColor = Color.RED;
    private int normalColor = 0xff2f6fa6;
    private int speakerColor = 0xfff50606;
    private int headphonesColor= Color.WHITE;


    private ImageView pointerImage;
    /**
     * Width and height are still zero before layout, so the first pivot is set in the pre-draw
     * listener. This flag makes that set-up run only once.
     */
    private boolean pivotSet = false;

	private Button stopButton;
	private Button soundButton;
    private Button forwardButton;
    private Button reverseButton;

    /**
     * Each rect is captured on ACTION_DOWN in parent coordinates. The matching cancelled flag is
     * set when a move leaves the rect and is cleared by the next ACTION_UP, which then does
     * nothing else.
     */
    private Rect stopTouchRect;
    private Rect soundTouchRect;
    private boolean stopTouchCancelled = false;
    private boolean soundTouchCancelled = false;

    /**
     * scaleDrawable overwrites both fields on each call, and onDestroy drops the references.
     */
    Bitmap sourceBitmap;
    Bitmap scaledBitmap;
	VerticalSeekBar speedSeekBar;

	/**
	 * The last speed and level are kept so the direction buttons can resend the throttle without
	 * touching the seek bar.
	 */
	double speedRatio = 0.0;
	/**
	 * Picked in onCreateView from curveSetting: 0 gives 2.0, 1 gives 1.0 and any other value gives
	 * 0.5. The seek bar uses it for both the pointer angle and the gain.
	 */
	double curveExponent = 2.0;
	/**
	 * 1 when analog forward is set, otherwise 0. It is recomputed on every seek bar move.
	 */
	int throttleDirection = 0;
	float outputLevel = 0.0f;

	/**
	 * Set when the engine sound has been prepared and sounds loaded; cleared when the engine sound
	 * is stopped.
	 */
	private boolean soundStarted = false;
	/**
	 * Comes from entry 0 of the speed settings file. 1 loads the "SL_" sounds and 2 loads the
	 * "commuter_car_" sounds. It is also passed to PlaySoundActivity as "MovingSound".
	 */
	private int movingSoundType = 0;
	/**
	 * Comes from entry 1 of the same file. It stays 0, which means exponent 2.0, when the file is
	 * missing or shorter.
	 */
	private int curveSetting = 0;
    /**
     * 0 means speaker, 1 headphones and 2 Bluetooth. A Bluetooth STATE_OFF event falls back to
     * headphones only when this is 1.
     */
    private int audioRoute = 0;

	/**
	 * Puts the pointer in its zero position. The pivot is at the bottom centre, so a rotation of
	 * -90 lays the pointer flat to the left, matching progress 0 in onProgressChanged.
	 */
	private void resetPointer() {
		speedSeekBar.setProgress(0);
        pointerImage.setPivotX(pointerImage.getWidth() / 2);
        pointerImage.setPivotY(pointerImage.getHeight());
        pointerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        pointerImage.setRotation(-90);
		speedSeekBar.setCurrent(0);
	}
	
	/**
	 * Brings everything to rest in a fixed order: sound channels, the music track, a zero-speed
	 * command, the pointer, and then the power and encoder. It is called when the stop button
	 * switches the power off and from onPause when another tab takes over.
	 */
	private void stopTrainAndReset() {
		// stop sound
        int i;
		// For each occupied slot, the channel is marked not playing before its thread is
		// interrupted. The slot is then nulled so later passes skip it. The loop indexes
		// getChannels() with the play-thread index.
		for( i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++ ) {
			if( ControllerState.getInstance().getPlayThreads()[i] != null ) {
				ControllerState.getInstance().getChannels()[i].setPlaying(false);

				ControllerState.getInstance().getPlayThreads()[i].interrupt();
				ControllerState.getInstance().getPlayThreads()[i] = null;
			}
		}
		
		// rewind the selected music track
		int selectedTrack = ControllerState.getInstance().getSelectedTrack();
		// A negative index means no track is selected, and the rewind is skipped.
		if (selectedTrack >= 0)
		{
			ControllerState.getInstance().getMusicTracks().get(selectedTrack).setElapsedMinutes("0");
			ControllerState.getInstance().getMusicTracks().get(selectedTrack).setElapsedSeconds("00");
			// The length must be a numeric string, or Integer.valueOf throws here. The remaining
			// time is reset to the length in minutes and two-digit seconds. For example, 125 gives
			// "2" and "05".
			int duration = Integer.valueOf(ControllerState.getInstance().getMusicTracks().get(selectedTrack).getDurationSeconds());
			ControllerState.getInstance().getMusicTracks().get(selectedTrack).setRemainingMinutes(String.valueOf(duration / 60));
			ControllerState.getInstance().getMusicTracks().get(selectedTrack).setRemainingSeconds(String.format("%02d", (duration % 60)));
			ControllerState.getInstance().getMusicTracks().get(selectedTrack).setPositionSeconds(0);
				
			// The media player is reset only if one exists.
			if (ControllerState.getInstance().getMediaPlayer() != null)
				ControllerState.getInstance().getMediaPlayer().reset();

			// A fresh, unstarted Thread replaces the interrupted one, so getMusicThread() stays
			// non-null and later isAlive() checks return false.
			if(ControllerState.getInstance().getMusicThread().isAlive()) {
				ControllerState.getInstance().getMusicThread().interrupt();
				ControllerState.getInstance().setMusicThread(null);
				ControllerState.getInstance().setMusicThread(new Thread());
			}
		}
		// Direction 1 follows the forward button, which sets analog forward. The speed sent is
		// always 0.
		int direction = 0;
		if (ControllerState.getInstance().isAnalogForward())
			direction = 1;
		// No encoder exists until a button or the seek bar first creates one, so this call is
		// guarded.
		if (ControllerState.getInstance().getCoder() != null)
		    ControllerState.getInstance().getCoder().sendDirectionSpeed(direction, 0);
		resetPointer();
        // The coder and engine sound are torn down only while the power is on. soundStarted is
        // cleared only when an engine sound existed, so the next seek bar move loads sounds again.
        if( ControllerState.getInstance().isPowerOn() ) {
            ControllerState.getInstance().setPowerOn(false);
            if( ControllerState.getInstance().getCoder() != null) {
                ControllerState.getInstance().getCoder().setOutputState(0);
                ControllerState.getInstance().getCoder().stop();
                if (ControllerState.getInstance().getEngineSound() != null) {
                    ControllerState.getInstance().getEngineSound().stop();
                    ControllerState.getInstance().setEngineSound(null);
                    soundStarted = false;
                }
            }
        }
	}

	/**
	 * Reads a serialized ArrayList of Integer from DCOperationSetting.srl in the app's files
	 * directory. Any read or deserialization error is printed and leaves movingSoundType and
	 * curveSetting as they were. Only the entries present are used, so a one-element list sets
	 * only the moving sound type.
	 */
	private void loadSpeedSettings() {
	    ArrayList<Integer> settings = new ArrayList<Integer>();
	    FileInputStream fis = null;

		try {
	        // A child path of "" resolves to the files directory itself, and the file name is then
	        // joined to it with the platform separator.
	        File filesDir = new File(getActivity().getFilesDir(), "");
	        File settingsFile = new File(filesDir + File.separator + "DCOperationSetting.srl");

		    fis = new FileInputStream(settingsFile);
		    ObjectInputStream ois = new ObjectInputStream(fis);
		    settings = (ArrayList<Integer>)ois.readObject();
		    if (settings.size() >= 1)
		    	movingSoundType = settings.get(0);
		    if (settings.size() >= 2)
		    	curveSetting = settings.get(1);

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
	        // Closes the file when reading throws; a second close does nothing.
	        try { if (fis != null) fis.close(); } catch (IOException e) {}
	    }
	}
	
	/**
	 * Shows a dialog with the audio-port error title and message. Its single OK button dismisses
	 * it. The seek bar calls this when it powers on with no audio port reported.
	 */
	private void showAudioPortError() {
		AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
		alertDialog.setTitle(R.string.AudioPortError);
		alertDialog.setMessage(getString(R.string.AudioPortErrorMsg));
		alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		    alertDialog.dismiss();
		} });
	
		alertDialog.show();
	}

	/**
	 * Reads a serialized ArrayList of Float from TrainSoundVolume.srl. Both values are applied
	 * only when the list has at least 15 entries: index 13 becomes the output level and index 14
	 * the sound volume. A shorter list or a read error leaves ControllerState unchanged.
	 */
	private void loadVolumeSettings() {
		ArrayList<Float> volumes = new ArrayList<Float>();
	    FileInputStream fis = null;

	    try {
            File filesDir = new File(getActivity().getFilesDir(), "");
            File volumeFile = new File(filesDir + File.separator + "TrainSoundVolume.srl");

		    fis = new FileInputStream(volumeFile);
		    ObjectInputStream ois = new ObjectInputStream(fis);
		    volumes = (ArrayList<Float>)ois.readObject();
	        // Prints the list length to standard output.
	        System.out.println("WHS: TempSoundArray: " + volumes.size());
		    if (volumes.size() > 14) {
			    ControllerState.getInstance().setOutputLevel(volumes.get(13));
			    ControllerState.getInstance().setSoundVolume(volumes.get(14));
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
	        // Closes the file when reading throws; a second close does nothing.
	        try { if (fis != null) fis.close(); } catch (IOException e) {}
	    }
	}

    /**
     * The threshold is a fixed stream index and does not scale with maxVolume. With a maximum of
     * 15, index 12 tints the bar in the warning colour and 13 tints it in the normal colour. Both
     * the indeterminate and progress drawables are tinted, so the colour holds in either bar mode.
     */
    public void updateVolumeTint() {
        if (currentVolume >= 13) {
            volumeBar.getIndeterminateDrawable().setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
            volumeBar.getProgressDrawable().setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        } else {
            volumeBar.getIndeterminateDrawable().setColorFilter(warningColor, PorterDuff.Mode.SRC_IN);
            volumeBar.getProgressDrawable().setColorFilter(warningColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Only a BitmapDrawable is rescaled; null or any other drawable is returned unchanged. Sizes
     * are rounded, so a 100 by 200 drawable at 0.5 becomes 50 by 100. Passing false selects
     * unfiltered scaling.
     */
    public Drawable scaleDrawable(Drawable drawable, float scaleRatio) {
        if (drawable != null && drawable instanceof BitmapDrawable) {
            sourceBitmap = ((BitmapDrawable)drawable).getBitmap();
            int width = Math.round(drawable.getIntrinsicWidth() * scaleRatio);
            int height = Math.round(drawable.getIntrinsicHeight() * scaleRatio);
            scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);
            drawable = new BitmapDrawable(getResources(), scaledBitmap);
        }
        return drawable;
    }

	//Create view.
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
		//Fragment layout
		final View rootView = inflater.inflate(
		        R.layout.fragment_analog, container, false);

        int btnHeight;
        int btnWidth;
        int carHeight;
        int carPadding;
		// The screen is locked to portrait before the sizes below are derived from the screen
		// dimensions.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		dccActivity = (DccActivity)getActivity();

        dccActivity.dccBtn1Visible = true;

		//Find title TextView
		titleText = (TextView) rootView.findViewById(R.id.anatitle);
		//Set title
		titleText.setText(R.string.anatitle);

		// Both files are read before the exponent is chosen, because curveSetting comes from the
		// speed settings file.
		loadSpeedSettings();
		loadVolumeSettings();
		if (curveSetting == 0)
		{
			curveExponent = 2.0;
		}
		else if (curveSetting == 1)
		{
			curveExponent = 1.0;
		}
		else
		{
			curveExponent = 0.5;
		}

		pointerImage = (ImageView) rootView.findViewById(R.id.analogpointer);

		// The listener stays attached and returns true, so every frame still draws. pivotSet
		// limits the set-up to the first frame that has a size.
		pointerImage.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener() {

					@Override
					public boolean onPreDraw() {
						if (!pivotSet)
						{
							pivotSet = true;
	                        pointerImage.setPivotX(pointerImage.getWidth() / 2);
	                        pointerImage.setPivotY(pointerImage.getHeight());
	                        pointerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
	                        pointerImage.setRotation(-90);
						}
						return true;
					}
				});

		audioOutputText = (TextView) rootView.findViewById(R.id.audioOutput);

		headsetReceiver = new HeadsetReceiver();
		headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);

		volumeBar = (ProgressBar) rootView.findViewById(R.id.anavolbar);
		audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
		// The bar shows the raw stream index, not a percentage. maxVolume bounds the volume keys.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		volumeBar.setProgress(currentVolume);
        updateVolumeTint();

        bluetoothReceiver = new BluetoothStateReceiver();

        // directions panel
        int btnPanelHeight = ControllerState.getInstance().getScreenWidth() * 3 / 5;
		forwardButton = (Button) rootView.findViewById(R.id.anaforwardBn);
        RelativeLayout.LayoutParams btnLayoutParams = (RelativeLayout.LayoutParams) forwardButton.getLayoutParams();
        btnHeight = btnPanelHeight/4;
        btnWidth = btnPanelHeight/4;
        btnLayoutParams.height = btnHeight;
        btnLayoutParams.width = btnWidth;
		reverseButton = (Button) rootView.findViewById(R.id.anareverseBn);
        btnLayoutParams = (RelativeLayout.LayoutParams) reverseButton.getLayoutParams();
        btnHeight = btnPanelHeight/4;
        btnWidth = btnPanelHeight/4;
        btnLayoutParams.height = btnHeight;
        btnLayoutParams.width = btnWidth;
        // The initial backgrounds follow the stored direction, so returning to this tab shows the
        // direction last chosen.
        if (ControllerState.getInstance().isAnalogForward()) {
            forwardButton.setBackgroundResource(R.drawable.anaforewardon);
            reverseButton.setBackgroundResource(R.drawable.anareverseoff);
        }
        else {
            forwardButton.setBackgroundResource(R.drawable.anaforwardoff);
            reverseButton.setBackgroundResource(R.drawable.anareverseon);
        }

        // Sends direction 1 with the last speed ratio, exponent and output level, so a direction
        // change takes effect at the current speed. Before any seek bar move, the ratio and level
        // are still 0.
        forwardButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                forwardButton.setBackgroundResource(R.drawable.anaforewardon);
                reverseButton.setBackgroundResource(R.drawable.anareverseoff);
                ControllerState.getInstance().setAnalogForward(true);
                if (ControllerState.getInstance().getCoder() != null)
                    ControllerState.getInstance().getCoder().sendThrottle(1, speedRatio, curveExponent, outputLevel);
            }
        });

        // Mirrors the forward button, sending direction 0 instead.
        reverseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                forwardButton.setBackgroundResource(R.drawable.anaforwardoff);
                reverseButton.setBackgroundResource(R.drawable.anareverseon);
                ControllerState.getInstance().setAnalogForward(false);
                if (ControllerState.getInstance().getCoder() != null)
                    ControllerState.getInstance().getCoder().sendThrottle(0, speedRatio, curveExponent, outputLevel);
            }
        });

        // car icon layout
        LinearLayout carLayout = (LinearLayout) rootView.findViewById(R.id.anacarLayout);

        // Car rows are a quarter of three quarters of two thirds of (screen height minus 100), in
        // integer steps. For 1080 by 1920 that gives 1820, 3640, 1213, 3639, 909 and then 227.
        // Since 648 is not greater than 681, the top and bottom get (227 minus 216) divided by 2,
        // which is 5. A 1440-pixel width gives 864, so the sides get (864 minus 681) divided by 2,
        // which is 91.
        btnPanelHeight = (ControllerState.getInstance().getScreenWidth());
        carHeight = ((ControllerState.getInstance().getScreenHeight()-100)*2/3 * 3 / 4) / 4;
        carPadding = 0;
        if (btnPanelHeight * 3 / 5 > carHeight * 3) {
            // Pad the left and right
            carPadding = (btnPanelHeight * 3 / 5 - carHeight * 3) / 2;
            carLayout.setPadding(carPadding, 0, carPadding, 0);
        } else {
            // Pad the top and bottom
            carPadding = (carHeight - btnPanelHeight * 3 / 5/ 3) / 2;
            carLayout.setPadding(0, carPadding, 0, carPadding);
        }

		// The stop button first shows the current power state.
		stopButton = (Button) rootView.findViewById(R.id.anastop);
        if( ControllerState.getInstance().isPowerOn() )
            stopButton.setBackgroundResource(R.drawable.soundstopon);
        else
            stopButton.setBackgroundResource(R.drawable.soundstopoff);
		// Pressing dims the button. Release acts only if the finger never left the rect captured
		// on ACTION_DOWN, and touch coordinates are shifted by the view's left and top to compare
		// in parent coordinates. The listener returns false, so the button's own handling still
		// runs.
		stopButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    stopTouchRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    stopButton.setAlpha(0.6f);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopButton.setAlpha(1.0f);
                    if (!stopTouchCancelled) {
                        // Toggles the power. Switching on creates the encoder on first use and
                        // starts it. Switching off stops the train and releases the engine
                        // sound.
                        if (!ControllerState.getInstance().isPowerOn()) {
                            ControllerState.getInstance().setPowerOn(true);
                            stopButton.setBackgroundResource(R.drawable.soundstopon);
                            // The encoder is built, initialised with the ControllerState activity
                            // and set to mode 1 only when none exists. The sound button and seek
                            // bar repeat this.
                            if (ControllerState.getInstance().getCoder() == null) {
                                ControllerState.getInstance().setCoder(new ESAudioCoderModule.Encoder());
                                ControllerState.getInstance().getCoder().init(ControllerState.getInstance().getActivity());
                                ControllerState.getInstance().getCoder().setMode(1);
                            }
                            ControllerState.getInstance().getCoder().start();
                        } else {
                            stopButton.setBackgroundResource(R.drawable.soundstopoff);
                            stopTrainAndReset();
                        }
                    } else {
                        stopTouchCancelled = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!stopTouchRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        stopButton.setAlpha(1.0f);
                        if (!stopTouchCancelled) {
                            stopTouchCancelled = true;
                        }
                    }
				}

				return false;
			}
		});

		//Set button
		soundButton = (Button) rootView.findViewById(R.id.anasound);
		// Uses the same press and cancel handling as the stop button. On release it ensures an
		// encoder exists, clears the pause-on-leave and auto-start flags, and opens
		// PlaySoundActivity with request code 20, which onActivityResult handles.
		soundButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View view, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    soundTouchRect = new Rect(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
                    soundButton.setAlpha(0.6f);
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
                    soundButton.setAlpha(1.0f);
                    if (!soundTouchCancelled) {
                        if (ControllerState.getInstance().getCoder() == null) {
                            ControllerState.getInstance().setCoder(new ESAudioCoderModule.Encoder());
                            ControllerState.getInstance().getCoder().init(ControllerState.getInstance().getActivity());
                            ControllerState.getInstance().getCoder().setMode(1);
                        }

                        ControllerState.getInstance().setPauseOnLeave(false);
                        Intent intent = new Intent(getActivity(), PlaySoundActivity.class);

                        intent.putExtra("MovingSound", movingSoundType);
                        ControllerState.getInstance().setAutoStart(false);
                        startActivityForResult(intent, 20);
                        getActivity().overridePendingTransition(R.anim.slide_in_up,R.anim.slide_out_up);
                    } else {
                        soundTouchCancelled = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (!soundTouchRect.contains(view.getLeft() + (int) event.getX(), view.getTop() + (int) event.getY())) {
                        soundButton.setAlpha(1.0f);
                        if (!soundTouchCancelled) {
                            soundTouchCancelled = true;
                        }
                    }
				}

				return false;
			}
		});
		
		//Set Speed Seek Bar
		speedSeekBar = (VerticalSeekBar) rootView.findViewById(R.id.verticalSeekbar);
        // The thumb is scaled to two fifths of (screen width minus 160), with integer division
        // before the cast. For a width of 1080, that is 920, then 184, then 368; an intrinsic
        // height of 92 gives a factor of 4.0.
        Drawable speedSliderDrawable = getResources().getDrawable(R.drawable.anathumb);
        float scaleFactor = (float) ((dccActivity.screenWidth - 160) / 5 * 2) / speedSliderDrawable.getIntrinsicHeight();
        speedSliderDrawable = scaleDrawable(speedSliderDrawable, scaleFactor);
        speedSeekBar.setThumb(speedSliderDrawable);
		speedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress is divided by 30 and raised to the exponent. The result is truncated to
                // 1/408 steps and mapped onto -90..90 degrees. Progress 15 with exponent 2 gives
                // 0.25, then 102 of 408, then -45 degrees. With exponent 0.5 it gives about 37
                // degrees.
                float newAngle = (int)(408 * Math.pow(progress/30.0, curveExponent)) / 408.0f * 180.0f + (-90);
                pointerImage.setPivotX(pointerImage.getWidth() / 2);
                pointerImage.setPivotY(pointerImage.getHeight());
                pointerImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                pointerImage.setRotation(newAngle);

                // The encoder is created on first use, exactly as the stop and sound
                // buttons do.
                if (ControllerState.getInstance().getCoder() == null) {
                    ControllerState.getInstance().setCoder(new ESAudioCoderModule.Encoder());
                    ControllerState.getInstance().getCoder().init(ControllerState.getInstance().getActivity());
                    ControllerState.getInstance().getCoder().setMode(1);
                }
                // The first move, with the power off and no sub-screen stop, switches the power on.
                // If no headset or Bluetooth route has been reported, the audio port error is shown.
                if( !ControllerState.getInstance().isPowerOn() & !ControllerState.getInstance().isStoppedFromSubScreen() ) {
                    ControllerState.getInstance().setPowerOn(true);
                    stopButton.setBackgroundResource(R.drawable.soundstopon);
                    ControllerState.getInstance().getCoder().start();
                    if (!ControllerState.getInstance().isAudioPortConnected())
                        showAudioPortError();
                }

				// A new player is made with the stored sound volume when none exists, for example
				// after stopTrainAndReset has discarded it.
				if (ControllerState.getInstance().getEngineSound() == null) {
					ControllerState.getInstance().setEngineSound(new SoundPlayer(ControllerState.getInstance().getSoundVolume()));
				}

				// The flag is cleared only after the power check above has read it. After a
				// sub-screen stop, the first move leaves the power off and the next move switches
				// it on.
				if ( ControllerState.getInstance().isStoppedFromSubScreen() ) {
					ControllerState.getInstance().setStoppedFromSubScreen(false);
				}

			    // Sounds are prepared and loaded once per engine sound. Type 0 loads no moving
			    // sound.
			    if  (soundStarted == false)
			    {
			    	soundStarted = true;

	    			// The player is released before loading, including right after it is created.
	    			ControllerState.getInstance().getEngineSound().release();

	        	    if (movingSoundType == 1)
	        	    	ControllerState.getInstance().getEngineSound().loadSounds("SL_", 7, getActivity());
	        	    else if (movingSoundType == 2)
	        	    	ControllerState.getInstance().getEngineSound().loadSounds("commuter_car_", 7, getActivity());
			    }
				
				if (ControllerState.getInstance().isAnalogForward())
				    throttleDirection = 1;
				else
				    throttleDirection = 0;
				// Every move sets the output state to 1 and sends the throttle. The speed ratio is
				// linear in progress, while the gain follows the curve. At progress 30 both are
				// 1.0 for any exponent; at progress 15 with exponent 2 they are 0.5 and 0.25.
				ControllerState.getInstance().getCoder().setOutputState(1);
				double gainLevel = Math.pow(progress/30.0f, curveExponent);
				speedRatio = progress/30.0;
				outputLevel = ControllerState.getInstance().getOutputLevel();
				ControllerState.getInstance().getCoder().sendThrottle(throttleDirection, speedRatio, curveExponent, outputLevel);
				ControllerState.getInstance().setGainLevel(gainLevel);
				if (ControllerState.getInstance().getEngineSound() != null) {
					// The engine-sound-running flag makes the stop at zero run once per return to zero;
					// update is sent first so the player ends at zero speed.
					if  (progress == 0)
					{
						if (ControllerState.getInstance().isEngineSoundRunning())
						{
							ControllerState.getInstance().setEngineSoundRunning(false);
							ControllerState.getInstance().getEngineSound().update( speedRatio, gainLevel, outputLevel, curveExponent );
							ControllerState.getInstance().getEngineSound().stop();
						}
					}
					else
					{					
						if (!ControllerState.getInstance().isEngineSoundRunning())
						{
							ControllerState.getInstance().setEngineSoundRunning(true);
						}
						
						ControllerState.getInstance().getEngineSound().update( speedRatio, gainLevel, outputLevel, curveExponent );
					}			
				}
			}
		});

		return rootView;
	}

    /**
     * Up and down change the index by one, clamped to 0..maxVolume, and write it to the music
     * stream with no flags. Both return true, and other keys return false. At the maximum, up
     * keeps the index and still rewrites the stream and bar.
     */
    public Boolean handleVolumeKey(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (currentVolume < maxVolume)
                currentVolume++;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            volumeBar.setProgress(currentVolume);
            updateVolumeTint();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (currentVolume > 0)
                currentVolume--;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
            volumeBar.setProgress(currentVolume);
            updateVolumeTint();
            return true;
        }
        return false;
    }
	
	/**
	 * Only request code 20 is handled. A null result or missing extra raises a
	 * NullPointerException that is caught, which skips the pointer reset. The pointer resets only
	 * when the extra equals "StopFromSoundAnalog".
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent resultIntent ) {
		switch (requestCode) {
			case 20:
				try {
					String callBack = resultIntent.getStringExtra("StopFromSoundAnalog");

					if (callBack.equals("StopFromSoundAnalog")) {
						resetPointer();
					}
				}
				catch (NullPointerException e) {}
				// Redraws the stop button for whatever power state holds on return.
				if( ControllerState.getInstance().isPowerOn() )
					stopButton.setBackgroundResource(R.drawable.soundstopon);
				else
					stopButton.setBackgroundResource(R.drawable.soundstopoff);
			break;

		}

	}


	@Override
	public void onResume() {
		super.onResume();
		// Both receivers are registered on every resume, as onPause unregisters them.
		// ACTION_HEADSET_PLUG is sticky, so registering delivers the current plug state at once
		// and sets the output text.
		getActivity().registerReceiver(headsetReceiver, headsetFilter);
		IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		getActivity().registerReceiver(bluetoothReceiver, bluetoothFilter);
	}
	
	/**
	 * Unregistering a receiver that is not registered throws, and the catch absorbs that.
	 */
	@Override
	public void onPause() {
		super.onPause();
        try {
            getActivity().unregisterReceiver(headsetReceiver);
            getActivity().unregisterReceiver(bluetoothReceiver);
        } catch (Exception e) {}

        // The train is stopped and the sub-screen stop cleared only when another tab replaces
        // this one.
        if (dccActivity.isNotAnalogMode) {
			// The encoder reference is dropped after the stop, so the next button or seek bar use
			// builds and initialises a fresh one.
			stopTrainAndReset();
			ControllerState.getInstance().setCoder(null);
			if ( ControllerState.getInstance().isStoppedFromSubScreen() ) {
				ControllerState.getInstance().setStoppedFromSubScreen(false);
			}
		}
	}

    /**
     * Only the references to the two bitmaps are cleared; they are not recycled here. The garbage
     * collector is then requested.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
            sourceBitmap = null;
        }
        if (scaledBitmap != null && !scaledBitmap.isRecycled()) {
            scaledBitmap = null;
        }
        System.gc();
    }

	/**
	 * State 0 reports the speaker and clears the audio-port flag. State 1 reports headphones. Any
	 * other value, including -1 for a missing extra, sets the flag but leaves the label unchanged.
	 * Only state 1 skips the Bluetooth query that follows.
	 */
	private class HeadsetReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
            boolean headsetPlugged = false;
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                if (state == 0) {
                    ControllerState.getInstance().setAudioPortConnected(false);
                } else {
                    ControllerState.getInstance().setAudioPortConnected(true);
                }

                switch (state) {
                    case 0:
                        audioRoute = 0;
                        audioOutputText.setText( getString( R.string.AudioOutput ) + " Speaker" );
                        audioOutputText.setTextColor(speakerColor);
                        break;
                    case 1:
                        audioRoute = 1;
                        audioOutputText.setText( getString( R.string.AudioOutput ) + " Headphones" );
                        audioOutputText.setTextColor(headphonesColor);
                        headsetPlugged = true;
                        break;
                    default:
                        System.out.println("I have no idea what the headset state is");
                }
            }

            // The profile proxy arrives asynchronously, so the Bluetooth result can replace the
            // speaker label after this method returns. On a device without Bluetooth,
            // getDefaultAdapter returns null, and the resulting exception is caught below.
            if (!headsetPlugged) {
                final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {

                    public void onServiceConnected(int profile, BluetoothProfile proxy) {
                        if (profile != BluetoothProfile.A2DP) {
                            return;
                        }
                        BluetoothA2dp a2dp = (BluetoothA2dp) proxy;
                        try {
                            // The proxy binds whenever the adapter is on, so the route is set
                            // only when an A2DP device is connected.
                            if (!a2dp.getConnectedDevices().isEmpty()) {
                                ControllerState.getInstance().setAudioPortConnected(true);
                                audioRoute = 2;
                                audioOutputText.setText(getString(R.string.AudioOutput) + " BluetoothA2DPOutput");
                                audioOutputText.setTextColor(headphonesColor);
                            }
                        } catch (Exception e) {
                            System.out.println("WHS Analog BluetoothAdapter");
                        }
                        // The proxy is closed after this single check, so each headset event binds
                        // a new one.
                        mBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dp);
                    }

                    public void onServiceDisconnected(int profile) {
                    }
                };
                try {
                    mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.A2DP);
                } catch (Exception e) {
                    System.out.println("WHS Catch: mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.A2DP)");
                }
            }
		}
	}

    /**
     * STATE_ON reports Bluetooth output and sets the audio-port flag even when no device is
     * connected. STATE_OFF falls back to headphones only when audioRoute is 1, and otherwise to
     * the speaker; audioRoute itself is left unchanged. The transitional states are ignored.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_ON:
                        ControllerState.getInstance().setAudioPortConnected(true);
                        audioRoute = 2;
                        audioOutputText.setText( getString( R.string.AudioOutput ) + " BluetoothA2DPOutput" );
                        audioOutputText.setTextColor(headphonesColor);
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        if (audioRoute == 1) {
                            ControllerState.getInstance().setAudioPortConnected(true);
                            audioOutputText.setText( getString( R.string.AudioOutput ) + " Headphones" );
                            audioOutputText.setTextColor(headphonesColor);
                        } else {
                            ControllerState.getInstance().setAudioPortConnected(false);
                            audioOutputText.setText( getString( R.string.AudioOutput ) + " Speaker" );
                            audioOutputText.setTextColor(speakerColor);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
