package com.landara.smarttraincontroller;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

// Part of the DccFragment: shows the speed meter background for a speed-bar value, changes a
// train's direction and resends its speed, and wires the forward/reverse buttons and the vertical
// speed bar of each throttle panel, which send speed commands and drive the engine sound.
public class DccFragment extends android.support.v4.app.Fragment
{
	private DccActivity dccActivity;
	private boolean a2dpConnected = false;
	private boolean deviceSelected = false;
	private boolean group3Active = false;
	private Button forwardButton0;
	private Button forwardButton1;
	private Button forwardButton2;
	private Button group1ReverseButton;
	private Button group2ReverseButton;
	private Button group3ReverseButton;
	private RelativeLayout group1Layout;
	private RelativeLayout group2Layout;
	private RelativeLayout group3Layout;
	private VerticalSeekBar group1SpeedBar;
	private VerticalSeekBar group2SpeedBar;
	private VerticalSeekBar balanceSlider;
	/**
	 * These fields hold the values of the last command sent. All three panels and both buttons
	 * share them, so they hold whatever was sent last.
	 */
	private int currentIndex= 3;
	private int currentAddress= 1;
	private int direction= 0;
	private char controlByte1= '\u9680';
	private char controlByte2= '\u4430';
	private char controlByte3= '\u1d20';
	// Speed curve for the engine sound: 0 quadratic, 1 linear, otherwise square root.
	private int noneValue= 0;

	/**
	 * Picks the meter background for a speed-bar value; 0 to 30 each have their own image.
	 */
	private void arrangeLayout(int progressValue,RelativeLayout targetLayout)
	{
		switch (progressValue)
		{
			case 0:
				targetLayout.setBackgroundResource(R.drawable.meter0);
				break;
			case 1:
				targetLayout.setBackgroundResource(R.drawable.meter1);
				break;
			case 2:
				targetLayout.setBackgroundResource(R.drawable.meter2);
				break;
			case 3:
				targetLayout.setBackgroundResource(R.drawable.meter3);
				break;
			case 4:
				targetLayout.setBackgroundResource(R.drawable.meter4);
				break;
			case 5:
				targetLayout.setBackgroundResource(R.drawable.meter5);
				break;
			case 6:
				targetLayout.setBackgroundResource(R.drawable.meter6);
				break;
			case 7:
				targetLayout.setBackgroundResource(R.drawable.meter7);
				break;
			case 8:
				targetLayout.setBackgroundResource(R.drawable.meter8);
				break;
			case 9:
				targetLayout.setBackgroundResource(R.drawable.meter9);
				break;
			case 10:
				targetLayout.setBackgroundResource(R.drawable.meter10);
				break;
			case 11:
				targetLayout.setBackgroundResource(R.drawable.meter11);
				break;
			case 12:
				targetLayout.setBackgroundResource(R.drawable.meter12);
				break;
			case 13:
				targetLayout.setBackgroundResource(R.drawable.meter13);
				break;
			case 14:
				targetLayout.setBackgroundResource(R.drawable.meter14);
				break;
			case 15:
				targetLayout.setBackgroundResource(R.drawable.meter15);
				break;
			case 16:
				targetLayout.setBackgroundResource(R.drawable.meter16);
				break;
			case 17:
				targetLayout.setBackgroundResource(R.drawable.meter17);
				break;
			case 18:
				targetLayout.setBackgroundResource(R.drawable.meter18);
				break;
			case 19:
				targetLayout.setBackgroundResource(R.drawable.meter19);
				break;
			case 20:
				targetLayout.setBackgroundResource(R.drawable.meter20);
				break;
			case 21:
				targetLayout.setBackgroundResource(R.drawable.meter21);
				break;
			case 22:
				targetLayout.setBackgroundResource(R.drawable.meter22);
				break;
			case 23:
				targetLayout.setBackgroundResource(R.drawable.meter23);
				break;
			case 24:
				targetLayout.setBackgroundResource(R.drawable.meter24);
				break;
			case 25:
				targetLayout.setBackgroundResource(R.drawable.meter25);
				break;
			case 26:
				targetLayout.setBackgroundResource(R.drawable.meter26);
				break;
			case 27:
				targetLayout.setBackgroundResource(R.drawable.meter27);
				break;
			case 28:
				targetLayout.setBackgroundResource(R.drawable.meter28);
				break;
			case 29:
				targetLayout.setBackgroundResource(R.drawable.meter29);
				break;
			case 30:
				targetLayout.setBackgroundResource(R.drawable.meter30);
				break;
			// Values above 30, and negative values, also show the full meter30 image.
			default:
				targetLayout.setBackgroundResource(R.drawable.meter30);
				break;
		}
	}

	// Switches the train at the given index to forward (true) or reverse and resends its current
	// speed with the sign matching the new direction.
	private void scrollToPage(int adjustedValue,boolean connectionValue)
	{
		currentIndex=adjustedValue;
		currentAddress= dccActivity.trainList[adjustedValue].getLocoAddress();
		// The stored speed's sign is forced to match the new direction: forward makes it positive,
		// reverse makes it negative, and 0 stays 0 either way.
		direction= dccActivity.trainList[adjustedValue].getSecondaryAddress();
		if(connectionValue)
		{
			if(direction<0)
			{
				direction=direction*-1;
			}
			dccActivity.trainList[adjustedValue].setReady(true);
			dccActivity.trainList[adjustedValue].setBusy(false);
		}
		else
		{
			if(direction>0)
			{
				direction=direction*-1;
			}
			dccActivity.trainList[adjustedValue].setReady(false);
			dccActivity.trainList[adjustedValue].setBusy(true);
		}
		controlByte1= dccActivity.trainList[adjustedValue].getOtherAddresses();
		controlByte2= dccActivity.trainList[adjustedValue].getLeftVolume();
		controlByte3= dccActivity.trainList[adjustedValue].getRightVolume();
		// Stores the signed speed before it is encoded, in the same form the speed bars store.
		dccActivity.trainList[adjustedValue].setTutorialGroup(direction);
		// Non-positive speeds are sent negated with bit 0x80 set, positive ones lowered by one.
		if(direction<=0)
		{
			// Worked numbers: -63 becomes 63|0x80 = 0xBF, -127 becomes 0xFF, and 0 becomes 0x80.
			direction=direction*-1;
			direction=direction|0x80;
		}
		else
		{
			// The two negations give d-1, so 127 becomes 126, 63 becomes 62 and 4 becomes 3. A
			// stopped train takes the branch above, so 0 is sent as 0x80 in either direction.
			direction=direction*-1;
			direction=(direction+1)*-1;
		}

		// Flag sent with the packet: 0 when the train reports a connection, otherwise 1.
		int audio;
		if(dccActivity.trainList[adjustedValue].getConnection())
		{
			audio=0;
		}
		else
		{
			audio=1;
		}
		// For speeds within -127..127 the encoded value fits in 0..0xFF, so the char cast does not
		// change it.
		sendAudioDataPacket(currentIndex,currentAddress,(char)direction,controlByte1,controlByte2,controlByte3,audio);
	}

	// Wires one throttle panel (0, 1 or the third) for the train at pageIndex: sizes the
	// forward/reverse buttons, sets the scaled speed-bar thumb, and sends speed commands and
	// engine sound updates when the speed bar moves.
	private void setupControls(View rootView,int panelIndex,int pageIndex)
	{
		Drawable intialThumb=d().getDrawable(R.drawable.dccthumb);
		// The thumb height is two sevenths of the width left after 160 pixels. The division is
		// done in integers before the float cast. Example: screenWidth 1080 gives 920/7 = 131,
		// times 2 = 262 pixels, so the scale is 262 divided by the intrinsic height.
		Drawable scaledThumb=scaleDrawable(intialThumb,(float)((dccActivity.screenWidth-160)/7*2)/intialThumb.getIntrinsicHeight());

		if(panelIndex==0)
		{
			// Every panel looks up the same ids, each in its own rootView, so these ids only need
			// to be unique within one panel layout.
			forwardButton0=(Button)rootView.findViewById(R.id.dccforward);
			ViewGroup.LayoutParams params=forwardButton0.getLayoutParams();
			// The button is square, one sixth of the screen width; at width 1080 that is 180 by
			// 180.
			params.width=dccActivity.screenWidth/6;
			params.height=dccActivity.screenWidth/6;
			forwardButton0.setLayoutParams(params);
			// This listener reads group1ReverseButton at click time. That field is assigned below,
			// within this same call.
			forwardButton0.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					forwardButton0.setBackgroundResource(R.drawable.dccforwardon);
					group1ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
					// The button images change even for an empty slot, but only an existing train
					// is sent a command.
					if(dccActivity.trainList[pageIndex]!=null)
					{
						dccActivity.trainList[pageIndex].setReady(true);
						dccActivity.trainList[pageIndex].setBusy(false);
						scrollToPage(pageIndex,true);
					}
				}
			});

			group1ReverseButton=(Button)rootView.findViewById(R.id.dccreverse);
			ViewGroup.LayoutParams reverseParams=group1ReverseButton.getLayoutParams();
			reverseParams.width=dccActivity.screenWidth/6;
			reverseParams.height=dccActivity.screenWidth/6;
			group1ReverseButton.setLayoutParams(reverseParams);
			group1ReverseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					forwardButton0.setBackgroundResource(R.drawable.dccforwardoff);
					group1ReverseButton.setBackgroundResource(R.drawable.dccreverseon);
					if(dccActivity.trainList[pageIndex]!=null)
					{
						dccActivity.trainList[pageIndex].setBusy(true);
						dccActivity.trainList[pageIndex].setReady(false);
						scrollToPage(pageIndex,false);
					}
				}
			});
			group1Layout=(RelativeLayout)rootView.findViewById(R.id.dccspeedbarbg);
			group1SpeedBar = (VerticalSeekBar) rootView.findViewById(R.id.verticalDccSeekbar);
			// Set once panel 0 has been wired.
			a2dpConnected=true;
			if(dccActivity.trainList[pageIndex]!=null)
			{
				// Both are restored before the listener below is attached. Any progress change
				// they make therefore does not reach that listener and sends no command.
				showDirection(forwardButton0,group1ReverseButton,pageIndex);
				showSpeed(group1SpeedBar,group1Layout,pageIndex);
			}
			group1SpeedBar.setThumb(scaledThumb);
			group1SpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
				{
					// This runs for drags and for programmatic changes alike, because fromUser is
					// not checked. An empty slot changes nothing, not even the meter.
					if(dccActivity.trainList[pageIndex]!=null)
					{
						arrangeLayout(progress,group1Layout);
						dccActivity.trainList[pageIndex].setTutorialGroup(progress);
						currentIndex=pageIndex;
						currentAddress=dccActivity.trainList[pageIndex].getLocoAddress();
						// Scales 0..30 to 0..127 with integer division: 30 gives 127, 15 gives 63,
						// and 1 gives 4.
						direction=progress*127/30;
						if(dccActivity.trainList[pageIndex].isReverse())
						{
							direction=direction*-1;
						}
						controlByte1=dccActivity.trainList[pageIndex].getOtherAddresses();
						controlByte2=dccActivity.trainList[pageIndex].getLeftVolume();
						controlByte3=dccActivity.trainList[pageIndex].getRightVolume();
						// Stores the signed speed; for example, progress 15 in reverse stores -63.
						dccActivity.trainList[pageIndex].setTutorialGroup(direction);
						if(direction<=0)
						{
							direction=direction*-1;
							direction=direction|0x80;
						}
						else
						{
							direction=direction*-1;
							direction=(direction+1)*-1;
						}
						int audio=dccActivity.trainList[pageIndex].getConnection()?0:1;
						sendAudioDataPacket(currentIndex,currentAddress,(char)direction,controlByte1,controlByte2,controlByte3,audio);
						// Make this train the one whose engine sound plays.
						if(!dccActivity.trainList[pageIndex].isSoundSelected())
						{
							// This only happens on the first change after another train had the
							// sound. Every other active train is deselected, so at most one active
							// train stays selected. Every index in activeTrainIndices must hold a
							// non-null train, or the loop below throws.
							dccActivity.trainList[pageIndex].setSoundSelected(true);
							for(int listIndex=0;listIndex<dccActivity.activeTrainIndices.size();listIndex++)
							{
								int trainIndex=dccActivity.activeTrainIndices.get(listIndex).intValue();
								if(pageIndex!=trainIndex)
								{
									dccActivity.trainList[trainIndex].setSoundSelected(false);
								}
							}
							// The current engine sound is stopped before any load. Kinds other
							// than 1 and 2 load nothing new.
							ControllerState.getInstance().getEngineSound().stop();
							if(dccActivity.trainList[pageIndex].getKind()==1)
							{
								ControllerState.getInstance().getEngineSound().load("SL_",7,DccFragment.this.c());
							}
							else if(dccActivity.trainList[pageIndex].getKind()==2)
							{
								ControllerState.getInstance().getEngineSound().load("commuter_car_",7,DccFragment.this.c());
							}
						}
						// Kind 0 trains leave the engine sound and the throttle untouched.
						if(dccActivity.trainList[pageIndex].getKind()!=0)
						{
							ControllerState.getInstance().getEffectSound().setMode(1);
							// Throttle curve at progress 15: a ratio of 0.5 gives 0.25 quadratic,
							// 0.5 linear, or about 0.707 square root.
							float ratio=progress/30.0F;
							double pow;
							if(noneValue==0)
							{
								pow=Math.pow(ratio,2.0);
							}
							else if(noneValue==1)
							{
								pow=Math.pow(ratio,1.0);
							}
							else
							{
								pow=Math.pow(ratio,0.5);
							}
							float pitch=dccActivity.trainList[pageIndex].getSoundPitch();
							ControllerState.getInstance().setThrottle(pow);
							if(ControllerState.getInstance().getEngineSound()!=null)
							{
								ControllerState.getInstance().getEngineSound().setProfile(dccActivity.trainList[pageIndex].getSoundProfile());
								double position=progress/30.0;
								// Reaching 0 stops the sound only once. The running flag is
								// cleared, a final update at position 0 is sent, and then the
								// sound fades out. Further zeros do nothing, since the flag is
								// already cleared.
								if(progress==0)
								{
									if(ControllerState.getInstance().isRunning())
									{
										ControllerState.getInstance().setRunning(false);
										ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
										ControllerState.getInstance().getEngineSound().fadeOut();
									}
								}
								else
								{
									// Any nonzero speed marks the shared controller as running,
									// and every change sends an update.
									if(!ControllerState.getInstance().isRunning())
									{
										ControllerState.getInstance().setRunning(true);
									}
									ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
								}
							}
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
		}
		else if(panelIndex==1)
		{
			// Same wiring as panel 0 but with panel 1's own fields. A change to one panel's
			// listeners must be repeated in all three.
			forwardButton1=(Button)rootView.findViewById(R.id.dccforward);
			ViewGroup.LayoutParams params=forwardButton1.getLayoutParams();
			params.width=dccActivity.screenWidth/6;
			params.height=dccActivity.screenWidth/6;
			forwardButton1.setLayoutParams(params);
			forwardButton1.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					forwardButton1.setBackgroundResource(R.drawable.dccforwardon);
					group2ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
					if(dccActivity.trainList[pageIndex]!=null)
					{
						dccActivity.trainList[pageIndex].setReady(true);
						dccActivity.trainList[pageIndex].setBusy(false);
						scrollToPage(pageIndex,true);
					}
				}
			});

			group2ReverseButton=(Button)rootView.findViewById(R.id.dccreverse);
			ViewGroup.LayoutParams reverseParams=group2ReverseButton.getLayoutParams();
			reverseParams.width=dccActivity.screenWidth/6;
			reverseParams.height=dccActivity.screenWidth/6;
			group2ReverseButton.setLayoutParams(reverseParams);
			group2ReverseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					forwardButton1.setBackgroundResource(R.drawable.dccforwardoff);
					group2ReverseButton.setBackgroundResource(R.drawable.dccreverseon);
					if(dccActivity.trainList[pageIndex]!=null)
					{
						dccActivity.trainList[pageIndex].setBusy(true);
						dccActivity.trainList[pageIndex].setReady(false);
						scrollToPage(pageIndex,false);
					}
				}
			});
			group2Layout=(RelativeLayout)rootView.findViewById(R.id.dccspeedbarbg);
			group2SpeedBar = (VerticalSeekBar) rootView.findViewById(R.id.verticalDccSeekbar);
			// Set once panel 1 has been wired.
			deviceSelected=true;
			if(dccActivity.trainList[pageIndex]!=null)
			{
				showDirection(forwardButton1,group2ReverseButton,pageIndex);
				showSpeed(group2SpeedBar,group2Layout,pageIndex);
			}
			group2SpeedBar.setThumb(scaledThumb);
			group2SpeedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
				{
					if(dccActivity.trainList[pageIndex]!=null)
					{
						arrangeLayout(progress,group2Layout);
						dccActivity.trainList[pageIndex].setTutorialGroup(progress);
						currentIndex=pageIndex;
						currentAddress=dccActivity.trainList[pageIndex].getLocoAddress();
						direction=progress*127/30;
						if(dccActivity.trainList[pageIndex].isReverse())
						{
							direction=direction*-1;
						}
						controlByte1=dccActivity.trainList[pageIndex].getOtherAddresses();
						controlByte2=dccActivity.trainList[pageIndex].getLeftVolume();
						controlByte3=dccActivity.trainList[pageIndex].getRightVolume();
						dccActivity.trainList[pageIndex].setTutorialGroup(direction);
						if(direction<=0)
						{
							direction=direction*-1;
							direction=direction|0x80;
						}
						else
						{
							direction=direction*-1;
							direction=(direction+1)*-1;
						}
						int audio=dccActivity.trainList[pageIndex].getConnection()?0:1;
						sendAudioDataPacket(currentIndex,currentAddress,(char)direction,controlByte1,controlByte2,controlByte3,audio);
						// Make this train the one whose engine sound plays.
						if(!dccActivity.trainList[pageIndex].isSoundSelected())
						{
							dccActivity.trainList[pageIndex].setSoundSelected(true);
							for(int listIndex=0;listIndex<dccActivity.activeTrainIndices.size();listIndex++)
							{
								int trainIndex=dccActivity.activeTrainIndices.get(listIndex).intValue();
								if(pageIndex!=trainIndex)
								{
									dccActivity.trainList[trainIndex].setSoundSelected(false);
								}
							}
							ControllerState.getInstance().getEngineSound().stop();
							if(dccActivity.trainList[pageIndex].getKind()==1)
							{
								ControllerState.getInstance().getEngineSound().load("SL_",7,DccFragment.this.c());
							}
							else if(dccActivity.trainList[pageIndex].getKind()==2)
							{
								ControllerState.getInstance().getEngineSound().load("commuter_car_",7,DccFragment.this.c());
							}
						}
						if(dccActivity.trainList[pageIndex].getKind()!=0)
						{
							ControllerState.getInstance().getEffectSound().setMode(1);
							float ratio=progress/30.0F;
							double pow;
							if(noneValue==0)
							{
								pow=Math.pow(ratio,2.0);
							}
							else if(noneValue==1)
							{
								pow=Math.pow(ratio,1.0);
							}
							else
							{
								pow=Math.pow(ratio,0.5);
							}
							float pitch=dccActivity.trainList[pageIndex].getSoundPitch();
							ControllerState.getInstance().setThrottle(pow);
							if(ControllerState.getInstance().getEngineSound()!=null)
							{
								ControllerState.getInstance().getEngineSound().setProfile(dccActivity.trainList[pageIndex].getSoundProfile());
								double position=progress/30.0;
								if(progress==0)
								{
									if(ControllerState.getInstance().isRunning())
									{
										ControllerState.getInstance().setRunning(false);
										ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
										ControllerState.getInstance().getEngineSound().fadeOut();
									}
								}
								else
								{
									if(!ControllerState.getInstance().isRunning())
									{
										ControllerState.getInstance().setRunning(true);
									}
									ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
								}
							}
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
		}
		else
		{
			// Wiring for any panelIndex other than 0 or 1, with its own fields. It must stay in
			// step with the other two panels.
			forwardButton2=(Button)rootView.findViewById(R.id.dccforward);
			ViewGroup.LayoutParams params=forwardButton2.getLayoutParams();
			params.width=dccActivity.screenWidth/6;
			params.height=dccActivity.screenWidth/6;
			forwardButton2.setLayoutParams(params);
			forwardButton2.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					forwardButton2.setBackgroundResource(R.drawable.dccforwardon);
					group3ReverseButton.setBackgroundResource(R.drawable.dccreverseoff);
					if(dccActivity.trainList[pageIndex]!=null)
					{
						dccActivity.trainList[pageIndex].setReady(true);
						dccActivity.trainList[pageIndex].setBusy(false);
						scrollToPage(pageIndex,true);
					}
				}
			});
			group3ReverseButton=(Button)rootView.findViewById(R.id.dccreverse);
			ViewGroup.LayoutParams reverseParams=group3ReverseButton.getLayoutParams();
			reverseParams.width=dccActivity.screenWidth/6;
			reverseParams.height=dccActivity.screenWidth/6;
			group3ReverseButton.setLayoutParams(reverseParams);
			group3ReverseButton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					forwardButton2.setBackgroundResource(R.drawable.dccforwardoff);
					group3ReverseButton.setBackgroundResource(R.drawable.dccreverseon);
					if(dccActivity.trainList[pageIndex]!=null)
					{
						dccActivity.trainList[pageIndex].setBusy(true);
						dccActivity.trainList[pageIndex].setReady(false);
						scrollToPage(pageIndex,false);
					}
				}
			});
			group3Layout=(RelativeLayout)rootView.findViewById(R.id.dccspeedbarbg);
			balanceSlider = (VerticalSeekBar) rootView.findViewById(R.id.verticalDccSeekbar);
			// Set once this panel has been wired.
			group3Active=true;
			if(dccActivity.trainList[pageIndex]!=null)
			{
				showDirection(forwardButton2,group3ReverseButton,pageIndex);
				showSpeed(balanceSlider,group3Layout,pageIndex);
			}
			balanceSlider.setThumb(scaledThumb);
			balanceSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
				{
					if(dccActivity.trainList[pageIndex]!=null)
					{
						arrangeLayout(progress,group3Layout);
						dccActivity.trainList[pageIndex].setTutorialGroup(progress);
						currentIndex=pageIndex;
						currentAddress=dccActivity.trainList[pageIndex].getLocoAddress();
						direction=progress*127/30;
						if(dccActivity.trainList[pageIndex].isReverse())
						{
							direction=direction*-1;
						}
						controlByte1=dccActivity.trainList[pageIndex].getOtherAddresses();
						controlByte2=dccActivity.trainList[pageIndex].getLeftVolume();
						controlByte3=dccActivity.trainList[pageIndex].getRightVolume();
						dccActivity.trainList[pageIndex].setTutorialGroup(direction);
						if(direction<=0)
						{
							direction=direction*-1;
							direction=direction|0x80;
						}
						else
						{
							direction=direction*-1;
							direction=(direction+1)*-1;
						}
						int audio=dccActivity.trainList[pageIndex].getConnection()?0:1;
						sendAudioDataPacket(currentIndex,currentAddress,(char)direction,controlByte1,controlByte2,controlByte3,audio);
						// Make this train the one whose engine sound plays.
						if(!dccActivity.trainList[pageIndex].isSoundSelected())
						{
							dccActivity.trainList[pageIndex].setSoundSelected(true);
							for(int listIndex=0;listIndex<dccActivity.activeTrainIndices.size();listIndex++)
							{
								int trainIndex=dccActivity.activeTrainIndices.get(listIndex).intValue();
								if(pageIndex!=trainIndex)
								{
									dccActivity.trainList[trainIndex].setSoundSelected(false);
								}
							}
							ControllerState.getInstance().getEngineSound().stop();
							if(dccActivity.trainList[pageIndex].getKind()==1)
							{
								ControllerState.getInstance().getEngineSound().load("SL_",7,DccFragment.this.c());
							}
							else if(dccActivity.trainList[pageIndex].getKind()==2)
							{
								ControllerState.getInstance().getEngineSound().load("commuter_car_",7,DccFragment.this.c());
							}
						}
						if(dccActivity.trainList[pageIndex].getKind()!=0)
						{
							ControllerState.getInstance().getEffectSound().setMode(1);
							float ratio=progress/30.0F;
							double pow;
							if(noneValue==0)
							{
								pow=Math.pow(ratio,2.0);
							}
							else if(noneValue==1)
							{
								pow=Math.pow(ratio,1.0);
							}
							else
							{
								pow=Math.pow(ratio,0.5);
							}
							float pitch=dccActivity.trainList[pageIndex].getSoundPitch();
							ControllerState.getInstance().setThrottle(pow);
							if(ControllerState.getInstance().getEngineSound()!=null)
							{
								ControllerState.getInstance().getEngineSound().setProfile(dccActivity.trainList[pageIndex].getSoundProfile());
								double position=progress/30.0;
								if(progress==0)
								{
									if(ControllerState.getInstance().isRunning())
									{
										ControllerState.getInstance().setRunning(false);
										ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
										ControllerState.getInstance().getEngineSound().fadeOut();
									}
								}
								else
								{
									if(!ControllerState.getInstance().isRunning())
									{
										ControllerState.getInstance().setRunning(true);
									}
									ControllerState.getInstance().getEngineSound().update(position,pow,pitch,1.0);
								}
							}
						}
					}
				}
				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});
		}
	}

}
