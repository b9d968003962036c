/*
 * Shows the saved model railway accessories as tiles in three rows and sends a switch command
 * through the shared coder each time a tile is tapped. The accessory list is read from a
 * serialized file in onCreate, before the tiles are built, and written back in onPause, so each
 * tile's flagged state survives between visits. Tiles are built in list order, so the picture at
 * each index in itemImages belongs to the accessory at the same index. Power, audio and music
 * state live in the ControllerState singleton. The stop button, onPause and onResume start, stop,
 * pause and resume the audio output through it.
 */
package com.landara.smarttraincontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class Accessories extends AppCompatActivity
{
	/**
	 * Replaced as a whole by loadAccessories. If the file cannot be read, it stays empty and no
	 * tiles are built.
	 */
	private ArrayList<Accessory> accessories = new ArrayList<Accessory>();
	/**
	 * Gets one picture per tile, in the order addAccessoryItem is called. onCreate calls it in
	 * list order, so toggleAccessory can use the accessory's list index to find its picture.
	 */
	private ArrayList<ImageView> itemImages = new ArrayList<ImageView>();

	/**
	 * Copied from ControllerState in onCreate before any tile is built, because addAccessoryItem
	 * sizes its tiles and text from them. screenHeight is stored but not read here.
	 */
	private int screenWidth, screenHeight, density;

	private Button doneButton, stopButton;
	private TextView titleView;

	private IntentFilter headsetFilter;
	private HeadsetReceiver headsetReceiver;
	private AudioManager audioManager;
	/**
	 * The stop button's bounds when the finger went down, in the coordinates of the button's
	 * parent. ACTION_MOVE converts each touch point into the same coordinates before comparing.
	 */
	private Rect touchBounds;
	/**
	 * Set when the finger slides off the stop button. The next ACTION_UP then only clears it, so
	 * that press does nothing.
	 */
	private boolean touchMoved = false;
	private LinearLayout row1, row2, row3;

	/**
	 * Builds one tile as a vertical layout: a picture, then the name, then the address line. It
	 * takes a third of the screen width with weight 1 so the tiles in a row share the space, and a
	 * click hands the address and kind to toggleAccessory.
	 */
	private void addAccessoryItem(LinearLayout itemLayout, final int address, String name, final int kind)
	{
		LinearLayout accessoryItem = new LinearLayout(this);
		accessoryItem.setOrientation(LinearLayout.VERTICAL);

		LayoutParams itemLayoutParams = new LayoutParams(screenWidth / 3, LayoutParams.MATCH_PARENT);
		itemLayoutParams.weight = 1;
		itemLayoutParams.setMargins(8, 8, 8, 8);
		accessoryItem.setLayoutParams(itemLayoutParams);
		accessoryItem.setBackgroundResource(R.drawable.accessoryitembg);
		accessoryItem.setPadding(10, 10, 10, 10);

		accessoryItem.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				toggleAccessory(address, kind);
			}
		});

		// The same lookup as toggleAccessory: when two accessories share an address the later one
		// wins, and with no match index stays 0.
		int index = 0;
		for (int i = 0; i < accessories.size(); i ++)
		{
			if (accessories.get(i).getAddress() == address)
				index = i;
		}
		boolean flagged = accessories.get(index).isFlagged();

		ImageView itemImage = new ImageView(this);
		LayoutParams itemImageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		itemImageParams.weight = 1;
		itemImage.setLayoutParams(itemImageParams);

		// An unflagged accessory shows the "2" or "off" picture and a flagged one the "1" or "on"
		// picture. toggleAccessory keeps the same pairing after flipping the flag. Kind 8 and any
		// unknown kind always show the turntable picture.
		switch (kind)
		{
		case 0:
			if (!flagged)
				itemImage.setBackgroundResource(R.drawable.accessturnoutleft2);
			else
				itemImage.setBackgroundResource(R.drawable.accessturnoutleft1);
			break;
		case 1:
			if (!flagged)
				itemImage.setBackgroundResource(R.drawable.accessturnoutright2);
			else
				itemImage.setBackgroundResource(R.drawable.accessturnoutright1);
			break;
		case 2:
			if (!flagged)
				itemImage.setBackgroundResource(R.drawable.accesscurveturnoutleft2);
			else
				itemImage.setBackgroundResource(R.drawable.accesscurveturnoutleft1);
			break;
		case 3:
			if (!flagged)
				itemImage.setBackgroundResource(R.drawable.accesscurveturnoutright2);
			else
				itemImage.setBackgroundResource(R.drawable.accesscurveturnoutright1);
			break;
		case 4:
			if (!flagged)
				itemImage.setBackgroundResource(R.drawable.accessdoublecross2);
			else
				itemImage.setBackgroundResource(R.drawable.accessdoublecross1);
			break;
		case 5:
			if (!flagged)
				itemImage.setBackgroundResource(R.drawable.accessdoubleslip2);
			else
				itemImage.setBackgroundResource(R.drawable.accessdoubleslip1);
			break;
		case 6:
			if (!flagged)
				itemImage.setBackgroundResource(R.drawable.accesslightoff);
			else
				itemImage.setBackgroundResource(R.drawable.accesslighton);
			break;
		case 7:
			if (!flagged)
				itemImage.setBackgroundResource(R.drawable.accessoptionoff);
			else
				itemImage.setBackgroundResource(R.drawable.accessoptionon);
			break;
		case 8:
			itemImage.setBackgroundResource(R.drawable.accessturntable);
			break;
		default:
			itemImage.setBackgroundResource(R.drawable.accessturntable);
			break;
		}
		accessoryItem.addView(itemImage);
		// Added in step with the tile, keeping itemImages index-aligned with accessories.
		itemImages.add(itemImage);

		// The name sits at the bottom of its area and the address at the top, so the two lines
		// meet near the middle of the tile. Both are single line and auto-fitting.
		me.grantland.widget.AutofitTextView itemName = new me.grantland.widget.AutofitTextView(this);
		LayoutParams itemNameParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		itemNameParams.weight = 3;
		itemName.setLayoutParams(itemNameParams);
		itemName.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		itemName.setSingleLine(true);
		itemName.setText(name);
		itemName.setTextColor(0xffffffff);
		// This is integer division, so the size is truncated, and a density of 0 throws
		// ArithmeticException.
		itemName.setTextSize(screenWidth / density);
		accessoryItem.addView(itemName);

		me.grantland.widget.AutofitTextView itemAddress = new me.grantland.widget.AutofitTextView(this);
		LayoutParams itemAddressParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		itemAddressParams.weight = 3;
		itemAddress.setLayoutParams(itemAddressParams);
		itemAddress.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		itemAddress.setSingleLine(true);
		// The resource label is followed by the decimal address, so address 12 shows the label and
		// then "12".
		itemAddress.setText(this.getString(R.string.AddressLand) + String.valueOf(address));
		itemAddress.setTextColor(0xcccccccc);
		itemAddress.setTextSize(screenWidth / density);
		accessoryItem.addView(itemAddress);

		// The tile is appended after any already in this row.
		itemLayout.addView(accessoryItem);
	}

	/**
	 * A plug state of 0 clears audioPortConnected. Any other value, including -1 when the extra is
	 * missing, sets it.
	 */
	private class HeadsetReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (action.equals(Intent.ACTION_HEADSET_PLUG))
			{
				if (intent.getIntExtra("state", -1) == 0)
					ControllerState.getInstance().setAudioPortConnected(false);
				else
					ControllerState.getInstance().setAudioPortConnected(true);
			}
		}
	}

	/**
	 * Reads the list from Accessory.srl in the app's files directory. The empty child in new
	 * File(getFilesDir(), "") leaves the directory path, and the separator and file name are
	 * appended to it. On any caught failure the stack trace is printed and the list keeps its
	 * previous contents.
	 */
	private void loadAccessories()
	{
		ObjectInputStream input = null;
		try
		{
			input = new ObjectInputStream(new FileInputStream(new File(
					new File(getFilesDir(),
					"") + File.separator + "Accessory.srl")));
			accessories = (ArrayList<Accessory>) input.readObject();
			input.close();
		}
		catch (StreamCorruptedException e)
		{
			e.printStackTrace();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closes the file when reading throws; a second close does nothing.
			try { if (input != null) input.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Only acts when power is off. Power on is set before the signal starts. The audio port
	 * dialog appears when no audio port is connected.
	 */
	private void powerOn()
	{
		if (!ControllerState.getInstance().isPowerOn())
		{
			ControllerState.getInstance().setPowerOn(true);
			ControllerState.getInstance().getCoder().start();
			if (!ControllerState.getInstance().isAudioPortConnected())
				showAudioPortError();
		}
	}

	/**
	 * Sets this screen's result to cancelled with a StopFromAccessories extra so its caller learns
	 * of the stop. It then sends a fixed command to every train address, powers the signal off,
	 * stops the channel threads and rewinds the selected music track.
	 */
	private void stopAll()
	{
		Intent intent = new Intent();
		intent.putExtra("StopFromAccessories", "StopFromAccessories");
		setResult(Activity.RESULT_CANCELED, intent);

		for (int i = 0; i < ControllerState.getInstance().getTrainAddresses().size(); i++)
		{
			int address = ControllerState.getInstance().getTrainAddresses().get(i);
			// Defaults to 1 when the types list is shorter than the addresses list: with three
			// addresses and two types, the third train uses 1.
			int addressType = 1;
			if (ControllerState.getInstance().getTrainAddressTypes().size() > i)
				addressType = ControllerState.getInstance().getTrainAddressTypes().get(i);
			if (ControllerState.getInstance().getCoder() != null)
				ControllerState.getInstance().getCoder().sendCommand(address, addressType, '\0', '\u9680', '\u4430', '\u1d20');
		}

		// Playback state 0 is set before the coder stops. Nothing is stopped when power is already
		// off.
		if (ControllerState.getInstance().isPowerOn())
		{
			ControllerState.getInstance().setPowerOn(false);
			ControllerState.getInstance().getCoder().setPlaybackState(0);
			if (ControllerState.getInstance().getCoder() != null)
				ControllerState.getInstance().getCoder().stop();
		}

		// Each active channel is marked not playing before its thread is interrupted. The slot is
		// then cleared, so the loops in onPause and onResume skip it.
		for (int i = 0; i < ControllerState.getInstance().getPlayThreads().length; i++)
		{
			if (ControllerState.getInstance().getPlayThreads()[i] != null)
			{
				ControllerState.getInstance().getChannels()[i].setPlaying(false);
				ControllerState.getInstance().getPlayThreads()[i].interrupt();
				ControllerState.getInstance().getPlayThreads()[i] = null;
			}
		}

		// A negative value means no track is selected. Otherwise elapsed time goes back to 0:00
		// and remaining time to the full duration.
		int selected = ControllerState.getInstance().getSelectedTrack();
		if (selected >= 0)
		{
			ControllerState.getInstance().getMusicTracks().get(selected).setElapsedMinutes("0");
			ControllerState.getInstance().getMusicTracks().get(selected).setElapsedSeconds("00");
			// The duration must be numeric, or Integer.valueOf throws NumberFormatException.
			// The value is split into base 60 parts: 125 gives minutes "2" and seconds "05".
			int duration = Integer.valueOf(ControllerState.getInstance().getMusicTracks().get(selected).getDurationSeconds());
			ControllerState.getInstance().getMusicTracks().get(selected).setRemainingMinutes(String.valueOf(duration / 60));
			ControllerState.getInstance().getMusicTracks().get(selected).setRemainingSeconds(String.format("%02d", duration % 60));
			ControllerState.getInstance().getMusicTracks().get(selected).setPositionSeconds(0);

			if (ControllerState.getInstance().getMediaPlayer() != null)
				ControllerState.getInstance().getMediaPlayer().reset();

			// A fresh, unstarted Thread replaces the interrupted one, so later
			// getMusicThread().isAlive() calls get false instead of needing a null check.
			if (ControllerState.getInstance().getMusicThread().isAlive())
			{
				ControllerState.getInstance().getMusicThread().interrupt();
				ControllerState.getInstance().setMusicThread(null);
				ControllerState.getInstance().setMusicThread(new Thread());
			}
		}

		// Read by the caller after this screen returns.
		ControllerState.getInstance().setStoppedFromSubScreen(true);
	}

	/**
	 * Builds an alert with a single OK button that only dismisses it.
	 */
	private void showAudioPortError()
	{
		final AlertDialog dialog = new AlertDialog.Builder(Accessories.this).create();
		dialog.setTitle(R.string.AudioPortError);
		dialog.setMessage(getString(R.string.AudioPortErrorMsg));
		dialog.setButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	/**
	 * Runs when a tile is clicked. It finds the accessory by address, turns the signal on first
	 * for kinds 0 to 7, sets the new picture and sends the accessory command or opens the kind 8
	 * screen, and then flips the stored flag. The flag is saved to disk only in onPause.
	 */
	public void toggleAccessory(final int address, final int kind)
	{
		// Uses the same address lookup as addAccessoryItem, so the index also selects this tile's
		// picture in itemImages.
		int index = 0;
		for (int i = 0; i < accessories.size(); i ++)
			if (accessories.get(i).getAddress() == address)
				index = i;
		boolean flagged = accessories.get(index).isFlagged();

		// Only kinds 0 to 7 switch on the signal. Kind 8 opens another screen instead.
		boolean switchable = (kind < 8 & kind >= 0);
		if (switchable && !ControllerState.getInstance().isPowerOn())
		{
			ControllerState.getInstance().setPowerOn(true);

			// Keeps the stop button's picture matching the power state, as onCreate does.
			stopButton.setBackgroundResource(R.drawable.soundstopon);
			ControllerState.getInstance().getCoder().start();

			if (!ControllerState.getInstance().isAudioPortConnected())
				showAudioPortError();
		}

		// The first sendAccessory argument is the accessory's address. The second is 1 when leaving the flagged
		// state and 0 when entering it: a flagged one at address 3 sends (3, 1). The picture set is the one
		// for the new state.
		switch (kind)
		{
		case 0:
			if (flagged)
			{
				itemImages.get(index).setBackgroundResource(R.drawable.accessturnoutleft2);
				ControllerState.getInstance().getCoder().sendAccessory(address, 1);
			}
			else
			{
				itemImages.get(index).setBackgroundResource(R.drawable.accessturnoutleft1);
				ControllerState.getInstance().getCoder().sendAccessory(address, 0);
			}
			break;
		case 1:
			if (flagged)
			{
				itemImages.get(index).setBackgroundResource(R.drawable.accessturnoutright2);
				ControllerState.getInstance().getCoder().sendAccessory(address, 1);
			}
			else
			{
				itemImages.get(index).setBackgroundResource(R.drawable.accessturnoutright1);
				ControllerState.getInstance().getCoder().sendAccessory(address, 0);
			}
			break;
		case 2:
			if (flagged)
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 1);
				itemImages.get(index).setBackgroundResource(R.drawable.accesscurveturnoutleft2);
			}
			else
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 0);
				itemImages.get(index).setBackgroundResource(R.drawable.accesscurveturnoutleft1);
			}
			break;
		case 3:
			if (flagged)
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 1);
				itemImages.get(index).setBackgroundResource(R.drawable.accesscurveturnoutright2);
			}
			else
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 0);
				itemImages.get(index).setBackgroundResource(R.drawable.accesscurveturnoutright1);
			}
			break;
		case 4:
			if (flagged)
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 1);
				itemImages.get(index).setBackgroundResource(R.drawable.accessdoublecross2);
			}
			else
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 0);
				itemImages.get(index).setBackgroundResource(R.drawable.accessdoublecross1);
			}
			break;
		case 5:
			if (flagged)
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 1);
				itemImages.get(index).setBackgroundResource(R.drawable.accessdoubleslip2);
			}
			else
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 0);
				itemImages.get(index).setBackgroundResource(R.drawable.accessdoubleslip1);
			}
			break;
		case 6:
			if (flagged)
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 1);
				itemImages.get(index).setBackgroundResource(R.drawable.accesslightoff);
			}
			else
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 0);
				itemImages.get(index).setBackgroundResource(R.drawable.accesslighton);
			}
			break;
		case 7:
			if (flagged)
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 1);
				itemImages.get(index).setBackgroundResource(R.drawable.accessoptionoff);
			}
			else
			{
				ControllerState.getInstance().getCoder().sendAccessory(address, 0);
				itemImages.get(index).setBackgroundResource(R.drawable.accessoptionon);
			}
			break;
		// pauseOnLeave is cleared so the onPause that follows does not pause the audio while the
		// other screen is shown. Request code 0 is the one onActivityResult checks.
		case 8:
			ControllerState.getInstance().setPauseOnLeave(false);
			Intent landara = new Intent(getBaseContext(), Landara.class);
			startActivityForResult(landara, 0);
			overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
			break;
		default:
			break;
		}
		// The flag flips for every kind, including 8 and unknown kinds.
		accessories.get(index).setFlagged(!flagged);
	}

	/**
	 * Writes the whole list to the same path loadAccessories reads, replacing the earlier
	 * contents. onPause calls it, so flag changes are kept when the screen is left. Failures only
	 * print a stack trace.
	 */
	public void saveAccessories()
	{
		ObjectOutput output = null;
		try
		{
			output = new ObjectOutputStream(new FileOutputStream(new File(new File(getFilesDir(), 
					"") + File.separator + "Accessory.srl")));
			output.writeObject(accessories);
			output.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closes the file when writing throws; a second close does nothing.
			try { if (output != null) output.close(); } catch (IOException e) {}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Request 0 is the Landara screen started from a kind 8 tile.
		if (requestCode == 0)
		{
			// Passes on a stop made on the sub screen: this screen's own caller gets the same
			// cancelled result and StopFromAccessories extra.
			if (ControllerState.getInstance().isStoppedFromSubScreen())
			{
				try
				{
					Intent result = new Intent();
					result.putExtra("StopFromAccessories", "StopFromAccessories");
					setResult(Activity.RESULT_CANCELED, result);
				}
				catch (NullPointerException npe)
				{

				}
			}
			// An OK result from the sub screen closes this screen too.
			if (resultCode == Activity.RESULT_OK)
			{
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accessories);

		// The screen stays on while this activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		screenWidth = ControllerState.getInstance().getScreenWidth();
		screenHeight = ControllerState.getInstance().getScreenHeight();
		density = ControllerState.getInstance().getScreenDensity();

		doneButton = (Button) findViewById(R.id.accessory_done);
		doneButton.setText(R.string.Close);
		// Clears pauseOnLeave before finishing so the audio keeps playing after the screen closes.
		doneButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				ControllerState.getInstance().setPauseOnLeave(false);
				finish();
			}
		});

		titleView = (TextView) findViewById(R.id.accessory_title);
		titleView.setText(R.string.accessory_title);

		headsetReceiver = new HeadsetReceiver();
		headsetFilter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		// The receiver is registered in onResume, as onPause unregisters it every time.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		row1 = (LinearLayout) findViewById(R.id.Accessory_1_Row);
		row2 = (LinearLayout) findViewById(R.id.Accessory_2_Row);
		row3 = (LinearLayout) findViewById(R.id.Accessory_3_Row);

		// Tiles are dealt round robin into the rows by list index. With five accessories, row 1
		// gets 0 and 3, row 2 gets 1 and 4, and row 3 gets 2.
		loadAccessories();
		for (int i = 0; i < accessories.size(); i ++)
		{
			int row = i % 3;
			final int address = accessories.get(i).getAddress();
			String name = accessories.get(i).getName();
			final int kind = accessories.get(i).getKind();

			switch (row)
			{
			case 0:
				addAccessoryItem(row1, address, name, kind);
				break;
			case 1:
				addAccessoryItem(row2, address, name, kind);
				break;
			case 2:
				addAccessoryItem(row3, address, name, kind);
				break;
			}
		}

		stopButton = (Button) findViewById(R.id.accessory_stop);
		// The starting picture reflects the power state when the screen is created.
		if (ControllerState.getInstance().isPowerOn())
			stopButton.setBackgroundResource(R.drawable.soundstopon);
		else
			stopButton.setBackgroundResource(R.drawable.soundstopoff);
		// Acts on release rather than press. Down dims the button and records its bounds, moving
		// outside restores the alpha and marks the press as moved, and up toggles power unless the
		// press moved. Returning false leaves the button's own touch handling running.
		stopButton.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					touchBounds = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
					stopButton.setAlpha(0.6f);
				}
				else if (event.getAction() == MotionEvent.ACTION_UP)
				{
					// The alpha was already restored when the finger left, so only the flag needs
					// resetting.
					if (touchMoved)
						touchMoved = false;
					else
					{
						stopButton.setAlpha(1.0f);

						if (ControllerState.getInstance().isPowerOn())
						{
							stopButton.setBackgroundResource(R.drawable.soundstopoff);
							stopAll();
						}
						else
						{
							stopButton.setBackgroundResource(R.drawable.soundstopon);
							powerOn();
						}
					}
				}
				else if (event.getAction() == MotionEvent.ACTION_MOVE)
				{
					// Event coordinates are relative to the button, so the button's left and top
					// are added to compare against touchBounds. With left 100 and x 30, the point
					// 130 is tested.
					if (!touchBounds.contains(v.getLeft() + (int) event.getX(), v.getTop() + (int) event.getY()))
					{
						stopButton.setAlpha(1.0f);
						touchMoved = true;
					}
				}
				return false;
			}
		});
	}

	/**
	 * Returns false for every key without calling super, so the activity's default key handling is
	 * skipped on this screen.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return false;
	}

	/**
	 * Saves the accessories first and unregisters the headset receiver. Audio is paused only when
	 * pauseOnLeave is set and power is on.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		saveAccessories();
		try
		{
			// onResume registers the receiver, so it is registered here. Were it not, unregisterReceiver
			// throws IllegalArgumentException, which is swallowed.
			unregisterReceiver(headsetReceiver);
		}
		catch (Exception e)
		{

		}
		// The Close button and the Landara launch clear pauseOnLeave first, so leaving that way
		// keeps audio running.
		if (ControllerState.getInstance().isPauseOnLeave())
			if (ControllerState.getInstance().isPowerOn())
			{
				// The sound paused flag marks that playback was paused here, so onResume restores it
				// only then.
				ControllerState.getInstance().setSoundPaused(true);
				ControllerState.getInstance().getCoder().stop();
				if (ControllerState.getInstance().getEngineSound() != null)
					ControllerState.getInstance().getEngineSound().pause();
				// Each active channel is marked paused and its audio track paused. onResume walks
				// the same arrays to undo this.
				for (int threadCounter = 0; threadCounter < ControllerState.getInstance().getPlayThreads().length; threadCounter ++)
					if (ControllerState.getInstance().getPlayThreads()[threadCounter] != null)
					{
						ControllerState.getInstance().getPausedChannels()[threadCounter] = true;
						ControllerState.getInstance().getChannels()[threadCounter].getTrack().pause();
					}
				// Music is paused only if it is playing. musicPaused tells onResume to restart it,
				// and playback state 0 goes with the pause.
				if (ControllerState.getInstance().getMediaPlayer().isPlaying())
				{
					ControllerState.getInstance().getMediaPlayer().pause();
					ControllerState.getInstance().getCoder().setPlaybackState(0);
					ControllerState.getInstance().setMusicPaused(true);
				}
			}
	}

	/**
	 * Registers the headset receiver that onPause removes. Audio is restored only when the last
	 * onPause here paused it.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		registerReceiver(headsetReceiver, headsetFilter);
		// Re-arms pausing for the next onPause after Close or the Landara screen turned it off.
		ControllerState.getInstance().setPauseOnLeave(true);
		if (ControllerState.getInstance().isSoundPaused())
		{
			ControllerState.getInstance().setSoundPaused(false);
			ControllerState.getInstance().getCoder().start();
			if (ControllerState.getInstance().getEngineSound() != null)
				ControllerState.getInstance().getEngineSound().resume();
			// Undoes the channel pause from onPause: each active channel is marked not paused and
			// its track plays again.
			for (int threadCounter = 0; threadCounter < ControllerState.getInstance().getPlayThreads().length; threadCounter ++)
				if (ControllerState.getInstance().getPlayThreads()[threadCounter] != null)
				{
					ControllerState.getInstance().getPausedChannels()[threadCounter] = false;
					ControllerState.getInstance().getChannels()[threadCounter].getTrack().play();
				}
			// Music restarts only if onPause paused it, with playback state set back to 1.
			if (ControllerState.getInstance().isMusicPaused())
			{
				ControllerState.getInstance().setMusicPaused(false);
				ControllerState.getInstance().getMediaPlayer().start();
				ControllerState.getInstance().getCoder().setPlaybackState(1);
			}
		}
	}
}
