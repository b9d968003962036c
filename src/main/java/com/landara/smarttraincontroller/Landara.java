/*
 * Runs the turntable screen, where touching a road on the image sends that road's number to the
 * shared coder and flashes its frame. A touch becomes percent coordinates, selectTurn maps them to
 * a road from 1 to 24, and startTurn sends command (200, n) and loads two frames. startTransition
 * then starts a handler loop that plays the flash and keeps the image and turn buttons disabled
 * until the loop ends. The power button turns the shared power flag on and starts the coder, or
 * calls powerOff, which halts trains, playback threads and the selected music track. All state
 * lives in the ControllerState singleton, which every method reads and writes. onPause pauses
 * running sound unless back or close cleared pauseOnLeave, onResume restarts what onPause paused,
 * and a headset receiver registered between them keeps the audio-port flag current.
 */
package com.landara.smarttraincontroller;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Turntable control screen. Touching a road on the image sends its command and flashes its frame.
 * The power button switches the track signal on and off.
 */
public class Landara extends AppCompatActivity
{
    private TextView backTitle;
    private TextView backText;
    private IntentFilter headsetFilter;
    private Landara.HeadsetReceiver headsetReceiver;
    private AudioManager audioManager;
    private ImageView backImage;
    private ImageView turnImage;
    private TransitionDrawable turnTransition;
    /**
     * Holds two frames: index 0 is always turn1 and index 1 is the chosen road's frame. startTurn
     * replaces both before each startTransition.
     */
    private Drawable[] turnFrames = new Drawable[2];
    /**
     * Counts the flash steps from 0 to 4. animationThread raises it, and handleMessage sets it
     * back to 0 after step 4.
     */
    private int turnStep = 0;
    /**
     * Filled by getLocationOnScreen in onCreate and subtracted from each touch point in the
     * image's touch listener before it is scaled to percent.
     */
    final int[] imageLocation = new int[2];
    /**
     * The last road selected, from 1 to 24. It is 0 until one is chosen.
     */
    private int currentTurn = 0;
    private Button leftTurnButton;
    private Button rightTurnButton;
    private Button powerButton;
    private Button closeButton;
    /**
     * The power button's bounds in its parent's coordinates, saved on ACTION_DOWN and tested on
     * ACTION_MOVE.
     */
    private Rect touchBounds;
    /**
     * Set when a finger slides off the power button, so that the next ACTION_UP is ignored and
     * does not toggle power.
     */
    private boolean pendingCancel;
    private int screenWidth;
    private int screenHeight;

    /**
     * Maps a point given as percent of the image (0 to 100 on each axis) to one road. Each road
     * has a fixed box of x and y ranges. For example, (50, 15) falls in road 1's box (x 47 to 53,
     * y 11 to 24), so startTurn(1) runs. A point outside every box does nothing.
     */
    private void selectTurn(int xpos, int ypos)
    {
        // The power check comes first, so any touch while power is off opens the dialog, even one
        // that misses every road.
        if(!ControllerState.getInstance().isPowerOn())
            showPowerOnRequired();
        else if(ypos <= 24 & ypos >= 11 & xpos >= 47 & xpos <= 53)
            startTurn(1);
        else if(ypos <= 25 & ypos >= 13 & xpos >= 54 & xpos <= 62)
            startTurn(2);
        else if(ypos <= 28 & ypos >= 15 & xpos >= 62 & xpos <= 70)
            startTurn(3);
        else if(ypos <= 33 & ypos >= 22 & xpos >= 67 & xpos <= 77)
            startTurn(4);
        else if(ypos <= 37 & ypos >= 30 & xpos >= 69 & xpos <= 81)
            startTurn(5);
        else if(ypos <= 46 & ypos >= 40 & xpos >= 74 & xpos <= 85)
            startTurn(6);
        else if(ypos <= 54 & ypos >= 50 & xpos >= 76 & xpos <= 85)
            startTurn(7);
        else if(ypos <= 65 & ypos >= 59 & xpos >= 74 & xpos <= 85)
            startTurn(8);
        else if(ypos <= 75 & ypos >= 66 & xpos >= 71 & xpos <= 81)
            startTurn(9);
        else if(ypos <= 83 & ypos >= 76 & xpos >= 67 & xpos <= 75)
            startTurn(10);
        else if(ypos <= 88 & ypos >= 77 & xpos >= 62 & xpos <= 69)
            startTurn(11);
        else if(ypos <= 91 & ypos >= 82 & xpos >= 55  & xpos <= 60)
            startTurn(12);
        else if(ypos <= 91 & ypos >= 82 & xpos >= 48 & xpos <= 52)
            startTurn(13);
        else if(ypos <= 91 & ypos >= 81 & xpos >= 39 & xpos <= 43)
            startTurn(14);
        else if(ypos <= 87 & ypos >= 76 & xpos >= 30 & xpos <= 38)
            startTurn(15);
        else if(ypos <= 82 & ypos >= 71 & xpos >= 24 & xpos <= 32)
            startTurn(16);
        else if(ypos <= 74 & ypos >= 66 & xpos >= 19 & xpos <= 28)
            startTurn(17);
        else if(ypos <= 66 & ypos >= 59 & xpos >= 15 & xpos <= 25)
            startTurn(18);
        else if(ypos <= 54 & ypos >= 50 & xpos >= 14 & xpos <= 25)
            startTurn(19);
        else if(ypos <= 45 & ypos >= 39 & xpos >= 15 & xpos <= 25)
            startTurn(20);
        else if(ypos <= 39 & ypos >= 30 & xpos >= 19 & xpos <= 29)
            startTurn(21);
        else if(ypos <= 32 & ypos >= 22 & xpos >= 24 & xpos <= 32)
            startTurn(22);
        else if(ypos <= 27 & ypos >= 16 & xpos >= 31 & xpos <= 38)
            startTurn(23);
        else if(ypos <= 24 & ypos >= 15 & xpos >= 39 & xpos <= 45)
            startTurn(24);
    }

    private void startTurn(int turn)
    {
        // Every road n from 1 to 24 follows the same steps: it sends command (200, n), animates
        // from turn1 to turn(n+1), and records n as currentTurn. Any other value does nothing.
        switch(turn)
        {
            case 1:
            {
                //Road 1 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 1);

                // getDrawable(int) is the older Resources overload that takes no theme. Both
                // frames must be set before startTransition, because it reads turnFrames.
                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn2);

                startTransition();

                currentTurn = 1;

                break;
            }

            case 2:
            {
                //Road 2 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 2);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn3);

                startTransition();

                currentTurn = 2;

                break;
            }

            case 3:
            {
                //Road 3 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 3);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn4);

                startTransition();

                currentTurn = 3;

                break;
            }

            case 4:
            {
                //Road 4 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 4);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn5);

                startTransition();

                currentTurn = 4;

                break;
            }

            case 5:
            {
                //Road 5 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 5);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn6);

                startTransition();

                currentTurn = 5;

                break;
            }

            case 6:
            {
                //Road 6 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 6);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn7);

                startTransition();

                currentTurn = 6;

                break;
            }

            case 7:
            {
                //Road 7 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 7);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn8);

                startTransition();

                currentTurn = 7;

                break;
            }

            case 8:
            {
                //Road 8 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 8);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn9);

                startTransition();

                currentTurn = 8;

                break;
            }

            case 9:
            {
                //Road 9 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 9);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn10);

                startTransition();

                currentTurn = 9;

                break;
            }

            case 10:
            {
                //Road 10 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 10);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn11);

                startTransition();

                currentTurn = 10;

                break;
            }

            case 11:
            {
                //Road 11 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 11);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn12);

                startTransition();

                currentTurn = 11;

                break;
            }

            case 12:
            {
                //Road 12 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 12);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn13);

                startTransition();

                currentTurn = 12;

                break;
            }

            case 13:
            {
                //Road 13 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 13);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn14);

                startTransition();

                currentTurn = 13;

                break;
            }

            case 14:
            {
                //Road 14 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 14);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn15);

                startTransition();

                currentTurn = 14;

                break;
            }

            case 15:
            {
                //Road 15 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 15);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn16);

                startTransition();

                currentTurn = 15;

                break;
            }

            case 16:
            {
                //Road 16 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 16);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn17);

                startTransition();

                currentTurn = 16;

                break;
            }

            case 17:
            {
                //Road 17 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 17);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn18);

                startTransition();

                currentTurn = 17;

                break;
            }

            case 18:
            {
                //Road 18 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 18);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn19);

                startTransition();

                currentTurn = 18;

                break;
            }

            case 19:
            {
                //Road 19 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 19);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn20);

                startTransition();

                currentTurn = 19;

                break;
            }

            case 20:
            {
                //Road 20 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 20);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn21);

                startTransition();

                currentTurn = 20;

                break;
            }

            case 21:
            {
                //Road 21 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 21);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn22);

                startTransition();

                currentTurn = 21;

                break;
            }

            case 22:
            {
                //Road 22 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 22);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn23);

                startTransition();

                currentTurn = 22;

                break;
            }

            case 23:
            {
                //Road 23 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 23);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn24);

                startTransition();

                currentTurn = 23;

                break;
            }

            case 24:
            {
                //Road 24 selected
                ControllerState.getInstance().getCoder().sendCommand(200, 24);

                turnFrames[0] = getResources().getDrawable(R.drawable.turn1);
                turnFrames[1] = getResources().getDrawable(R.drawable.turn25);

                startTransition();

                currentTurn = 24;

                break;
            }

            // selectTurn passes only values from 1 to 24, so from that path this branch is never
            // taken.
            default:
            {
                break;
            }
        }
    }

    /**
     * Builds a new transition from the current frames and starts the flash loop. It also locks the
     * image and the turn buttons until handleMessage unlocks them after the fourth step.
     */
    private void startTransition()
    {
        // The field is replaced on every call, and handleMessage always acts on this field, so the
        // loop animates the latest pair of frames.
        turnTransition = new TransitionDrawable(turnFrames);

        // View.setBackground exists from API 16. Below that, the loop still runs and the controls
        // are still locked and unlocked, but the image background does not change.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            turnImage.setBackground(turnTransition);

        // post runs animationThread's run method on the handler's looper. The Thread object is
        // only used as a Runnable and is never started.
        animationHandler.post(animationThread);

        // A disabled view gets no OnTouchListener calls, so no second road can be chosen while the
        // flash plays. The turn buttons are disabled for the same span.
        turnImage.setEnabled(false);
        leftTurnButton.setEnabled(false);
        rightTurnButton.setEnabled(false);
    }

    /**
     * Halts every train, turns power off, ends the playback threads and rewinds the selected music
     * track. The power button calls it when power is on.
     */
    private void powerOff()
    {
        // Each known train address gets the same command with fixed values. Its type comes from
        // the parallel list at the same index.
        for(int i = 0; i < ControllerState.getInstance().getTrainAddresses().size(); i++)
        {
            int address = ControllerState.getInstance().getTrainAddresses().get(i);
            int addressType = 1;

            // The address type stays 1 unless getTrainAddressTypes has an entry i.
            if(ControllerState.getInstance().getTrainAddressTypes().size() > i)
                addressType = ControllerState.getInstance().getTrainAddressTypes().get(i);

            // The null check covers only this send. A null coder skips the train commands and the
            // loop still runs to the end.
            if(ControllerState.getInstance().getCoder() != null)
                ControllerState.getInstance().getCoder().sendCommand(address, addressType, (char)0, (char)38528, (char)17456, (char)7456);
        }

        // The power flag, playback state and coder are changed only when power was on, so a second
        // call leaves them alone.
        if(ControllerState.getInstance().isPowerOn())
        {
            ControllerState.getInstance().setPowerOn(false);
            ControllerState.getInstance().getCoder().setPlaybackState(0);

            if(ControllerState.getInstance().getCoder() != null)
                ControllerState.getInstance().getCoder().stop();
        }

        //Stop the playback threads
        for(int i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++)
        {
            // A null slot means no thread is playing on that channel.
            if(ControllerState.getInstance().getPlayThreads()[i] != null)
            {
                // The channel's playing flag is cleared before its thread is interrupted. Nulling
                // the slot afterwards makes the loops in onPause and onResume skip this channel.
                ControllerState.getInstance().getChannels()[i].setPlaying(false);
                ControllerState.getInstance().getPlayThreads()[i].interrupt();
                ControllerState.getInstance().getPlayThreads()[i] = null;
            }
        }

        // A negative index means no track is selected, and the track reset is skipped.
        int selected = ControllerState.getInstance().getSelectedTrack();
        if(selected >= 0)
        {
            // The elapsed time is reset to 0:00 and the remaining time to the full duration, so
            // the track shows as unplayed.
            ControllerState.getInstance().getMusicTracks().get(selected).setElapsedMinutes("0");
            ControllerState.getInstance().getMusicTracks().get(selected).setElapsedSeconds("00");

            int duration = Integer.valueOf(ControllerState.getInstance().getMusicTracks().get(selected).getDurationSeconds());

            // The duration is split by 60 into minutes and two-digit seconds. For example,
            // 135 gives "2" and "15", and 7 gives "0" and "07". Integer.valueOf throws on a
            // non-numeric duration.
            ControllerState.getInstance().getMusicTracks().get(selected).setRemainingMinutes(
                    String.valueOf(duration / 60));

            ControllerState.getInstance().getMusicTracks().get(selected).setRemainingSeconds(
                    String.format("%02d", duration % 60));

            ControllerState.getInstance().getMusicTracks().get(selected).setPositionSeconds(0);

            // reset puts the media player back in its idle state, so the track must be prepared
            // again before it can play.
            if(ControllerState.getInstance().getMediaPlayer() != null)
                ControllerState.getInstance().getMediaPlayer().reset();

            if(ControllerState.getInstance().getMusicThread().isAlive())
            {
                ControllerState.getInstance().getMusicThread().interrupt();
                ControllerState.getInstance().setMusicThread(null);
                // A fresh unstarted Thread keeps getMusicThread() non-null, so the isAlive check on a
                // later power-off still works.
                ControllerState.getInstance().setMusicThread(new Thread());
            }
        }

        // The flag is set on every call, whether or not power was on before.
        ControllerState.getInstance().setStoppedFromSubScreen(true);
    }

    /**
     * Shows a one-button dialog telling the user to check the audio port. The power button calls
     * it after turning power on when isAudioPortConnected is false.
     */
    private void showAudioPortError()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.AudioPortError);
        dialog.setMessage(getString(R.string.AudioPortErrorMsg));
        dialog.setButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Shows a one-button dialog telling the user to turn power on. selectTurn and both turn
     * buttons call it when power is off.
     */
    private void showPowerOnRequired()
    {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(R.string.LandaraOn);
        dialog.setMessage(getString(R.string.LandaraOnMsg));
        dialog.setButton("OK", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Handles the buttons by comparing v with each view looked up by id. The checks are separate
     * ifs rather than an else chain, so all of them run.
     */
    public void LandaraButtonEvent(View v)
    {
        if(v == findViewById(R.id.LandaraBackBtn))
        {
            // Clearing pauseOnLeave before finish means the onPause that follows leaves the sound
            // running. Leaving any other way pauses it.
            ControllerState.getInstance().setPauseOnLeave(false);

            finish();
        }

        if(v == findViewById(R.id.LandaraCloseBtn))
        {
            // Close differs from back only in setting RESULT_OK before finishing.
            setResult(RESULT_OK, null);
            ControllerState.getInstance().setPauseOnLeave(false);

            //Close the activity
            finish();
        }

        if(v == findViewById(R.id.LandaraRightTurnBtn))
        {
            //Check if the sound system is turned on
            if (!ControllerState.getInstance().isPowerOn())
            {
                showPowerOnRequired();

                return;
            }

            // The turn buttons use the same command code as the roads. Right sends 0 and left
            // sends -1, while roads send 1 to 24.
            ControllerState.getInstance().getCoder().sendCommand(200, 0);
        }

        if(v == findViewById(R.id.LandaraLeftTurnBtn))
        {
            //Check if the sound system is turned on
            if (!ControllerState.getInstance().isPowerOn())
                showPowerOnRequired();
            else
                ControllerState.getInstance().getCoder().sendCommand(200, -1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Each view below is looked up in this layout, so setContentView must run first.
        setContentView(R.layout.activity_landara);

        //Keep the screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The screen size comes from the shared state and is used for the turn-button margins.
        screenWidth = ControllerState.getInstance().getScreenWidth();
        screenHeight = ControllerState.getInstance().getScreenHeight();

        //Format UI and TextViews
        backImage = (ImageView)findViewById(R.id.LandaraBackImage);
        Drawable backIcon = getResources().getDrawable(R.drawable.keyboard_arrow_left);
        // LightingColorFilter multiplies each color channel by 0 and then adds the given color.
        // Every pixel of the icon becomes that blue and keeps its own alpha.
        backIcon.setColorFilter(new LightingColorFilter(0, 0xFF2F6FA6));
        backImage.setImageDrawable(backIcon);

        backTitle = (TextView)findViewById(R.id.LandaraBackTitle);
        backTitle.setText(R.string.LandaraBackTitle);

        //Create the headset receiver and filter settings
        headsetReceiver = new HeadsetReceiver();
        headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);

        //Set up the turntable image
        turnImage = (ImageView)findViewById(R.id.LandaraImage);
        // Weight 1 with MATCH_PARENT lets the image share the free space of its LinearLayout with
        // its weighted siblings.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1;
        turnImage.setLayoutParams(params);
        // This runs in onCreate, before the first layout pass, and the result is kept for every
        // later touch.
        turnImage.getLocationOnScreen(imageLocation);
        turnImage.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                int x = (int)event.getX();
                int y = (int)event.getY();

                // The offset point is scaled to whole percent of the view's size, and integer
                // division drops any fraction. With imageLocation at (0, 0), a touch at x 540 on a
                // 1080-pixel image gives 50.
                int relativeX = ((x - imageLocation[0]) * 100) / turnImage.getWidth();
                int relativeY = ((y - imageLocation[1]) * 100) / turnImage.getHeight();

                selectTurn(relativeX, relativeY);

                // The touch listener runs selectTurn for each event it receives.
                return false;
            }
        });

        backText = (TextView)findViewById(R.id.LandaraBackText);
        backText.setText(R.string.BackOperating);

        closeButton = (Button)findViewById(R.id.LandaraCloseBtn);
        closeButton.setText(R.string.Close);

        //Left Turn Button
        leftTurnButton = (Button)findViewById(R.id.LandaraLeftTurnBtn);
        LinearLayout.LayoutParams paramLT = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The margins scale with screenWidth. For example, 840 gives 140 px on the inner side and
        // 120 px at the bottom.
        paramLT.setMargins(0, 0, screenWidth / 6, screenWidth / 7);
        paramLT.weight = 1;
        leftTurnButton.setLayoutParams(paramLT);

        //Right Turn Button
        rightTurnButton = (Button)findViewById(R.id.LandaraRightTurnBtn);
        LinearLayout.LayoutParams paramRT = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // This mirrors the left button: the same weight and bottom margin, with the sixth-of-width
        // gap on the left side.
        paramRT.setMargins(screenWidth / 6, 0, 0, screenWidth / 7);
        paramRT.weight = 1;
        rightTurnButton.setLayoutParams(paramRT);

        powerButton = (Button)findViewById(R.id.LandaraPowerBtn);
        // The first background matches the shared power state, which may already be on when the
        // screen opens.
        if(ControllerState.getInstance().isPowerOn())
            powerButton.setBackgroundResource(R.drawable.soundstopon);
        else
            powerButton.setBackgroundResource(R.drawable.soundstopoff);

        powerButton.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if(event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // On ACTION_DOWN, the bounds are saved in the parent's coordinates and the
                    // button dims to 60 percent alpha as press feedback.
                    touchBounds = new Rect(v.getLeft(), v.getTop(),
                            v.getRight(), v.getBottom());

                    powerButton.setAlpha(0.6f);
                }
                else if(event.getAction() == MotionEvent.ACTION_UP)
                {
                    // If the finger left the button, ACTION_UP only clears the flag. The alpha was
                    // already restored when the finger moved out.
                    if(pendingCancel)
                        pendingCancel = false;
                    else
                    {
                        powerButton.setAlpha(1.0f);

                        // The UP event toggles power. When on it powers off; otherwise it turns
                        // power on and starts the coder. It then warns when isAudioPortConnected is false,
                        // which the headset receiver sets on an unplug broadcast.
                        if(ControllerState.getInstance().isPowerOn())
                        {
                            powerButton.setBackgroundResource(R.drawable.soundstopoff);
                            powerOff();
                        }
                        else
                        {
                            powerButton.setBackgroundResource(R.drawable.soundstopon);
                            ControllerState.getInstance().setPowerOn(true);
                            // The coder is started after the power flag is set, which is the
                            // reverse of powerOff, where the flag is cleared before the coder
                            // stops.
                            ControllerState.getInstance().getCoder().start();

                            //Check for a connected audio port
                            if(!ControllerState.getInstance().isAudioPortConnected())
                                showAudioPortError();
                        }
                    }
                }
                else if(event.getAction() == MotionEvent.ACTION_MOVE)
                {
                    // Event coordinates are relative to the button, so adding its left and top
                    // puts them in the same space as touchBounds. For example, on a button with
                    // left 100 and width 200, a finger at x = -10 tests 90, which lies outside 100
                    // to 300 and cancels the press.
                    boolean rectTest = touchBounds.contains(
                            v.getLeft() + (int)event.getX(),
                            v.getTop() + (int)event.getY()
                    );

                    if (!rectTest)
                    {
                        powerButton.setAlpha(1.0f);
                        pendingCancel = true;
                    }
                }

                return false;
            }
        });
    }

    /**
     * The handler runs one step of the flash. No Looper is passed, so it uses the looper of the
     * thread that creates the activity, and the view calls here run on that thread.
     */
    Handler animationHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // Odd steps play the transition forward from turn1 to the road frame, and even steps
            // play it back. Steps 1 to 4 give two flashes that end on turn1.
            if(msg.arg1 % 2 == 0)
                turnTransition.reverseTransition(msg.arg2);
            else
                turnTransition.startTransition(msg.arg2);

            // Steps 1 to 3 schedule the next step after arg2 ms. Step 4 ends the loop, about 1200
            // ms after the first step.
            if(turnStep < 4)
                animationHandler.postDelayed(animationThread, msg.arg2);
            else
            {
                // The counter must go back to 0 so that the next startTransition begins again at
                // step 1.
                turnStep = 0;

                turnImage.setEnabled(true);
                leftTurnButton.setEnabled(true);
                rightTurnButton.setEnabled(true);
            }

            return false;
        }
    });

    /**
     * Each run sends one step message to animationHandler. startTransition posts it once, and
     * handleMessage posts it again for each step up to step 4.
     */
    Thread animationThread = new Thread(new Runnable()
    {
        public void run()
        {
            Message msg = animationHandler.obtainMessage();
            // The pre-increment makes the first message carry 1, an odd step, so the loop begins
            // with a forward transition.
            msg.arg1 = ++turnStep;
            // The same 300 ms is used for the transition's length and for the delay before the
            // next step.
            msg.arg2 = 300;

            animationHandler.sendMessage(msg);
        }
    });

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Every key is reported as not handled, and the superclass handling is skipped.
        return false;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // The empty catch lets onPause carry on in that case.
        try
        {
            //Unregister headset receiver on exit
            unregisterReceiver(headsetReceiver);
        }
        catch(Exception e)
        {

        }

        //Check if the sound pauses on leaving
        if(ControllerState.getInstance().isPauseOnLeave())
        {
            // Sound is paused only when power is on. Otherwise nothing is marked, and onResume
            // restarts nothing.
            if (ControllerState.getInstance().isPowerOn())
            {
                // Sound paused marks that this pause stopped the sound. onResume restarts the
                // coder, engine sound and tracks only when it is set.
                ControllerState.getInstance().setSoundPaused(true);
                ControllerState.getInstance().getCoder().stop();

                if (ControllerState.getInstance().getEngineSound() != null)
                    ControllerState.getInstance().getEngineSound().pause();

                //Pause the playing tracks
                for(int i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++)
                {
                    if(ControllerState.getInstance().getPlayThreads()[i] != null)
                    {
                        // Each active channel is marked as paused before its track pauses.
                        // onResume clears the same marks.
                        ControllerState.getInstance().getPausedChannels()[i] = true;
                        ControllerState.getInstance().getChannels()[i].getTrack().pause();
                    }
                }

                //Check if the media player is running
                if(ControllerState.getInstance().getMediaPlayer().isPlaying())
                {
                    //Pause the system
                    ControllerState.getInstance().getMediaPlayer().pause();
                    ControllerState.getInstance().getCoder().setPlaybackState(0);
                    ControllerState.getInstance().setMusicPaused(true);
                }
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered on every resume, as onPause unregisters it.
        registerReceiver(headsetReceiver, headsetFilter);

        // Every resume sets pauseOnLeave to true. Only the back and close buttons clear it, just
        // before they finish.
        ControllerState.getInstance().setPauseOnLeave(true);

        //Check if the sound was paused
        if(ControllerState.getInstance().isSoundPaused())
        {
            // The mark is cleared first, so a resume without another pause restarts nothing.
            ControllerState.getInstance().setSoundPaused(false);
            ControllerState.getInstance().getCoder().start();

            if (ControllerState.getInstance().getEngineSound() != null)
                ControllerState.getInstance().getEngineSound().resume();

            //Resume the paused tracks
            for(int i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++)
            {
                if(ControllerState.getInstance().getPlayThreads()[i] != null)
                {
                    // Only channels whose play thread still exists are resumed. powerOff nulls the
                    // slots of stopped channels.
                    ControllerState.getInstance().getPausedChannels()[i] = false;
                    ControllerState.getInstance().getChannels()[i].getTrack().play();
                }
            }

            //Check if there are any override sounds
            if(ControllerState.getInstance().isMusicPaused())
            {
                ControllerState.getInstance().setMusicPaused(false);
                ControllerState.getInstance().getMediaPlayer().start();
                // Setting the playback state to 1 mirrors the 0 set when onPause paused the music.
                ControllerState.getInstance().getCoder().setPlaybackState(1);
            }
        }
    }

    /**
     * Updates the shared audio-port flag from headset plug broadcasts. onResume registers it,
     * onPause unregisters it, and the power button reads the flag it sets.
     */
    private class HeadsetReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            // The action is checked even though the filter matches only headset plug, so any other
            // intent leaves the flag unchanged.
            if(intent.getAction().equals(Intent.ACTION_HEADSET_PLUG))
            {
                // A state of 0 clears audioPortConnected. Any other value, including a missing extra (-1),
                // sets it.
                if(intent.getIntExtra("state", -1) == 0)
                    ControllerState.getInstance().setAudioPortConnected(false);
                else
                    ControllerState.getInstance().setAudioPortConnected(true);
            }
        }
    }
}
