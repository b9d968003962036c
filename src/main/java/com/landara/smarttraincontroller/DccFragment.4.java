package com.landara.smarttraincontroller;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.ArrayList;

/**
 * DCCコントローラーフラグメント
 */
public class DccFragment extends Fragment {
    /**
     * Supplies trainList and screenWidth to every method here. None of them checks it for null, so
     * it must be set before any of them runs.
     */
    private DccActivity dccActivity;

    // サウンドストップボタン
    private Button soundStopButton;
    /**
     * All three sound-stop buttons are always switched to the same on or off drawable together.
     * Any of them may be null and is then skipped.
     */
    private Button soundStopButton2;
    private Button soundStopButton3;

    /**
     * Views for function numbers 0 to 12 are looked up and stored only when that number appears in
     * a slot list, so unlisted ones stay null.
     */
    private TextView functionName0,functionName1,functionName2,functionName3,functionName4,functionName5,functionName6;
    private TextView functionName7,functionName8,functionName9,functionName10,functionName11,functionName12;


    private Button functionButton0,functionButton1,functionButton2,functionButton3,functionButton4,functionButton5,functionButton6;
    private Button functionButton7,functionButton8,functionButton9,functionButton10,functionButton11,functionButton12;
    private TextView functionStatusText0,functionStatusText1,functionStatusText2,functionStatusText3,functionStatusText4,functionStatusText5,functionStatusText6;
    private TextView functionStatusText7,functionStatusText8,functionStatusText9,functionStatusText10,functionStatusText11,functionStatusText12;

    LinearLayout extraRow3,extraRow4;

    /**
     * Fills in the function rows for train i from two parallel lists: slotFnNumList holds function
     * numbers and slotFnStateNumList holds the state at the same position. trainList[i] must be
     * non-null, and its name and type lists must reach every listed function number.
     */
    private void setupFirstSlot(View dccView, ArrayList<Integer> slotFnNumList,ArrayList<Integer> slotFnStateNumList, int i){
        // An empty list, or one with more than 13 entries (one per function 0 to 12), skips setup
        // entirely and leaves every view untouched.
        if((slotFnNumList.size()==0|slotFnNumList.size()>13)==false){
            int k = 0;
            while (k < slotFnNumList.size()) {
                int fnNum = slotFnNumList.get(k); //機能ボタン番号
                // This uses the same k as the number list, so a state list shorter than the number
                // list throws IndexOutOfBoundsException.
                int fnState = slotFnStateNumList.get(k);
                // Numbers outside 0 to 12 match no case and are ignored. A number listed twice is
                // set up twice and the later state wins, because the fields and the listener are
                // overwritten.
                switch (fnNum) {
                    case 0: //機能ボタン０
                        functionStatusText0 = (TextView) dccView.findViewById(R.id.f0text1);
                        setFunctionLabel(functionStatusText0, 0);
                        functionName0 = (TextView) dccView.findViewById(R.id.dccf0textview);
                        functionName0.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(0));
                        functionButton0 = (Button) dccView.findViewById(R.id.dccf0btn);
                        // The type entry is unboxed, so a null entry throws NullPointerException.
                        // Type 0 takes its background from setFunctionBackground. Any other type
                        // changes the background only for states 0, 1 and 11; otherwise the
                        // layout's background stays. Every case below follows the same steps.
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(0)) == 0) {
                            setFunctionBackground(functionButton0, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            // The state value, not the function number, picks the drawable here,
                            // so state 11 gives the dccf11bg1 background on any button.
                            setFunctionButtonBackground(functionButton0, fnState);
                        }
                        // The button is bound whatever the branch above did to its background,
                        // including leaving it unchanged.
                        bindFunctionButton(0, functionButton0, i, fnState);
                        break;
                    case 1: //機能ボタン１
                        functionStatusText1 = (TextView) dccView.findViewById(R.id.f1text1);
                        setFunctionLabel(functionStatusText1, 1);
                        functionName1 = (TextView) dccView.findViewById(R.id.dccf1textview);
                        functionName1.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(1));
                        functionButton1 = (Button) dccView.findViewById(R.id.dccf1btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(1)) == 0) {
                            setFunctionBackground(functionButton1, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton1, fnState);
                        }
                        bindFunctionButton(1, functionButton1, i, fnState);
                        break;
                    case 2: //機能ボタン２
                        functionStatusText2 = (TextView) dccView.findViewById(R.id.f2text1);
                        setFunctionLabel(functionStatusText2, 2);
                        functionName2 = (TextView) dccView.findViewById(R.id.dccf2textview);
                        functionName2.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(2));
                        functionButton2 = (Button) dccView.findViewById(R.id.dccf2btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(2)) == 0) {
                            setFunctionBackground(functionButton2, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton2, fnState);
                        }
                        bindFunctionButton(2, functionButton2, i, fnState);
                        break;
                    case 3: //機能ボタン３
                        functionStatusText3 = (TextView) dccView.findViewById(R.id.f3text1);
                        setFunctionLabel(functionStatusText3, 3);
                        functionName3 = (TextView) dccView.findViewById(R.id.dccf3textview);
                        functionName3.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(3));
                        functionButton3 = (Button) dccView.findViewById(R.id.dccf3btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(3)) == 0) {
                            setFunctionBackground(functionButton3, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton3, fnState);
                        }
                        bindFunctionButton(3, functionButton3, i, fnState);
                        break;
                    case 4: //機能ボタン４
                        functionStatusText4 = (TextView) dccView.findViewById(R.id.f4text1);
                        setFunctionLabel(functionStatusText4, 4);
                        functionName4 = (TextView) dccView.findViewById(R.id.dccf4textview);
                        functionName4.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(4));
                        functionButton4 = (Button) dccView.findViewById(R.id.dccf4btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(4)) == 0) {
                            setFunctionBackground(functionButton4, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton4, fnState);
                        }
                        bindFunctionButton(4, functionButton4, i, fnState);
                        break;
                    case 5: //機能ボタン５
                        functionStatusText5 = (TextView) dccView.findViewById(R.id.f5text1);
                        setFunctionLabel(functionStatusText5, 5);
                        functionName5 = (TextView) dccView.findViewById(R.id.dccf5textview);
                        functionName5.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(5));
                        functionButton5 = (Button) dccView.findViewById(R.id.dccf5btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(5)) == 0) {
                            setFunctionBackground(functionButton5, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton5, fnState);
                        }
                        bindFunctionButton(5, functionButton5, i, fnState);
                        break;
                    case 6: //機能ボタン６
                        functionStatusText6 = (TextView) dccView.findViewById(R.id.f6text1);
                        setFunctionLabel(functionStatusText6, 6);
                        functionName6 = (TextView) dccView.findViewById(R.id.dccf6textview);
                        functionName6.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(6));
                        functionButton6 = (Button) dccView.findViewById(R.id.dccf6btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(6)) == 0) {
                            setFunctionBackground(functionButton6, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton6, fnState);
                        }
                        bindFunctionButton(6, functionButton6, i, fnState);
                        break;
                    case 7: //機能ボタン７
                        functionStatusText7 = (TextView) dccView.findViewById(R.id.f7text1);
                        setFunctionLabel(functionStatusText7, 7);
                        functionName7 = (TextView) dccView.findViewById(R.id.dccf7textview);
                        functionName7.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(7));
                        functionButton7 = (Button) dccView.findViewById(R.id.dccf7btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(7)) == 0) {
                            setFunctionBackground(functionButton7, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton7, fnState);
                        }
                        bindFunctionButton(7, functionButton7, i, fnState);
                        break;
                    case 8: //機能ボタン８
                        functionStatusText8 = (TextView) dccView.findViewById(R.id.f8text1);
                        setFunctionLabel(functionStatusText8, 8);
                        functionName8 = (TextView) dccView.findViewById(R.id.dccf8textview);
                        functionName8.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(8));
                        functionButton8 = (Button) dccView.findViewById(R.id.dccf8btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(8)) == 0) {
                            setFunctionBackground(functionButton8, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton8, fnState);
                        }
                        bindFunctionButton(8, functionButton8, i, fnState);
                        break;
                    case 9: //機能ボタン９
                        functionStatusText9 = (TextView) dccView.findViewById(R.id.f9text1);
                        setFunctionLabel(functionStatusText9, 9);
                        functionName9 = (TextView) dccView.findViewById(R.id.dccf9textview);
                        functionName9.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(9));
                        functionButton9 = (Button) dccView.findViewById(R.id.dccf9btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(9)) == 0) {
                            setFunctionBackground(functionButton9, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton9, fnState);
                        }
                        bindFunctionButton(9, functionButton9, i, fnState);
                        break;
                    case 10: //機能ボタン１０
                        functionStatusText10 = (TextView) dccView.findViewById(R.id.f10text1);
                        setFunctionLabel(functionStatusText10, 10);
                        functionName10 = (TextView) dccView.findViewById(R.id.dccf10textview);
                        functionName10.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(10));
                        functionButton10 = (Button) dccView.findViewById(R.id.dccf10btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(10)) == 0) {
                            setFunctionBackground(functionButton10, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton10, fnState);
                        }
                        bindFunctionButton(10, functionButton10, i, fnState);
                        break;
                    case 11: //機能ボタン１１
                        functionStatusText11 = (TextView) dccView.findViewById(R.id.f11text1);
                        setFunctionLabel(functionStatusText11, 11);
                        functionName11 = (TextView) dccView.findViewById(R.id.dccf11textview);
                        functionName11.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(11));
                        functionButton11 = (Button) dccView.findViewById(R.id.dccf11btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(11)) == 0) {
                            setFunctionBackground(functionButton11, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton11, fnState);
                        }
                        bindFunctionButton(11, functionButton11, i, fnState);
                        break;
                    case 12: //機能ボタン１２
                        functionStatusText12 = (TextView) dccView.findViewById(R.id.f12text1);
                        setFunctionLabel(functionStatusText12, 12);
                        functionName12 = (TextView) dccView.findViewById(R.id.dccf12textview);
                        functionName12.setText((CharSequence) dccActivity.trainList[i].getFunctionNames().get(12));
                        functionButton12 = (Button) dccView.findViewById(R.id.dccf12btn);
                        if (((Integer) dccActivity.trainList[i].getFunctionTypes().get(12)) == 0) {
                            setFunctionBackground(functionButton12, fnState);
                        } else if (fnState == 0 | fnState == 1 | fnState == 11) {
                            setFunctionButtonBackground(functionButton12, fnState);
                        }
                        bindFunctionButton(12, functionButton12, i, fnState);
                        break;
                }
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
        // The listener toggles on SoundController's ready flag. When not ready it sets the flag,
        // shows the on drawable and starts audio. When ready it shows the off drawable and stops
        // every loco.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!ControllerState.getInstance().isReady()) {
                    ControllerState.getInstance().setReady(true);
                    if (soundStopButton != null) {
                        soundStopButton.setBackgroundResource(R.drawable.soundstopon);
                    }
                    if (soundStopButton2 != null) {
                        soundStopButton2.setBackgroundResource(R.drawable.soundstopon);
                    }
                    if (soundStopButton3 != null) {
                        soundStopButton3.setBackgroundResource(R.drawable.soundstopon);
                    }
                    // 音声コーダーが未生成なら作成して初期化
                    if (ControllerState.getInstance().getListener() == null) {
                        // The coder is created only once and then reused. Activity and mode are
                        // given to it before its first start call.
                        ControllerState.getInstance().setHandler(new ESAudioCoderModule.AudioCoder());
                        ControllerState.getInstance().getListener().setActivity(ControllerState.getInstance().getActivity());
                        ControllerState.getInstance().getListener().setMode(0);
                    }
                    // start runs on every switch-on, whether the coder is new or reused.
                    ControllerState.getInstance().getListener().start();
                    // If recording has not started after start, the error is shown, but the ready
                    // flag and the on drawables stay set.
                    if (!ControllerState.getInstance().isRecording()) {
                        showAudioPortError();
                    }
                } else {
                    if (soundStopButton != null) {
                        soundStopButton.setBackgroundResource(R.drawable.soundstopoff);
                    }
                    if (soundStopButton2 != null) {
                        soundStopButton2.setBackgroundResource(R.drawable.soundstopoff);
                    }
                    if (soundStopButton3 != null) {
                        soundStopButton3.setBackgroundResource(R.drawable.soundstopoff);
                    }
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
    private void setFunctionButtonBackground(Button button, int functionNumber) {
        // Only 0 to 11 have a drawable. 12 or any other value leaves the background unchanged.
        switch (functionNumber) {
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
     * @param index インデックス
     */
    private void setDirectionButtonBackgrounds(Button forwardButton, Button reverseButton, int index) {
        // A null train leaves both buttons as they are.
        if (dccActivity.trainList[index] != null) {
            boolean forward = dccActivity.trainList[index].isForward();
            boolean reverse = dccActivity.trainList[index].isReverse();
            // When both flags are set, neither button is changed.
            if (!(forward & reverse)) {
                if (forward) {
                    forwardButton.setBackgroundResource(R.drawable.dccforwardon);
                    reverseButton.setBackgroundResource(R.drawable.dccreverseoff);
                } else if (reverse) {
                    forwardButton.setBackgroundResource(R.drawable.dccforwardoff);
                    reverseButton.setBackgroundResource(R.drawable.dccreverseon);
                } else {
                    // With neither flag set, forward is shown as on, the same as when only forward
                    // is set.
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
    private void resizeIconLayout(LinearLayout layout) {
        // Sizes are fractions of the screen width: a square 20% wide, with margins of 5% left, 2%
        // top, 5% right and 5% bottom. With a width of 1080 this gives 216 by 216 and margins of
        // 54, 21, 54 and 54 (21.6 is truncated by the int cast).
        int layoutWidth = dccActivity.screenWidth;
        // The cast throws ClassCastException unless the parent provides MarginLayoutParams.
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) layout.getLayoutParams();
        layoutParams.width = (int) (layoutWidth * 0.2);
        layoutParams.height = (int) (layoutWidth * 0.2);
        layoutParams.setMargins(
                (int) (layoutWidth * 0.05),
                (int) (layoutWidth * 0.02),
                (int) (layoutWidth * 0.05),
                (int) (layoutWidth * 0.05)
        );
        // Setting the params back makes the view lay out again with the new size; changing the
        // fields alone does not request that.
        layout.setLayoutParams(layoutParams);
    }

}
