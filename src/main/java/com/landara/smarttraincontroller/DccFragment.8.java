package com.landara.smarttraincontroller;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DccFragment 
					extends android.support.v4.app.Fragment {
	
	/**
	 * These request codes are matched against requestCode in the result handler.
	 */
	private static final int STOP_FROM_SOUNDS = 0;
	private static final int UPDATE_FRAGMENT = 1;
	private static final int STOP_FROM_ACCESSORIES = 2;
    
    private DccActivity dccActivity;
	
	private boolean portrait = false;
	private boolean isDccPage = false;
	private int dccTrainPosition = 0;
	private ViewPager pager;

	LinearLayout extraRow2;
	LinearLayout extraRow3;
	LinearLayout functionLayout1;
		
	    
    private Button soundStopButton;
    private Button soundStopButton2;
    private Button soundStopButton3;
    private TextView audioOutputLabel;
    private TextView audioOutputLabelTwo;
    private TextView audioOutputLabelThree;
    /**
     * These are ARGB colour values with full alpha. The speaker colour marks the speaker label,
     * and the headphone colour covers both headphone and Bluetooth output.
     */
    private int speakerColor = 0xFFF50606;
    private int headphoneColor = 0xFFFFFFFF;
    
    Bitmap cacheBitmap, cachedBitmap1, cachedBitmap3, cachedBitmap4;

    // 1 = speaker, 2 = wired headphones, 3 = Bluetooth A2DP output
    private int audioOutputState = -1;

    private HeadsetReceiver headsetReceiver;
    private BluetoothA2dp a2dpProfile;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothProfile.ServiceListener a2dpListener;
    private AdapterStateReceiver adapterStateReceiver;
    
	////////////////////////////////////////////////////////////////////////////////////////////////////FRAGMENT LIFE CYCLE
	
    // result of a started activity: update sound settings, stop, or jump to a train page
    @Override
    public void a(int requestCode, int resultCode, Intent data)
    {
 
        switch(requestCode)
        {
          case UPDATE_FRAGMENT:
          {
            try
            {
              String CarAddressTemp = data.getStringExtra("CarAddress");
              // A null data intent ends in the empty catch and leaves the page as it is.
              int IndexCarAddressTemp = dccActivity.dccTrainPageIndex.indexOf(Integer.valueOf(CarAddressTemp));
              pager.setCurrentItem(IndexCarAddressTemp);
            }
            catch (NullPointerException npe) {}
            
            break;
          }
          
          case STOP_FROM_SOUNDS:
          {
        	try
            {	        	        
	        	// A null intent or a missing extra throws here and is caught, so the controls are
	        	// reset only when the extra equals its own key.
	        	if (data.getStringExtra("StopFromSound").equals("StopFromSound")) 
	        	{
        		resetControls();
	    		}
            }
            catch (NullPointerException npe) {System.out.println("StopFromSound");}
            
        	// Each extra is read in its own try block, so a missing sound sync value does not stop
        	// the volume value from being applied, and the reverse.
        	try
            {	        	        
	        	String SoundSynTemp = data.getStringExtra("soundsyncbarLv");
	        	String CarAddressTemp = data.getStringExtra("CarAddress");
	        	int CarAddressTempInt = Integer.parseInt(CarAddressTemp);
	        	float SoundSynTemp_2 = Float.parseFloat(SoundSynTemp);
	        	// Only addresses 3 and above are written into trainList; lower addresses leave
	        	// every train unchanged.
	        	if (CarAddressTempInt >= 3)
	        	{	          
	        		dccActivity.trainList[CarAddressTempInt].setSoundSync(SoundSynTemp_2); 
	        	}
            }
            catch (NullPointerException npe) {System.out.println("SoundSynTemp");}
        	
        	try
            {	        	        
	        	String SoundVolumeTemp = data.getStringExtra("soundvolumebarLv");
	        	String CarAddressTemp = data.getStringExtra("CarAddress");
	        	int CarAddressTempInt = Integer.parseInt(CarAddressTemp);
	        	float SoundVolumeTemp_2 = Float.parseFloat(SoundVolumeTemp);
	        	if (CarAddressTempInt >= 3)
	        	{	          
	        		dccActivity.trainList[CarAddressTempInt].setSoundVolume(SoundVolumeTemp_2);	
	        		System.out.println("WHS: " + dccActivity.trainList[CarAddressTempInt].getSoundVolume());
	        	}
	        	System.out.println("SoundVolumeTemp_2: " + SoundVolumeTemp_2 + " CarAddressTemp: " + CarAddressTemp);
            }
            catch (NullPointerException npe) {System.out.println("SoundVolumeTemp");}
        	
        	// The stop buttons are refreshed after every result from the sound screen, whatever
        	// extras came back. Each button is null-checked because any of them may be unassigned.
        	if (ControllerState.getInstance().isReady()) 
	    	{  
        		if (null != soundStopButton) soundStopButton.setBackgroundResource(R.drawable.soundstopon);
        		if (null != soundStopButton2) soundStopButton2.setBackgroundResource(R.drawable.soundstopon);
        		if (null != soundStopButton3) soundStopButton3.setBackgroundResource(R.drawable.soundstopon);		 			
	    	}
        	else
        	{
        		if (null != soundStopButton) soundStopButton.setBackgroundResource(R.drawable.soundstopoff);
        		if (null != soundStopButton2) soundStopButton2.setBackgroundResource(R.drawable.soundstopoff);
        		if (null != soundStopButton3) soundStopButton3.setBackgroundResource(R.drawable.soundstopoff);
        	}
        	
        	break;
          }
          case STOP_FROM_ACCESSORIES:
          { 
        	try
            {	        	        
	        	if (data.getStringExtra("StopFromAccessories").equals("StopFromAccessories")) 
	        	{
        		resetControls();
	    		}
            }
            catch (NullPointerException npe) {}
        	
        	// This is the same button refresh as for the sound screen. It runs even when no stop
        	// was requested.
        	if (ControllerState.getInstance().isReady()) 
	    	{  
        		if (null != soundStopButton) soundStopButton.setBackgroundResource(R.drawable.soundstopon);
        		if (null != soundStopButton2) soundStopButton2.setBackgroundResource(R.drawable.soundstopon);
        		if (null != soundStopButton3) soundStopButton3.setBackgroundResource(R.drawable.soundstopon);
        			
	    	}
        	else
        	{
        		if (null != soundStopButton) soundStopButton.setBackgroundResource(R.drawable.soundstopoff);
        		if (null != soundStopButton2) soundStopButton2.setBackgroundResource(R.drawable.soundstopoff);
        		if (null != soundStopButton3) soundStopButton3.setBackgroundResource(R.drawable.soundstopoff);
        	}
        	
        	break;
          }
        }
    } // end of a
 	

    // saves the page state into the bundle
    @Override
    public void h(Bundle savedInstanceState)
    {
    	super.h(savedInstanceState);
    	
    	// The pager is read only in portrait. In other orientations the last stored train position
    	// is saved as is.
    	if (portrait)
    	{
            dccTrainPosition = pager.getCurrentItem();
    	}
    	    	
    	savedInstanceState.putBoolean("IsDCCPage", isDccPage);
    	savedInstanceState.putInt("DccTrainPos", dccTrainPosition);
    } // end of h

    
        
    // unregisters the receivers, stops the locos and saves the trains
    @Override
    public void k() 
    {
    	super.k();
        
        // Both unregister calls share one try, so an exception from the first skips the second.
        // Every exception is swallowed.
        try
        {  
        	c().unregisterReceiver(headsetReceiver);
        	c().unregisterReceiver(adapterStateReceiver);
    	}
        catch(Exception e){} 
        
        // Locos are stopped and the sound handler is released only in this mode. The trains are
        // saved in every case.
        if (dccActivity.isNotDccMode)
    	{  	    	        	        	
        	stopAllLocos();
    		if(ControllerState.getInstance().getListener() != null){
				ControllerState.getInstance().setHandler((ESAudioCoderModule.AudioCoder) null);
				}
    		
    		// The busy flag is cleared only if it is set, so the controller is not left busy after
    		// these locos are stopped.
    		if(ControllerState.getInstance().isBusy()) ControllerState.getInstance().setBusy(false);
    	}
    	
    	saveTrains();    	    	
    } // end of k


    @Override
    public void l() 
    {
    	super.l();
    } // end of l

	   
    // drops the cached bitmaps
    @Override
    public void n()
	{
		super.n();
		
		// A reference is dropped only while its bitmap is not yet recycled. A recycled bitmap
		// keeps its field.
		if(null != cachedBitmap1 && !cachedBitmap1.isRecycled())
		{
			cachedBitmap1 = null;
		}
		
		if(null != cacheBitmap && !cacheBitmap.isRecycled())
		{
			cacheBitmap = null;
		}
		
		if(null != cachedBitmap3 && !cachedBitmap3.isRecycled())
		{
			cachedBitmap3 = null;
		}
		
		if(null != cachedBitmap4 && !cachedBitmap4.isRecycled())
		{
			cachedBitmap4 = null;
		}
			
		// System.gc is only a hint to the runtime. Collection of the dropped bitmaps is not
		// guaranteed.
		System.gc();
	}// end of n
    
	/////////////////////////////////////////////////////////////////////////////
    private class HeadsetReceiver extends BroadcastReceiver 
	{					
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			boolean gettingA2DP = false;
			if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) 
			{
				// A missing state extra reads as -1. Only 0 turns recording off, so -1 still turns
				// it on while taking the default branch below.
				int status = 	intent.getIntExtra("state", -1); 
				if (status == 0) ControllerState.getInstance().setRecording(false);
				else ControllerState.getInstance().setRecording(true);
				switch (status) 
				{
				case 0: // headset has been removed
					               
					audioOutputState = 1;
					if (null != audioOutputLabel)
					{
						audioOutputLabel.setText(a(R.string.AudioOutput) + " Speaker");
					
						audioOutputLabel.setTextColor(speakerColor);
					}
					if (null != audioOutputLabelTwo)
					{
						audioOutputLabelTwo.setText(a(R.string.AudioOutput) + " Speaker");		
						audioOutputLabelTwo.setTextColor(speakerColor);
					}
					if (null != audioOutputLabelThree)
					{
						audioOutputLabelThree.setText(a(R.string.AudioOutput) + " Speaker");		
						audioOutputLabelThree.setTextColor(speakerColor);
					}
					
					break;
				case 1: // headset has been plugged in
					gettingA2DP = true;
					audioOutputState = 2;
					if (null != audioOutputLabel)
					{
						audioOutputLabel.setText(a(R.string.AudioOutput) + " Headphones");
						
						audioOutputLabel.setTextColor(headphoneColor);
					}
					if (null != audioOutputLabelTwo)
					{
						audioOutputLabelTwo.setText(a(R.string.AudioOutput) + " Headphones");						
						audioOutputLabelTwo.setTextColor(headphoneColor);
					}
					if (null != audioOutputLabelThree)
					{
						audioOutputLabelThree.setText(a(R.string.AudioOutput) + " Headphones");						
						audioOutputLabelThree.setTextColor(headphoneColor);
					}
					
					break;
				default: 
					System.out.println("I have no idea what the headset state is"); 
				}
								
				// Bluetooth output is checked only when no wired headset was reported, meaning
				// state 0 or an unknown state. A plugged headset keeps the headphone label.
				if (!gettingA2DP)
				{
					// get the bluetooth adapter
					bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					
					a2dpListener =  null;
					
					// A new listener replaces the previous one on every qualifying headset
					// broadcast.
					a2dpListener = new BluetoothProfile.ServiceListener() {

						@Override
						public void onServiceConnected(int profile, BluetoothProfile proxy) 
						{
							if (profile == BluetoothProfile.A2DP)
							{
								a2dpProfile = (BluetoothA2dp) proxy;

								try
								{
									ControllerState.getInstance().setRecording(true);
									audioOutputState = 3;
									if (null != audioOutputLabel)
									{
										// Each label gets its own try, so a failure on one label
										// still lets the other two update.
										try {
											audioOutputLabel.setText(a(R.string.AudioOutput) + " BluetoothA2DPOutput");
										
											audioOutputLabel.setTextColor(headphoneColor);
										} catch (Exception e) {}
									}
									if (null != audioOutputLabelTwo)
									{
										try {
											audioOutputLabelTwo.setText(a(R.string.AudioOutput) + " BluetoothA2DPOutput");
																				
											audioOutputLabelTwo.setTextColor(headphoneColor);
										} catch (Exception e) {}
									}
									if (null != audioOutputLabelThree)
									{
										try {
											audioOutputLabelThree.setText(a(R.string.AudioOutput) + " BluetoothA2DPOutput");
											
											audioOutputLabelThree.setTextColor(headphoneColor);
										} catch (Exception e) {}
									}
								} 
								catch(Exception e)
								{
									System.out.println("WHS DCC BluetoothAdapter");
								}
								
								// The proxy is closed as soon as the labels are set, so each
								// headset broadcast opens and releases its own A2DP proxy.
								bluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, a2dpProfile);
							}
						}

						@Override
						public void onServiceDisconnected(int profile) {
						}
					};
					try
					{
						bluetoothAdapter.getProfileProxy(context, a2dpListener, BluetoothProfile.A2DP);
					}
					catch(Exception e)
					{
						System.out.println("WHS Catch: mBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.A2DP)");
					}
				}
			}
		}
	}
     
    ////////////////////////////////////////////////////////////////////////////////
    private class AdapterStateReceiver extends BroadcastReceiver
    {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
	    	String intentAction = intent.getAction();
	    	if (intentAction.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
	    	{
	    		// A missing state extra yields ERROR, which matches no case, so the output state
	    		// and labels stay as they are.
	    		int btState= intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
	    		switch (btState) 
	    		{
	    		case BluetoothAdapter.STATE_OFF:
	    		// When Bluetooth turns off, the headphone label comes back only if the last
	    		// recorded state was wired headphones (2). Any other state, including -1 and 3,
	    		// falls back to the speaker.
	    		if (audioOutputState == 2)
	    		{
			    	ControllerState.getInstance().setRecording(true);
			    	if (null != audioOutputLabel)
					{
	    				audioOutputLabel.setText(a(R.string.AudioOutput) + " Headphones");
					
	    				audioOutputLabel.setTextColor(headphoneColor);
					}
	    			if (null != audioOutputLabelTwo)
					{
	    				audioOutputLabelTwo.setText(a(R.string.AudioOutput) + " Headphones");						
						audioOutputLabelTwo.setTextColor(headphoneColor);
					}
	    			if (null != audioOutputLabelThree)
					{
	    				audioOutputLabelThree.setText(a(R.string.AudioOutput) + " Headphones");						
						audioOutputLabelThree.setTextColor(headphoneColor);
					}
	    		} else {
	    			audioOutputState = 1;
	    			ControllerState.getInstance().setRecording(false);
	    			if (null != audioOutputLabel)
					{
	    				audioOutputLabel.setText(a(R.string.AudioOutput) + " Speaker");
					
	    				audioOutputLabel.setTextColor(speakerColor);
					}
	    			if (null != audioOutputLabelTwo)
					{
	    				audioOutputLabelTwo.setText(a(R.string.AudioOutput) + " Speaker");						
						audioOutputLabelTwo.setTextColor(speakerColor);
					}
	    			if (null != audioOutputLabelThree)
					{
	    				audioOutputLabelThree.setText(a(R.string.AudioOutput) + " Speaker");						
						audioOutputLabelThree.setTextColor(speakerColor);
					}
		    	} 
		    	break;
		    	// An adapter turning on is taken as Bluetooth output at once. Recording is turned
		    	// on and the state is set to 3.
		    	case BluetoothAdapter.STATE_ON:
		    		ControllerState.getInstance().setRecording(true);
		    		audioOutputState = 3;
		    		if (null != audioOutputLabel)
					{
		    			audioOutputLabel.setText(a(R.string.AudioOutput) + " BluetoothA2DPOutput");
					
		    			audioOutputLabel.setTextColor(headphoneColor);
					}
		    		if (null != audioOutputLabelTwo)
					{
		    			audioOutputLabelTwo.setText(a(R.string.AudioOutput) + " BluetoothA2DPOutput");						
						audioOutputLabelTwo.setTextColor(headphoneColor);
					}
		    		if (null != audioOutputLabelThree)
					{
		    			audioOutputLabelThree.setText(a(R.string.AudioOutput) + " BluetoothA2DPOutput");						
						audioOutputLabelThree.setTextColor(headphoneColor);
					}
		    		break;
		    	}
	    	}
		}
    }
    
} // end of class
