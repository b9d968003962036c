package com.landara.smarttraincontroller;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

/**
 * One card per locomotive: name, address, picture, Forward/Reverse buttons and a 0..30 speed
 * slider. Moving the slider sends the speed through sendAudioParams and drives the engine sound.
 */
public class DccFragment extends Fragment {

	private DccActivity dccActivity;
	private int repeatIntervalMs = 500;

	Bitmap cacheBitmap;

	/**
	 * These mirror the last values the speed slider sent, and the slider listener overwrites them
	 * before each send.
	 */
	private int currentIndex = 3;
	private int currentAddress = 1;
	private int direction = 0;
	/**
	 * These defaults match the ones resetControls writes back into each loco, so change both
	 * places together.
	 */
	private char controlByte1 = '\u9680';
	private char controlByte2 = '\u4430';
	private char controlByte3 = '\u1d20';

	private Button forwardButton0, group1ReverseButton;

	private Button forwardButton1, group2ReverseButton;

	private Button forwardButton2, group3ReverseButton;

	private Button actionButtonH, actionButtonI, actionButtonJ, actionButtonK, actionButtonL,
			actionButtonM, actionButtonN, actionButtonO, actionButtonP, actionButtonQ,
			actionButtonR, actionButtonS, actionButtonT, functionButton0, functionButton1,
			functionButton2, functionButton3, functionButton4, functionButton5, functionButton6,
			functionButton7, functionButton8, functionButton9, functionButton10, functionButton11, functionButton12;

	private Button functionButton62, functionButton72, functionButton82, functionButton92,
			functionButton102, functionButton112, functionButton122, functionButton132,
			functionButton142, functionButton152, functionButton162, functionButton172,
			functionButton182;

	/**
	 * Parallel lists: entry i pairs a function id (0..12) with its stored state, so both must stay
	 * the same length.
	 */
	ArrayList<Integer> firstIndices = new ArrayList<Integer>();
	ArrayList<Integer> firstValues = new ArrayList<Integer>();

	ArrayList<Integer> group2FunctionIndexes = new ArrayList<Integer>();
	ArrayList<Integer> group2FunctionValues = new ArrayList<Integer>();

	ArrayList<Integer> group3FunctionIndexes = new ArrayList<Integer>();
	ArrayList<Integer> group3FunctionValues = new ArrayList<Integer>();

	/**
	 * balanceSlider is the speed bar of the third group, reset together with group3Layout.
	 */
	private VerticalSeekBar group1SpeedBar, group2SpeedBar, balanceSlider;
	private RelativeLayout group1Layout, group2Layout, group3Layout;
	private boolean a2dpConnected = false;

	private boolean deviceSelected = false;

	private boolean group3Active = false;

	LinearLayout headerRow, controlsLayout, directionRow, functionLayout1,
			functionLayout2, functionLayout3, accessoryRow, functionLayout5, extraRow1, extraRow2,
			extraRow3, extraRow4, extraRow5, extraRow6, extraRow7;

	// shape of the sound level curve: 0 quadratic, 1 linear, otherwise square root
	private int noneValue = 0;

	private ArrayList<Button> buttonListA, buttonListB;
	private ArrayList<SeekBar> speedBars;

	
	/**
	 * Builds one card for locos[index] and appends it to rootView. buttonListA, buttonListB and
	 * speedBars must already exist, and each gains one entry per card in call order.
	 */
	private void addLocoCard(LinearLayout rootView, final int index) {
		LinearLayout.LayoutParams llparams;
		LinearLayout locogrouplayout;

		locogrouplayout = new LinearLayout(getContext());
		locogrouplayout.setOrientation(LinearLayout.VERTICAL);
		// Every size on the card is derived from repeatIntervalMs; with 500 the card is 500 high
		// with a bottom margin of 31 (500/16).
		llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				repeatIntervalMs);
		llparams.setMargins(0, 0, 0, repeatIntervalMs / 16);
		locogrouplayout.setLayoutParams(llparams);
		locogrouplayout.setBackgroundResource(R.drawable.accessoryitembg);

		// row1
		String locoName = dccActivity.locos[index].getName();
		TextView loconame = new TextView(getContext());
		LinearLayout.LayoutParams nameParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, repeatIntervalMs / 9);
		nameParams.setMargins(0, repeatIntervalMs / 100, 0, 0);
		loconame.setLayoutParams(nameParams);
		loconame.setGravity(Gravity.CENTER);
		loconame.setSingleLine(true);
		loconame.setText(locoName);
		loconame.setTextColor(Color.WHITE);
		locogrouplayout.addView(loconame);

		// row2
		int locoAddress = dccActivity.locos[index].getAddress();
		TextView locoaddrinfo = new TextView(getContext());
		LinearLayout.LayoutParams addrParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, repeatIntervalMs / 9);
		addrParams.setMargins(0, 0, 0, repeatIntervalMs / 100);
		locoaddrinfo.setLayoutParams(addrParams);
		locoaddrinfo.setGravity(Gravity.CENTER);
		locoaddrinfo.setSingleLine(true);
		locoaddrinfo.setText(getString(R.string.AddressLand) + locoAddress
				+ getString(R.string.Address1));
		locoaddrinfo.setTextColor(Color.LTGRAY);
		locogrouplayout.addView(locoaddrinfo);

		Drawable locoIcon = null;
		// The non-short-circuit & evaluates isImageEnabled() even when the image path is null.
		if (dccActivity.locos[index].getImagePath() != null & dccActivity.locos[index].isImageEnabled()) {
			cacheBitmap = BitmapFactory.decodeFile(dccActivity.locos[index].getImagePath(), 
			ControllerState.getInstance().getBitmapOptions());
			locoIcon = new BitmapDrawable(cacheBitmap);

		} else {
			String locoimage = dccActivity.locos[index].getImageName();
			// A loco without an image name shows the default car drawable.
			String uri = locoimage == null ? "@drawable/multifcarimg_default" : locoimage;

			int imageResource = getResources().getIdentifier(uri, null, getContext()
					.getPackageName());
			locoIcon = getResources().getDrawable(imageResource);
		}

		ImageView img = new ImageView(getContext());
		LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, repeatIntervalMs / 3);
		imgParams.setMargins(repeatIntervalMs / 16, repeatIntervalMs / 50, repeatIntervalMs / 25,
				repeatIntervalMs / 50);
		img.setLayoutParams(imgParams);
		img.setImageDrawable(locoIcon);
		img.setScaleType(ScaleType.FIT_XY);
		img.setPadding(repeatIntervalMs / 50, repeatIntervalMs / 50, repeatIntervalMs / 50,
				repeatIntervalMs / 50);
		img.setBackgroundResource(R.drawable.dcccarbg);
		locogrouplayout.addView(img);

		LinearLayout rowButtons = new LinearLayout(getContext());
		rowButtons.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, repeatIntervalMs / 6);
		rowParams.setMargins(repeatIntervalMs / 10, repeatIntervalMs / 100, repeatIntervalMs / 10,
				repeatIntervalMs / 100);
		rowButtons.setLayoutParams(rowParams);

		LinearLayout.LayoutParams buttonParams = null;

		final Button locoForwardButton = new Button(getContext());

		final Button locoReverseButton = new Button(getContext());

		// Integer division, so a display size of 1920 gives 12, doubled to 24 for UI type 1; any
		// size below 150 gives 0.
		int buttonTextSize = ControllerState.getInstance().getDisplaySize() / 150;
		
		System.out.println("WHS 0 ButtonTextSize: "+buttonTextSize);
		if (ControllerState.getInstance().getUiType() == 1) {
			buttonTextSize = (buttonTextSize * 2);
		}
		System.out.println("WHS uui: "+ControllerState.getInstance().getUiType());
		System.out.println("WHS 1 ButtonTextSize: "+buttonTextSize);
		
		buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		buttonParams.weight = 1;

		locoForwardButton.setLayoutParams(buttonParams);
		// Forward and reverse are highlighted independently, from isForward and isReverse.
		if (dccActivity.locos[index].isForward()) {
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

		// The click only swaps the highlight; the direction itself is passed to scrollToPage as
		// true for forward, false for reverse.
		locoForwardButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View scrollview) {
				locoForwardButton.setBackgroundResource(R.drawable.dcclandbuttonbg_2);
				locoForwardButton.setTextColor(Color.BLACK);
				locoReverseButton.setBackgroundResource(R.drawable.dcclandbuttonbg);
                locoReverseButton.setTextColor(0xFF2F6FA6);

				scrollToPage(index, true);
			}
		});
		rowButtons.addView(locoForwardButton);
		buttonListA.add(locoForwardButton);

		buttonParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		buttonParams.weight = 1;
		locoReverseButton.setLayoutParams(buttonParams);
		if (dccActivity.locos[index].isReverse()) {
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

				scrollToPage(index, false);
			}
		});
		rowButtons.addView(locoReverseButton);
		buttonListB.add(locoReverseButton);

		locogrouplayout.addView(rowButtons);

		SeekBar trackBar = new SeekBar(getContext());
		LinearLayout.LayoutParams trackParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		trackParams.setMargins(repeatIntervalMs / 25, repeatIntervalMs / 25, repeatIntervalMs / 25,
				repeatIntervalMs / 25);
		trackBar.setLayoutParams(trackParams);

		ShapeDrawable thumb = new ShapeDrawable(new OvalShape());
		// With 500 the round thumb is 50 by 50.
		thumb.setIntrinsicHeight(repeatIntervalMs / 10);
		thumb.setIntrinsicWidth(repeatIntervalMs / 10);
		thumb.getPaint().setColor(Color.WHITE);
		trackBar.setThumb(thumb);
		// The slider has 31 steps (0..30), while stored loco speeds run from -127 to 127.
		trackBar.setMax(30);
		int speedValue = dccActivity.locos[index].getSpeed();
		// A negative stored speed means reverse; the slider shows only the magnitude.
		if (speedValue < 0) {
			speedValue *= -1;
		}

		// Integer scaling truncates: speed 127 gives 30, speed 64 gives 15 (1920/127).
		int progressValue = (speedValue * 30) / 127;
		trackBar.setProgress(progressValue);

		trackBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				int realSpeed;
				// The loco slot can be empty by the time the slider moves, so nothing is sent
				// then.
				if (dccActivity.locos[index] == null) {
					return;
				}

				dccActivity.locos[index].setSpeed(progress);

				currentIndex = index;
				currentAddress = dccActivity.locos[index].getDecoderAddress();

				// Back to the 0..127 range: progress 15 gives 63 (1905/30), progress 30 gives 127.
				// A speed of 64 therefore comes back as 63 after a round trip.
				direction = (progress * 127) / 30;
				if (dccActivity.locos[index].isReverse()) {
					direction = direction * -1;
				}

				controlByte1 = dccActivity.locos[index].getControlByte1();
				controlByte2 = dccActivity.locos[index].getControlByte2();
				controlByte3 = dccActivity.locos[index].getControlByte3();

				// This signed value replaces the progress stored above, so the stored speed is
				// negative in reverse.
				dccActivity.locos[index].setSpeed(direction);

				// non-positive speeds become magnitude | 0x80, positive ones speed - 1
				if (direction <= 0) {
					// Reverse 63 gives 63 | 0x80 = 191, zero gives 128, and reverse 127 gives 255.
					realSpeed = direction * -1;
					realSpeed = realSpeed | 0x80;
				} else {
					// Forward 127 gives 126, and forward 1 gives 0.
					realSpeed = direction * -1;
					realSpeed = (realSpeed + 1) * -1;
				}
				// All results lie in 0..255, so the char cast keeps the value unchanged.
				direction = (char) realSpeed;

				// 0 when the loco is forward, 1 otherwise; the sign of the speed comes from
				// isReverse instead.
				int dirValue = 1;
				if (dccActivity.locos[index].isForward()) {
					dirValue = 0;
				}

				sendAudioParams(currentIndex, currentAddress, (char) direction, controlByte1,
						controlByte2, controlByte3, dirValue);

				// The first movement of an inactive loco makes it the only active one among
				// activeLocoIndices and reloads the sound set. Type 1 and type 2 each load 7
				// sounds; any other type loads none after the reset.
				if (!dccActivity.locos[index].isActive()) {
					dccActivity.locos[index].setActive(true);
					for (int i2 = 0; i2 < dccActivity.activeLocoIndices.size(); i2++) {
						int otherIndex = dccActivity.activeLocoIndices.get(i2);
						if (index != otherIndex) {
							dccActivity.locos[otherIndex].setActive(false);
						}
					}

					ControllerState.getInstance().getSoundPlayer()
							.reset();
					if (dccActivity.locos[index].getSoundType() == 1) {
						ControllerState.getInstance().getSoundPlayer()
								.loadSounds("SL_", 7,
										getContext());
					} else if (dccActivity.locos[index].getSoundType() == 2) {
						ControllerState.getInstance().getSoundPlayer().loadSounds(
								"commuter_car_", 7, getContext());
					}

				}

				// Sound type 0 sends only the speed and leaves sound untouched.
				if (dccActivity.locos[index].getSoundType() != 0) {
					ControllerState.getInstance().getAudioState().setMode(1);

					float progF = progress;
					// progF runs from 0 to 1. At progress 15 it is 0.5, giving a level of 0.25
					// (quadratic), 0.5 (linear) or about 0.707 (square root).
					progF = progF / 30;
					double value;
					if (noneValue == 0) {

						value = Math.pow(progF, 2);
					} else if (noneValue == 1) {

						value = Math.pow(progF, 1);
					} else {
						value = Math.pow(progF, 0.5);
					}

					double value1 = 1.0f;
					float value2 = dccActivity.locos[index].getSoundScale();
					ControllerState.getInstance().setSoundLevel(value);

					if (ControllerState.getInstance().getSoundPlayer() != null) {
						ControllerState.getInstance().getSoundPlayer().setSoundProfile(
								dccActivity.locos[index].getSoundProfile());

						double value3 = progress;
						value3 = value3 / 30.0;

						// At zero the player gets one last update and then stops, but only if it
						// was playing. Any other position marks it playing and updates it.
						if (progress == 0) {
							if (ControllerState.getInstance().isSoundPlaying()) {
								ControllerState.getInstance().setSoundPlaying(false);
								ControllerState.getInstance().getSoundPlayer().update(value3, value, value2, value1);
								ControllerState.getInstance().getSoundPlayer().stop();
							}
						} else {
							if (!ControllerState.getInstance().isSoundPlaying()) {
								ControllerState.getInstance().setSoundPlaying(true);
							}
							ControllerState.getInstance().getSoundPlayer().update(value3, value, value2, value1);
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

		locogrouplayout.addView(trackBar);
		speedBars.add(trackBar);

		rootView.addView(locogrouplayout);
	}

	/**
	 * Only functions 0..12 set a label; any other number leaves the text as it was.
	 */
	private void setFunctionLabel(TextView label, int function) {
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
	
	/**
	 * Uses the same magnitude scaling as the card slider, for example speed -127 gives progress
	 * 30. The bar, its layout and its current value all receive the same progress.
	 */
	private void initSpeedBar(VerticalSeekBar speedBar, RelativeLayout layout, int index) {
		int speedValue = dccActivity.locos[index].getSpeed();
		if (speedValue < 0) {
			speedValue *= -1;
		}
		
		int progressValue = (speedValue * 30) / 127;
		
		speedBar.setProgress(progressValue);
		arrangeLayout(progressValue, layout);
		speedBar.setCurrent(progressValue);
	}
	
	/**
	 * Adds the panels named by slotIndices in list order.
	 */
	private void addFunctionPanels(List<Integer> slotIndices) {
		int errorFlag = 0;
		// An empty list or one longer than 13 entries adds nothing at all; the | only sets the
		// flag to 1.
		if (slotIndices.size() == 0) {
			errorFlag = 1;
		}
		
		if (slotIndices.size() > 13) {
			errorFlag = errorFlag | 1;
		}
		
		if (errorFlag == 0) {
			// panels alternate between the two columns
			int side = 0;
			
			// The first recognised slot goes to headerRow. Numbers outside 0..12 are skipped and
			// do not flip the side. Adding a panel that already has a parent makes addView throw,
			// so a slot must not repeat or be added twice across calls.
			for (int i = 0; i < slotIndices.size(); i++) {
				int slot = slotIndices.get(i);
				switch (slot) {
					case 0:
						if (side==0) {
							headerRow.addView(directionRow);
							side = 1;
	         	        } else {    
	         	        	controlsLayout.addView(directionRow);
	         	        	side = 0;
	         	        }
						break;
	         		
					case 1:
						if(side==0){
	         	            headerRow.addView(functionLayout1);
	         	            side=1;
	         	        }
	         	        else{    
	         	        	controlsLayout.addView(functionLayout1);    
	         	        	side=0;
	         	        }
						break;
	         		
	         	case 2:
	         		if(side==0){
	         	            headerRow.addView(functionLayout2);
	         	            side=1;
	         	        }
	         	        else{    
	         	        	controlsLayout.addView(functionLayout2);
	         	        	side=0;
	         	        }
						break;
	         		
	         	case 3:
	         		if(side==0){
	         	   		headerRow.addView(functionLayout3);
	         	   		side=1;
	         	    }
	         	    else{    
	         	    	controlsLayout.addView(functionLayout3);
	         	    	side=0;
	         	    }
						break;
	         		
	         	case 4:
	         		if(side==0){
	         	   		headerRow.addView(accessoryRow);
	         	   		side=1;
	         	    }
	         	    else{    
	         	    	controlsLayout.addView(accessoryRow);
	         	    	side=0;
	         	    }
						break;
	         		
	         	case 5:
	         		if(side==0){
	         	            headerRow.addView(functionLayout5);
	         	            side=1;
	         	        }
	         	        else{    
	         	        	controlsLayout.addView(functionLayout5);
	         	        	side=0;
	         	        }
						break;
	         		
	         	case 6:
	         		if(side==0){
	         	   		headerRow.addView(extraRow1);
	         	   		side=1;
	         	    }
	         	    else{    
	         	    	controlsLayout.addView(extraRow1);
	         	    	side=0;
	         	    }
						break;
	         		
	         	case 7:
	         		if(side==0){
	         	   		headerRow.addView(extraRow2);
	         	   		side=1;
	         	    }
	         	    else{    
	         	    	controlsLayout.addView(extraRow2);
	         	    	side=0;
	         	    }
						break;
	         		
	         	case 8:
	         		if(side==0){
	         	   		headerRow.addView(extraRow3);
	         	   		side=1;
	         	    }
	         	    else{    
	         	    	controlsLayout.addView(extraRow3);
	         	    	side=0;
	         	    }
						break;
	         		
	         	case 9:
					if (side==0) {
						headerRow.addView(extraRow4);
						side=1;
	                 } else {    
	             	 	controlsLayout.addView(extraRow4);
	             	 	side=0;
	                }
					break;
	         		
	         	case 10:
					if (side==0) {
	             	 	headerRow.addView(extraRow5);
	             	 	side=1;
	         	    } else {    
	         	    	controlsLayout.addView(extraRow5);
	         	    	side=0;
	         	    }
					break;
	         		
				case 11:
					if (side==0) {
			        	headerRow.addView(extraRow6);
			        	side=1;
			    	} else {    
			    		controlsLayout.addView(extraRow6);
			    		side=0;
			    	}
					break;
	         		
	         	case 12:
	         		if(side==0){
	         	            headerRow.addView(extraRow7);
	         	            side=1;
	         	    }
	         	    else{    
	         	    	controlsLayout.addView(extraRow7);
	         	    	side=0;
	         	    }
					break;
				}//end switch
			}//end for
		}//end if
	}//end addFunctionPanels
	
	/**
	 * Reads a serialized ArrayList from DCOperationSetting.srl in the app's files directory;
	 * element 1 is the sound curve shape.
	 */
	private void loadSettings() {
        ArrayList<Object> objectList = new ArrayList<Object>();
        ObjectInputStream readStream;
        FileInputStream fis;
        
        try {
        	fis = new FileInputStream(new File(getContext()
        			.getFilesDir(), "")
                    + File.separator + "DCOperationSetting.srl");
        	
        	readStream = new ObjectInputStream(fis);
        	objectList = (ArrayList<Object>) readStream.readObject();
        	// With fewer than two elements the curve shape keeps its current value.
        	if (objectList.size() >= 2) {
        		noneValue = (Integer)objectList.get(1);
        	}
        	readStream.close();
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
	
	/**
	 * Puts every active loco back to standstill, forward, default control bytes and all 13
	 * functions off. It then redraws the controls of each group that is enabled.
	 */
	private void resetControls() {
		for (int i = 0; i < dccActivity.activeLocoIndices.size(); i++) {
			
			int index = dccActivity.activeLocoIndices.get(i);
			
			// Empty slots in activeLocoIndices are skipped.
			if (dccActivity.locos[index] == null) {
				continue;
			}
			
			dccActivity.locos[index].setSpeed(0);
			dccActivity.locos[index].setForward(true);
			dccActivity.locos[index].setReverse(false);
			dccActivity.locos[index].setControlByte1('\u9680');
			dccActivity.locos[index].setControlByte2('\u4430');
			dccActivity.locos[index].setControlByte3('\u1d20');
			dccActivity.locos[index].setActive(false);

			dccActivity.locos[index].functionStates.clear();
			// One zero for each function 0..12, matching the 13 function buttons per group.
			for (int s = 0; s < 13; s++) {
				dccActivity.locos[index].functionStates.add(0);
			}
		}
		
		if (a2dpConnected) {
			forwardButton0.setBackgroundResource(R.drawable.dccforwardon);
			group1ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
			
			// Function id 0..12 maps in order to buttons H..T; ids outside that range and buttons
			// not yet created are skipped.
			for (int index = 0; index < firstIndices.size(); index++) {
				int id = firstIndices.get(index);
				int val = firstValues.get(index);
	
				switch (id) {
					case 0: if (actionButtonH != null) {
								setFunctionBackground(actionButtonH, val);
							}
						break;
							
					case 1: if (actionButtonI != null) {
								setFunctionBackground(actionButtonI, val);
							}
						break;
								
					case 2: if(actionButtonJ != null) {
								setFunctionBackground(actionButtonJ, val);
							}
						break;
								
					case 3: if (actionButtonK != null) {
								setFunctionBackground(actionButtonK, val);
							}
						break;
								
					case 4: if (actionButtonL != null) {
								setFunctionBackground(actionButtonL, val);
							}
						break;
								
					case 5: if (actionButtonM != null) {
								setFunctionBackground(actionButtonM, val);
							}
						break;
								
					case 6: if (actionButtonN != null) {
								setFunctionBackground(actionButtonN, val);
							}
						break;
								
					case 7: if (actionButtonO != null) {
								setFunctionBackground(actionButtonO, val);
							}
						break;
								
					case 8: if (actionButtonP != null) {
								setFunctionBackground(actionButtonP, val);
							}
						break;
								
					case 9: if (actionButtonQ != null) {
								setFunctionBackground(actionButtonQ, val);
							}
						break;
								
					case 10: if (actionButtonR != null) {
								 setFunctionBackground(actionButtonR, val);
							 }
						break;
								
					case 11: if(actionButtonS != null) {
								 setFunctionBackground(actionButtonS, val);
							 }
						break;
								
					case 12: if (actionButtonT != null) {
								 setFunctionBackground(actionButtonT, val);
							}
						break;
					}
				}
				
				// The speed bar, its layout and its current value are all set to 0 together.
				group1SpeedBar.setProgress(0);
				arrangeLayout(0, group1Layout);
				group1SpeedBar.setCurrent(0);
		}
		
		if (deviceSelected) {
			forwardButton1.setBackgroundResource(R.drawable.dccforwardon);
			group2ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
			
			// Function id 0..12 maps in order to functionButton0..12.
			for (int index = 0; index < group2FunctionIndexes.size(); index++) {
				int id = group2FunctionIndexes.get(index);
				int val = group2FunctionValues.get(index);
	
				switch (id) {
					case 0: if (functionButton0 != null) {
								setFunctionBackground(functionButton0, val);
							}
						break;
							
					case 1: if (functionButton1 != null) {
								setFunctionBackground(functionButton1, val);
							}
						break;
								
					case 2: if (functionButton2 != null) {
								setFunctionBackground(functionButton2, val);
							}
						break;
						
					case 3: if (functionButton3 != null) {
								setFunctionBackground(functionButton3, val);
							}
						break;
								
					case 4: if (functionButton4 != null) {
								setFunctionBackground(functionButton4, val);
							}
						break;
								
					case 5: if (functionButton5 != null) {
								setFunctionBackground(functionButton5, val);
							}
						break;
								
					case 6: if (functionButton6 != null) {
								setFunctionBackground(functionButton6, val);
							}
						break;
								
					case 7: if (functionButton7 != null) {
								setFunctionBackground(functionButton7, val);
							}
						break;
								
					case 8: if (functionButton8 != null) {
								setFunctionBackground(functionButton8, val);
							}
						break;
								
					case 9: if (functionButton9 != null) {
								setFunctionBackground(functionButton9, val);
							}
						break;
								
					case 10: if (functionButton10 != null) {
								 setFunctionBackground(functionButton10, val);
							 }
						break;
								
					case 11: if (functionButton11 != null) {
								 setFunctionBackground(functionButton11, val);
							 }
						break;	
						
					case 12: if (functionButton12 != null) {
								 setFunctionBackground(functionButton12, val);
							 }
						break;
					}
				}
				
				group2SpeedBar.setProgress(0);
				arrangeLayout(0, group2Layout);
				group2SpeedBar.setCurrent(0);
			}
		
			// This block sits inside the deviceSelected branch, so the third group is reset only
			// when deviceSelected is also true.
			if (group3Active) {
				forwardButton2.setBackgroundResource(R.drawable.dccforwardon);
				group3ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
				
				// Function id 0..12 maps in order to functionButton62..182, in steps of 10.
				for (int index = 0; index < group3FunctionIndexes.size(); index++) {
					int id = group3FunctionIndexes.get(index);
					int val = group3FunctionValues.get(index);
	
					switch (id) {
						case 0: if (functionButton62 != null) {
									setFunctionBackground(functionButton62, val);
								}
							break;
							
						case 1: if (functionButton72 != null) {
									setFunctionBackground(functionButton72, val);
								}
							break;
								
						case 2: if(functionButton82 != null) {
									setFunctionBackground(functionButton82, val);
								}
							break;
								
						case 3: if (functionButton92 != null) {
									setFunctionBackground(functionButton92, val);
								}
							break;
								
						case 4: if (functionButton102 != null) {
									setFunctionBackground(functionButton102, val);
								}
							break;
								
						case 5: if (functionButton112 != null) {
									setFunctionBackground(functionButton112, val);
								}
							break;
				
						case 6: if (functionButton122 != null) {
									setFunctionBackground(functionButton122, val);
								}
							break;

						case 7: if (functionButton132 != null) {
									setFunctionBackground(functionButton132, val);
								}
							break;

						case 8: if (functionButton142 != null) {
									setFunctionBackground(functionButton142, val);
								}
							break;

						case 9: if (functionButton152 != null) {
									setFunctionBackground(functionButton152, val);
								}
							break;

						case 10: if (functionButton162 != null) {
									 setFunctionBackground(functionButton162, val);
								 }
							break;

						case 11: if (functionButton172 != null) {
									 setFunctionBackground(functionButton172, val);
								 }
							break;

						case 12: if (functionButton182 != null) {
									 setFunctionBackground(functionButton182, val);
								 }
							break;
						}
					}
					
					balanceSlider.setProgress(0);
					arrangeLayout(0, group3Layout);
					balanceSlider.setCurrent(0);
				}
	}//end resetControls
}
