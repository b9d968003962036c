package com.landara.smarttraincontroller;
import android.view.View;
import android.widget.Button;

/**
 * Each listener bound here flips one function of one locomotive in dccActivity.trainList, updates
 * the button and sends the address, encoded direction and all three function groups through
 * sendAudioParams.
 */
public class DccFragment extends android.support.v4.app.Fragment {

    /**
     * Dereferenced on every click with no null check, so it must be set before any bound button
     * can be pressed.
     */
    private DccActivity dccActivity;

    /**
     * currentIndex, currentAddress and direction describe the locomotive clicked last. Every
     * listener overwrites all three before it sends.
     */
    private int currentIndex = 3;
    private int currentAddress = 1;
    private int direction = 0;
    /**
     * These start values are replaced: each listener reloads all three bytes from the clicked
     * locomotive before calling sendAudioParams.
     */
    private char controlByte1 = '\u9680';
    private char controlByte2 = '\u4430';
    private char controlByte3 = '\u1d20';

    /**
     * functionNr picks the group and bit the listener drives. 0 is bit 0x10 of group 1. 1 to 4 are
     * bits 0x01 to 0x08 of group 1. 5 to 8 are bits 0x01 to 0x08 of group 2. 9 to 12 are bits 0x01
     * to 0x08 of group 3. locoIndex, button and flag are final so the anonymous listeners can
     * capture them.
     */
    private void bindFunctionButton(int functionNr, final Button button, final int locoIndex, final int flag) {
        View.OnClickListener clicker;
        // The thirteen cases differ only in the state index, the group edited and its two masks. A
        // change to the shared steps has to be repeated in every case.
        switch (functionNr) {
            case 0:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        // trainList[locoIndex] is looked up at click time, not at bind time, so
                        // the listener acts on whatever the array holds then. A stopped locomotive
                        // sends throttleStopEvent as 1 and a running one as 0.
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        // The Integer cast unboxes, so a null entry throws NullPointerException.
                        // Any value other than 0 counts as ON, and the click turns it OFF.
                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(0);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        // 後退時は絶対値に0x80を立て、前進時は1を引く
                        if (direction <= 0) {
                            // Speed -5 becomes 5 | 0x80 = 0x85, and speed 0 becomes 0x80, so a
                            // stopped locomotive is sent with the 0x80 bit set. Only magnitudes up
                            // to 127 stay clear of that bit.
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            // Negating twice with the +1 in between yields speed - 1, so speed 5
                            // gives 4 and speed 1 gives 0. The 0x80 bit is never set on this
                            // branch for speeds up to 128.
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }

                        // Only an exact 0 takes the ON branch.
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(0,1);

                            // Flags 0, 1 and 11 use setFunctionButtonBackground here and
                            // setFunctionBackground in the OFF branch. Every other flag calls
                            // animateButtonBackground in both branches.
                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();
                            // The char is widened to int, ORed and cast back, so only the low 16
                            // bits are kept. The low byte gains 0x80, the prefix every group 1
                            // value carries here, plus 0x10 for function 0.
                            controlByte1 = (char) (controlByte1 | 0xffffff90);
                            // Written back before the send, so the next button pressed for this
                            // locomotive starts from the updated group.
                            dccActivity.trainList[locoIndex].setFunctionGroup1(controlByte1);

                            // Groups 2 and 3 are read unchanged so that every send carries all
                            // three current groups.
                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            // direction is an int; the char cast keeps its low 16 bits.
                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(0,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();
                            // Clears 0x40, 0x20 and the function 0 bit 0x10 while the 0x80 prefix
                            // stays, so a low byte of 0x90 becomes 0x80.
                            controlByte1 = (char) (controlByte1 & ~0b1110000);
                            dccActivity.trainList[locoIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }

                    }
                };
                break;
            case 1:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        // The index read here must match the set(1, …) calls below, or the toggle
                        // reads one function and writes another.
                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(1);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(1,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();
                            // Function 1 is bit 0x01 of group 1, under the same 0x80 prefix. A low
                            // byte of 0x10 becomes 0x91, so function 0's bit is kept.
                            controlByte1 = (char) (controlByte1 | 0xffffff81);
                            dccActivity.trainList[locoIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(1,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();
                            // Clears 0x40, 0x20 and 0x01, so 0x81 becomes 0x80 and the bits of the
                            // other group 1 functions are kept.
                            controlByte1 = (char) (controlByte1 & ~0b1100001);
                            dccActivity.trainList[locoIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 2:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(2);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(2,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();
                            // Function 2 is bit 0x02 of group 1, so a low byte of 0x80 becomes
                            // 0x82.
                            controlByte1 = (char) (controlByte1 | 0xffffff82);
                            dccActivity.trainList[locoIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(2,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();
                            // Clears 0x40, 0x20 and 0x02; 0x83 becomes 0x81 and function 1 stays
                            // on.
                            controlByte1 = (char) (controlByte1 & ~0b1100010);
                            dccActivity.trainList[locoIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 3:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(3);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(3,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();
                            // Function 3 is bit 0x04 of group 1, so a low byte of 0x80 becomes
                            // 0x84.
                            controlByte1 = (char) (controlByte1 | 0xffffff84);
                            dccActivity.trainList[locoIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(3,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();
                            // Clears 0x40, 0x20 and 0x04; 0x85 becomes 0x81.
                            controlByte1 = (char) (controlByte1 & ~0b1100100);
                            dccActivity.trainList[locoIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 4:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(4);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(4,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();
                            // Function 4 is bit 0x08 of group 1, so a low byte of 0x80 becomes
                            // 0x88.
                            controlByte1 = (char) (controlByte1 | 0xffffff88);
                            dccActivity.trainList[locoIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(4,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();
                            controlByte1 = (char) (controlByte1 & ~0b1111100);
                            dccActivity.trainList[locoIndex].setFunctionGroup1(controlByte1);

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 5:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(5);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(5,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();
                            // Function 5 moves to group 2, whose low byte carries the prefix 0xB0;
                            // bit 0x01 is function 5. Group 1 is read but not changed.
                            controlByte2 = (char) (controlByte2 | 0xffffffb1);
                            dccActivity.trainList[locoIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(5,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();
                            // Clears 0x40 and 0x01, so 0xB1 becomes 0xB0 and the 0xB0 prefix
                            // stays.
                            controlByte2 = (char) (controlByte2 & ~0b1000001);
                            dccActivity.trainList[locoIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 6:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(6);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(6,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();
                            // Function 6 is bit 0x02 of group 2, so a low byte of 0xB0 becomes
                            // 0xB2.
                            controlByte2 = (char) (controlByte2 | 0xffffffb2);
                            dccActivity.trainList[locoIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(6,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();
                            // Clears 0x40 and 0x02; 0xB3 becomes 0xB1 and function 5 stays on.
                            controlByte2 = (char) (controlByte2 & ~0b1000010);
                            dccActivity.trainList[locoIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 7:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(7);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(7,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();
                            // Function 7 is bit 0x04 of group 2, so a low byte of 0xB0 becomes
                            // 0xB4.
                            controlByte2 = (char) (controlByte2 | 0xffffffb4);
                            dccActivity.trainList[locoIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(7,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();
                            // Clears 0x40 and 0x04; 0xB5 becomes 0xB1.
                            controlByte2 = (char) (controlByte2 & ~0b1000100);
                            dccActivity.trainList[locoIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 8:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(8);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(8,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();
                            // Function 8 is bit 0x08 of group 2, so a low byte of 0xB0 becomes
                            // 0xB8.
                            controlByte2 = (char) (controlByte2 | 0xffffffb8);
                            dccActivity.trainList[locoIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(8,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();
                            // Clears 0x40 and 0x08; 0xB9 becomes 0xB1.
                            controlByte2 = (char) (controlByte2 & ~0b1001000);
                            dccActivity.trainList[locoIndex].setFunctionGroup2(controlByte2);

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 9:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(9);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(9,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();
                            // Function 9 moves to group 3, whose low byte carries the prefix 0xA0;
                            // bit 0x01 is function 9. Groups 1 and 2 are read but not changed.
                            controlByte3 = (char) (controlByte3 | 0xffffffa1);
                            dccActivity.trainList[locoIndex].setFunctionGroup3(controlByte3);

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(9,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();
                            // Clears 0x40, 0x10 and 0x01. The 0xA0 prefix has neither 0x40 nor
                            // 0x10 set, so 0xA1 becomes 0xA0.
                            controlByte3 = (char) (controlByte3 & ~0b1010001);
                            dccActivity.trainList[locoIndex].setFunctionGroup3(controlByte3);

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 10:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(10);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(10,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();
                            // Function 10 is bit 0x02 of group 3, so a low byte of 0xA0 becomes
                            // 0xA2.
                            controlByte3 = (char) (controlByte3 | 0xffffffa2);
                            dccActivity.trainList[locoIndex].setFunctionGroup3(controlByte3);

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(10,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();
                            // Clears 0x40, 0x10 and 0x02; 0xA3 becomes 0xA1 and function 9 stays
                            // on.
                            controlByte3 = (char) (controlByte3 & ~0b1010010);
                            dccActivity.trainList[locoIndex].setFunctionGroup3(controlByte3);

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 11:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(11);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(11,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();
                            // Function 11 is bit 0x04 of group 3, so a low byte of 0xA0 becomes
                            // 0xA4.
                            controlByte3 = (char) (controlByte3 | 0xffffffa4);
                            dccActivity.trainList[locoIndex].setFunctionGroup3(controlByte3);

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        } else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(11,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();
                            // Clears 0x40, 0x10 and 0x04; 0xA5 becomes 0xA1.
                            controlByte3 = (char) (controlByte3 & ~0b1010100);
                            dccActivity.trainList[locoIndex].setFunctionGroup3(controlByte3);

                            sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            case 12:
                clicker = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean throttleStopEvent;
                        if (dccActivity.trainList[locoIndex].isRunning()) {
                            throttleStopEvent = false;
                        } else {
                            throttleStopEvent = true;
                        }

                        int finalTrainGroup = (Integer) dccActivity.trainList[locoIndex].getFunctionStates().get(12);

                        currentIndex = locoIndex;
                        currentAddress = dccActivity.trainList[currentIndex].getAddress();
                        direction = dccActivity.trainList[currentIndex].getSpeed();
                        if (direction <= 0) {
                            direction = direction * -1;
                            direction = direction | 0x80;
                        } else {
                            direction = direction * -1;
                            direction = (direction + 1) * -1;
                        }
                        if (finalTrainGroup == 0) {
                            // ファンクションをONにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(12,1);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionButtonBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();
                            // Function 12 is bit 0x08 of group 3, so a low byte of 0xA0 becomes
                            // 0xA8.
                            controlByte3 = (char)(controlByte3 | 0xffffffa8);
                            dccActivity.trainList[locoIndex].setFunctionGroup3(controlByte3);

                            sendAudioParams(currentIndex, currentAddress, (char)direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);

                        }else {
                            // 再度押すとOFFにする
                            dccActivity.trainList[locoIndex].getFunctionStates().set(12,0);

                            if (flag == 0 || flag == 1 || flag == 11) {
                                setFunctionBackground(button, flag);
                            } else {
                                animateButtonBackground(button, flag);
                            }

                            controlByte1 = dccActivity.trainList[locoIndex].getFunctionGroup1();

                            controlByte2 = dccActivity.trainList[locoIndex].getFunctionGroup2();

                            controlByte3 = dccActivity.trainList[locoIndex].getFunctionGroup3();
                            // Clears 0x40, 0x10 and 0x08; 0xA9 becomes 0xA1.
                            controlByte3 = (char)(controlByte3 & ~0b1011000);
                            dccActivity.trainList[locoIndex].setFunctionGroup3(controlByte3);

                            sendAudioParams(currentIndex, currentAddress, (char)direction, controlByte1, controlByte2, controlByte3, throttleStopEvent ? 1 : 0);
                        }
                    }
                };
                break;
            // Any other functionNr returns before setOnClickListener, so the button keeps whatever
            // listener it already had.
            default:
                return;
        }

        button.setOnClickListener(clicker);
    }

}
