package com.landara.smarttraincontroller;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.ArrayList;

public class DccFragment extends android.support.v4.app.Fragment {
    /**
     * Starting value for repeatIntervalMs, used until bindDccView replaces it.
     */
    private static final int REPEAT_SPEED_CMD = 500;
    // Header and scroller containers
    LinearLayout headerRow;
    LinearLayout controlsLayout;
    // Function rows
    LinearLayout directionRow;
    LinearLayout functionLayout1;
    LinearLayout functionLayout2;
    LinearLayout functionLayout3;
    LinearLayout accessoryRow;
    LinearLayout functionLayout5;
    LinearLayout extraRow1;
    LinearLayout extraRow2;
    LinearLayout extraRow3;
    LinearLayout extraRow4;
    LinearLayout extraRow5;
    LinearLayout extraRow6;
    LinearLayout extraRow7;
    // Function buttons
    private Button actionButtonU;
    private Button actionButtonV;
    private Button actionButtonW;
    private Button actionButtonX;
    private Button actionButtonY;
    private Button actionButtonZ;
    private Button functionButton6;
    private Button functionButton7;
    private Button functionButton8;
    private Button functionButton9;
    private Button functionButton10;
    private Button functionButton11;
    private Button functionButton12;
    // Function name views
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
    // Function label views
    private TextView functionLabel02;
    private TextView functionLabel13;
    private TextView functionLabel22;
    private TextView functionLabel32;
    private TextView functionLabel42;
    private TextView functionLabel52;
    private TextView functionLabel6;
    private TextView functionLabel7;
    private TextView functionLabel8;
    private TextView functionLabel9;
    private TextView functionLabel10;
    private TextView functionLabel11;
    private TextView functionLabel12;
    private DccActivity dccActivity;
    private TextView landTitle;
    private LinearLayout detailRowA;
    private LinearLayout detailRowB;
    private Button confirmButton;
    private ArrayList<Button> buttonListA;
    private ArrayList<Button> buttonListB;
    private ArrayList<SeekBar> speedBars;
    private int repeatIntervalMs = REPEAT_SPEED_CMD;

    /**
     * Stops every running loco and clears the selected train's drive state. It then resets the
     * controls, deactivates each paged train, and, if the controller was ready, stops the listener
     * and closes the connection.
     */
    private void stopAllLocos() {
        // Only stop locomotives that currently have an active play thread
        for (int i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++) {
            if (ControllerState.getInstance().getPlayThreads()[i] != null) {
                ControllerState.getInstance().getChannels()[i].setRunning(false);
                ControllerState.getInstance().getPlayThreads()[i].interrupt();
                ControllerState.getInstance().getPlayThreads()[i] = null;
            }
        }

        // Reset the currently selected train (if active) to a stopped state
        int selectedTrainIndex = ControllerState.getInstance().getSelectedTrain();
        // A negative selected index means no train is selected, so the per-train reset and the
        // worker thread replacement are both skipped.
        if (selectedTrainIndex >= 0) {
            // Speed and function codes are stored as strings, "0" and "00", not as numbers.
            ControllerState.getInstance().getTrains().get(selectedTrainIndex).setSpeedCode("0");
            ControllerState.getInstance().getTrains().get(selectedTrainIndex).setFunctionCode("00");
            int directionCodeValue = Integer.valueOf(ControllerState.getInstance().getTrains().get(selectedTrainIndex).getDirectionCode());
            // The direction code is split into a base-60 pair, e.g. 125 gives high "2" and low
            // "05" (125 / 60 = 2, 125 % 60 = 5, padded to two digits). Integer.valueOf throws
            // NumberFormatException if the stored code is not a plain integer.
            ControllerState.getInstance().getTrains().get(selectedTrainIndex).setAddressHigh(String.valueOf(directionCodeValue / 60));
            ControllerState.getInstance().getTrains().get(selectedTrainIndex).setAddressLow(String.valueOf(String.format("%02d", directionCodeValue % 60)));
            ControllerState.getInstance().getTrains().get(selectedTrainIndex).setSpeed(0);
            // Stop any media player audio currently being used (if any)
            if (ControllerState.getInstance().getMediaPlayer() != null) {
                ControllerState.getInstance().getMediaPlayer().reset();
            }
            // Replace the worker thread with a fresh one
            if (ControllerState.getInstance().getThread().isAlive()) {
                ControllerState.getInstance().getThread().interrupt();
                ControllerState.getInstance().setThread(null);
                ControllerState.getInstance().setThread(new Thread());
            }
        }

        // Controls are reset after the train state is zeroed and before the paged trains are
        // notified.
        resetControls();

        // Notify the listener for each paged loco and deactivate it
        for (int pageIndex = 0; pageIndex < dccActivity.dccTrainPageIndex.size(); pageIndex++) {
            int actualIndex = dccActivity.dccTrainPageIndex.get(pageIndex);
            if (dccActivity.trainList[actualIndex] != null) {
                if (ControllerState.getInstance().getListener() != null) {
                    // The command is only sent when a listener exists. The train is marked
                    // inactive either way.
                    ControllerState.getInstance().getListener().sendCommand(actualIndex, dccActivity.trainList[actualIndex].getAddress(), '\0', '\u9680', '\u4430', '\u1d20');
                }
                dccActivity.trainList[actualIndex].setActive(false);
            }
        }

        // If the controller is ready, clear the flag and shut down the listener
        if (ControllerState.getInstance().isReady()) {
            ControllerState.getInstance().setReady(false);
            if (ControllerState.getInstance().getListener() != null) {
                // The level is set to 0 before the listener is stopped.
                ControllerState.getInstance().getListener().setLevel(0);
                ControllerState.getInstance().getListener().stop();
                // Close the connection if one is open
                if (ControllerState.getInstance().getConnection() != null) {
                    ControllerState.getInstance().getConnection().close();
                    ControllerState.getInstance().setConnection(null);
                }
            }
        }
    }

    /**
     * The dialog reference is final so the OK listener can dismiss the same dialog it belongs to.
     */
    private void showAudioPortError() {
        // Simple alert dialog reporting an audio port error
        final AlertDialog dialog = new AlertDialog.Builder(c()).create();
        dialog.setTitle(R.string.AudioPortError);
        dialog.setMessage(a(R.string.AudioPortErrorMsg));
        dialog.setButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void bindDccView(View root) {
        // New lists are created on every bind, so any buttons or bars held from an earlier bind
        // are dropped.
        buttonListA = new ArrayList<>();
        buttonListB = new ArrayList<>();
        speedBars = new ArrayList<>();

        // Replaces the REPEAT_SPEED_CMD default with a value tied to screen height. The multiply
        // happens before the integer divide, so 1080 gives 1080 * 9 / 20 = 486, with any remainder
        // dropped.
        repeatIntervalMs = dccActivity.screenHeight * 9 / 20;

        landTitle = (TextView) root.findViewById(R.id.dcclandtitle);
        // The title shows the number of paged trains between the two string resources.
        landTitle.setText(a(R.string.Locomotive) + dccActivity.dccTrainPageIndex.size() + a(R.string.Locomotive1));
        confirmButton = (Button) root.findViewById(R.id.DccLandStopBtn);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset all speed bars and button states to default when stopping globally
                for (int i = 0; i < speedBars.size(); i++) {
                    buttonListA.get(i).setBackgroundResource(R.drawable.dcclandbuttonbg_2);
                    buttonListA.get(i).setTextColor(Color.BLACK);
                    buttonListB.get(i).setBackgroundResource(R.drawable.dcclandbuttonbg);
                    buttonListB.get(i).setTextColor(0xFF0B0BBE);
                    speedBars.get(i).setProgress(0);
                }
                stopAllLocos();
            }
        });

        detailRowA = (LinearLayout) root.findViewById(R.id.DccLandRow_1);
        detailRowB = (LinearLayout) root.findViewById(R.id.DccLandRow_2);

        // Build loco cards for all paged trains, alternating between the two rows
        for (int i = 0; i < dccActivity.dccTrainPageIndex.size(); i++) {

            // Even positions go to row A and odd positions to row B. For example, 5 paged trains
            // put cards 0, 2 and 4 in row A and cards 1 and 3 in row B.
            int rowIndex = i % 2; // Alternate between 2 rows (0/1)
            // dccTrainPageIndex holds indexes into trainList, not positions in the page.
            int listIndex = dccActivity.dccTrainPageIndex.get(i);
            // Kind 3 is used when the trainList slot for this page is null.
            int kindValue = 3;
            if (dccActivity.trainList[listIndex] != null) {
                kindValue = dccActivity.trainList[listIndex].getKind();
            }
            switch (rowIndex) {

                case 0:
                    addLocoCard(detailRowA, kindValue);

                    break;
                case 1:
                    addLocoCard(detailRowB, kindValue);

                    break;
            }

        }

    }

    /**
     * Fills in function rows for one train. safetyLevels is read in step with functionKinds, so it
     * must be at least as long. trainList[trainNumber] is dereferenced without a null check. Each
     * row reads the names and states lists at its kind's index, so those lists must reach that
     * index.
     */
    private void setupFunctions(View scrollView, ArrayList<Integer> functionKinds, ArrayList<Integer> safetyLevels, int trainNumber) {

        // Function configuration must hold between 1 and 13 entries
        if (!(functionKinds.size() == 0 | functionKinds.size() > 13)) {
            for (int idx = 0; idx < functionKinds.size(); idx++) {

                // The kind picks which fixed row, view ids and function index this entry fills.
                // The safety level at the same position picks that row's background.
                int functionKind = functionKinds.get(idx);
                int safetyLevel = safetyLevels.get(idx);
                switch (functionKind) {


                    case 0:

                        functionLabel02 = (TextView) scrollView.findViewById(R.id.f0text1);
                        setFunctionLabel(functionLabel02, 0);


                        functionTextView0 = (TextView) scrollView.findViewById(R.id.dccf0textview);
                        // Names are looked up by function index, not by position in functionKinds.
                        functionTextView0.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(0));
                        actionButtonU = (Button) scrollView.findViewById(R.id.dccf0btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(0) == 0) {
                            setFunctionBackground(actionButtonU, safetyLevel);
                        } else {
                            // When the function is on, only levels 0, 1 and 11 get the "on"
                            // background. Any other level keeps whatever background the button
                            // already has.
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(actionButtonU, safetyLevel);


                            }
                        }
                        bindFunctionButton(0, actionButtonU, trainNumber, safetyLevel);
                        break;
                    case 1:


                        functionLabel13 = (TextView) scrollView.findViewById(R.id.f1text1);
                        setFunctionLabel(functionLabel13, 1);

                        functionTextView1 = (TextView) scrollView.findViewById(R.id.dccf1textview);
                        functionTextView1.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(1));
                        actionButtonV = (Button) scrollView.findViewById(R.id.dccf1btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(1) == 0) {
                            setFunctionBackground(actionButtonV, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(actionButtonV, safetyLevel);


                            }
                        }

                        bindFunctionButton(1, actionButtonV, trainNumber, safetyLevel);

                        break;
                    case 2:

                        functionLabel22 = (TextView) scrollView.findViewById(R.id.f2text1);
                        setFunctionLabel(functionLabel22, 2);


                        functionTextView2 = (TextView) scrollView.findViewById(R.id.dccf2textview);
                        functionTextView2.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(2));
                        actionButtonW = (Button) scrollView.findViewById(R.id.dccf2btn);


                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(2) == 0) {

                            setFunctionBackground(actionButtonW, safetyLevel);

                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(actionButtonW, safetyLevel);


                            }
                        }

                        bindFunctionButton(2, actionButtonW, trainNumber, safetyLevel);
                        break;
                    case 3:


                        functionLabel32 = (TextView) scrollView.findViewById(R.id.f3text1);
                        setFunctionLabel(functionLabel32, 3);


                        functionTextView3 = (TextView) scrollView.findViewById(R.id.dccf3textview);
                        functionTextView3.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(3));
                        actionButtonX = (Button) scrollView.findViewById(R.id.dccf3btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(3) == 0) {
                            setFunctionBackground(actionButtonX, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(actionButtonX, safetyLevel);


                            }
                        }


                        bindFunctionButton(3, actionButtonX, trainNumber, safetyLevel);
                        break;
                    case 4:


                        functionLabel42 = (TextView) scrollView.findViewById(R.id.f4text1);
                        setFunctionLabel(functionLabel42, 4);

                        functionTextView4 = (TextView) scrollView.findViewById(R.id.dccf4textview);
                        functionTextView4.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(4));
                        actionButtonY = (Button) scrollView.findViewById(R.id.dccf4btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(4) == 0) {
                            setFunctionBackground(actionButtonY, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(actionButtonY, safetyLevel);


                            }
                        }

                        bindFunctionButton(4, actionButtonY, trainNumber, safetyLevel);
                        break;
                    case 5:


                        functionLabel52 = (TextView) scrollView.findViewById(R.id.f5text1);
                        setFunctionLabel(functionLabel52, 5);


                        functionTextView5 = (TextView) scrollView.findViewById(R.id.dccf5textview);
                        functionTextView5.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(5));
                        actionButtonZ = (Button) scrollView.findViewById(R.id.dccf5btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(5) == 0) {
                            setFunctionBackground(actionButtonZ, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(actionButtonZ, safetyLevel);


                            }
                        }

                        bindFunctionButton(5, actionButtonZ, trainNumber, safetyLevel);
                        break;
                    case 6:


                        functionLabel6 = (TextView) scrollView.findViewById(R.id.f6text1);
                        setFunctionLabel(functionLabel6, 6);


                        functionTextView6 = (TextView) scrollView.findViewById(R.id.dccf6textview);
                        functionTextView6.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(6));
                        functionButton6 = (Button) scrollView.findViewById(R.id.dccf6btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(6) == 0) {
                            setFunctionBackground(functionButton6, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(functionButton6, safetyLevel);


                            }
                        }

                        bindFunctionButton(6, functionButton6, trainNumber, safetyLevel);
                        break;
                    case 7:


                        functionLabel7 = (TextView) scrollView.findViewById(R.id.f7text1);
                        setFunctionLabel(functionLabel7, 7);

                        functionTextView7 = (TextView) scrollView.findViewById(R.id.dccf7textview);
                        functionTextView7.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(7));
                        functionButton7 = (Button) scrollView.findViewById(R.id.dccf7btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(7) == 0) {
                            setFunctionBackground(functionButton7, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(functionButton7, safetyLevel);


                            }
                        }

                        bindFunctionButton(7, functionButton7, trainNumber, safetyLevel);
                        break;
                    case 8:

                        functionLabel8 = (TextView) scrollView.findViewById(R.id.f8text1);
                        setFunctionLabel(functionLabel8, 8);

                        functionTextView8 = (TextView) scrollView.findViewById(R.id.dccf8textview);
                        functionTextView8.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(8));
                        functionButton8 = (Button) scrollView.findViewById(R.id.dccf8btn);


                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(8) == 0) {
                            setFunctionBackground(functionButton8, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(functionButton8, safetyLevel);


                            }
                        }

                        bindFunctionButton(8, functionButton8, trainNumber, safetyLevel);
                        break;
                    case 9:


                        functionLabel9 = (TextView) scrollView.findViewById(R.id.f9text1);
                        setFunctionLabel(functionLabel9, 9);


                        functionTextView9 = (TextView) scrollView.findViewById(R.id.dccf9textview);
                        functionTextView9.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(9));
                        functionButton9 = (Button) scrollView.findViewById(R.id.dccf9btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(9) == 0) {
                            setFunctionBackground(functionButton9, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(functionButton9, safetyLevel);


                            }
                        }


                        bindFunctionButton(9, functionButton9, trainNumber, safetyLevel);
                        break;
                    case 10:


                        functionLabel10 = (TextView) scrollView.findViewById(R.id.f10text1);
                        setFunctionLabel(functionLabel10, 10);


                        functionTextView10 = (TextView) scrollView.findViewById(R.id.dccf10textview);
                        functionTextView10.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(10));
                        functionButton10 = (Button) scrollView.findViewById(R.id.dccf10btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(10) == 0) {
                            setFunctionBackground(functionButton10, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(functionButton10, safetyLevel);


                            }
                        }


                        bindFunctionButton(10, functionButton10, trainNumber, safetyLevel);
                        break;
                    case 11:

                        functionLabel11 = (TextView) scrollView.findViewById(R.id.f11text1);
                        setFunctionLabel(functionLabel11, 11);


                        functionTextView11 = (TextView) scrollView.findViewById(R.id.dccf11textview);
                        functionTextView11.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(11));
                        functionButton11 = (Button) scrollView.findViewById(R.id.dccf11btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(11) == 0) {
                            setFunctionBackground(functionButton11, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(functionButton11, safetyLevel);


                            }
                        }

                        bindFunctionButton(11, functionButton11, trainNumber, safetyLevel);
                        break;
                    case 12:


                        functionLabel12 = (TextView) scrollView.findViewById(R.id.f12text1);
                        setFunctionLabel(functionLabel12, 12);


                        functionTextView12 = (TextView) scrollView.findViewById(R.id.dccf12textview);
                        functionTextView12.setText(dccActivity.trainList[trainNumber].getFunctionNames().get(12));
                        functionButton12 = (Button) scrollView.findViewById(R.id.dccf12btn);

                        if (dccActivity.trainList[trainNumber].getFunctionStates().get(12) == 0) {
                            setFunctionBackground(functionButton12, safetyLevel);
                        } else {
                            if (safetyLevel == 0 | safetyLevel == 1 | safetyLevel == 11) {

                                setFunctionButtonBackground(functionButton12, safetyLevel);


                            }
                        }


                        bindFunctionButton(12, functionButton12, trainNumber, safetyLevel);
                        break;
                }
            }

        }
    }

    /**
     * Selects the background for a function that is off. Levels 0 to 11 each have their own
     * drawable; any other value leaves the background unchanged.
     */
    private void setFunctionBackground(Button functionButton, int safetyLevel) {
        // Normal / off state backgrounds

        switch (safetyLevel) {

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


    /**
     * Binds the 13 function row layouts and resizes each one. Then it empties the two scroll
     * containers, so any later content starts from an empty container.
     */
    private void bindCarInfo(View scrollView) {

        headerRow = (LinearLayout) scrollView.findViewById(R.id.scrollviewc1);
        controlsLayout = (LinearLayout) scrollView.findViewById(R.id.scrollviewc2);
        directionRow = (LinearLayout) scrollView.findViewById(R.id.dccf0layout);
        functionLayout1 = (LinearLayout) scrollView.findViewById(R.id.dccf1layout);
        functionLayout2 = (LinearLayout) scrollView.findViewById(R.id.dccf2layout);
        functionLayout3 = (LinearLayout) scrollView.findViewById(R.id.dccf3layout);
        accessoryRow = (LinearLayout) scrollView.findViewById(R.id.dccf4layout);
        functionLayout5 = (LinearLayout) scrollView.findViewById(R.id.dccf5layout);
        extraRow1 = (LinearLayout) scrollView.findViewById(R.id.dccf6layout);
        extraRow2 = (LinearLayout) scrollView.findViewById(R.id.dccf7layout);
        extraRow3 = (LinearLayout) scrollView.findViewById(R.id.dccf8layout);
        extraRow4 = (LinearLayout) scrollView.findViewById(R.id.dccf9layout);
        extraRow5 = (LinearLayout) scrollView.findViewById(R.id.dccf10layout);
        extraRow6 = (LinearLayout) scrollView.findViewById(R.id.dccf11layout);
        extraRow7 = (LinearLayout) scrollView.findViewById(R.id.dccf12layout);

        resizeIconLayout(directionRow);
        resizeIconLayout(functionLayout1);
        resizeIconLayout(functionLayout2);
        resizeIconLayout(functionLayout3);
        resizeIconLayout(accessoryRow);
        resizeIconLayout(functionLayout5);
        resizeIconLayout(extraRow1);
        resizeIconLayout(extraRow2);
        resizeIconLayout(extraRow3);
        resizeIconLayout(extraRow4);
        resizeIconLayout(extraRow5);
        resizeIconLayout(extraRow6);
        resizeIconLayout(extraRow7);

        headerRow.removeAllViews();
        controlsLayout.removeAllViews();

    }

}
