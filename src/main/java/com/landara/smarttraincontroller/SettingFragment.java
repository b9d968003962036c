/*
 * Builds and runs the settings list: a loco section taken from the activity's page order and
 * trainList, an accessory section taken from its accessory list, and a fixed section of other
 * entries, each led by a header row. Tapping a row opens a detail fragment, either in the side
 * pane of a two-pane layout or in place of this list. The Add dialog creates a loco in a free slot
 * or an accessory at the lowest free address. Delete from the swipe menu rewrites the three
 * serialized files and swaps in a fresh SettingFragment. State is shared with the host activity's
 * public fields and with the ControllerState singleton's edit-mode and image-picking flags, and
 * buildRows must run before the adapter is set because every position test reads the header
 * positions it stores.
 */
package com.landara.smarttraincontroller;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnMenuItemClickListener;
import com.baoyz.swipemenulistview.SwipeMenuListView.OnSwipeListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

public class SettingFragment extends android.support.v4.app.Fragment {

	/**
	 * Assigned after buildRows and read later by the swipe menu creator to build its Delete item.
	 */
	private Context							context;
	private DccActivity						activity;

	SettingAdapter							adapter				= null;
	SwipeMenuListView						listView			= null;

	/**
	 * titles and subtitles are parallel: index n holds the texts of list row n, headers included,
	 * so both lists must always grow together.
	 */
	private ArrayList<String>				titles				= new ArrayList<String>();
	private ArrayList<String>				subtitles			= new ArrayList<String>();
	/**
	 * Entry i of the three loco lists describes list row i + 1.
	 */
	private ArrayList<String>				loco_names			= new ArrayList<String>();
	private ArrayList<String>				loco_labels			= new ArrayList<String>();
	/**
	 * Entry j of the three accessory lists describes list row acc_header_position + 1 + j.
	 */
	private ArrayList<String>				accessory_names		= new ArrayList<String>();
	private ArrayList<String>				accessory_labels	= new ArrayList<String>();
	private ArrayList<Integer>				loco_addresses			= new ArrayList<Integer>();
	private ArrayList<Integer>				accessory_addresses		= new ArrayList<Integer>();
	/**
	 * Remove icons of the rows inflated so far; the Edit button shows or hides exactly these.
	 */
	private ArrayList<ImageView>			delete_icons		= new ArrayList<ImageView>();
	/**
	 * Positions of the rows that got a remove icon in getView; the swipe menu creator adds a
	 * Delete item only for these view types.
	 */
	private ArrayList<Integer>				deletable_positions	= new ArrayList<Integer>();

	private TextView						title;

	private Drawable						removeicon;

	/**
	 * Makes the simulated tap on activity.settingPreClick happen at most once per fragment
	 * instance.
	 */
	private boolean							auto_select_done	= false;
	/**
	 * True only while that simulated tap runs, so that in single-pane mode the row is highlighted
	 * without navigating away from the list.
	 */
	private boolean							skip_nav			= false;

	/**
	 * Highlighted row; -1 means no row is highlighted.
	 */
	private int								selected_position	= 0;
	private int								acc_header_position	= 0;
	private int								oth_header_position	= 0;
	/**
	 * Slot or address of the item being added; onPause() clears this trainList slot when a pending new
	 * loco is discarded.
	 */
	private int								new_item_address		= 3;

	/**
	 * Kept so that onPause and the next row tap can remove the detail fragment currently in the
	 * side pane.
	 */
	android.support.v4.app.Fragment					detailFragment;
	android.support.v4.app.FragmentManager					fragmentManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.fragment_setting, container,
				false);

		// Lets the settings screen follow the device orientation.
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		activity = (DccActivity) getActivity();

		//Initialize the remove icon and apply red color to it.
		removeicon = getResources().getDrawable(R.drawable.removecircleblack);
		// LightingColorFilter multiplies each colour channel by the first value and adds the
		// second; multiplying by zero and adding full red turns the drawable's visible pixels pure
		// red.
		LightingColorFilter colorFilter = new LightingColorFilter(0x00000000,
				0xffff0000);
		removeicon.setColorFilter(colorFilter);

		//Check whether two pane view is available.
		FrameLayout detailframe = (FrameLayout) rootView
				.findViewById(R.id.MultifunctionDetailContainer);
		// Two-pane mode is detected by whether the inflated layout has the detail container; the
		// flag is reset first so a single-pane layout clears a true left over from before.
		activity.isTwoPane = false;
		if (detailframe != null) {
			activity.isTwoPane = true;
		}
		title = (TextView) rootView.findViewById(R.id.SettingTitle);
		title.setText(R.string.SettingTitle);
		// Needs activity (set just above) and must precede the adapter and listeners, which all
		// test acc_header_position and oth_header_position.
		buildRows();
		context = getActivity();

		//Initialize SwipeListViewMenu.
		SwipeMenuCreator creator = new SwipeMenuCreator() {

			@Override
			public void create(SwipeMenu menu) {

				// Only rows that registered a remove icon get a Delete item
				boolean should_have_delete_item = false;
				// Row view types equal row positions (see getItemViewType), so a menu's view type
				// identifies its row.
				for (int i = 0; i < deletable_positions.size(); i++) {
					if (menu.getViewType() == deletable_positions.get(i)) {
						should_have_delete_item = true;
					}
				}
				if (should_have_delete_item) {
					SwipeMenuItem deleteItem = new SwipeMenuItem(context);
					// set item background
					deleteItem.setBackground(new ColorDrawable(Color.RED));
					// set item width
					deleteItem.setWidth(dpToPx(90));
					// set item title
					deleteItem.setTitle(R.string.SettingDelete);

					// set item title fontsize
					deleteItem.setTitleSize(20);

					// set item title font color
					deleteItem.setTitleColor(Color.WHITE);
					// add to menu
					menu.addMenuItem(deleteItem);
				}

			}
		};

		listView = (SwipeMenuListView) rootView
				.findViewById(R.id.SettingListview);
		listView.setMenuCreator(creator);

		listView.setOnMenuItemClickListener(new OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(final int position, SwipeMenu menu,
					int index) {
				// Index 0 is the Delete item, the only item the creator ever adds.
				switch (index) {
				case 0:
					// Loco row p is page-order entry p - 1, as buildRows lists locos in page
					// order. With a single loco left the delete is refused and a dialog says so.
					if (position > 0 && position < acc_header_position) {
						if(activity.dccTrainPageIndex.size() > 1) {
							int slot = activity.dccTrainPageIndex
									.get(position - 1);
							if (activity.trainList[slot] != null) {
								activity.trainList[slot] = null;
							}
							if (activity.dccTrainPageIndex.indexOf(slot) >= 0) {
								int order_pos = activity.dccTrainPageIndex
										.indexOf(slot);
								activity.dccTrainPageIndex.remove(order_pos);
							}
						}else {
							final AlertDialog confirmDialog = new AlertDialog.Builder(
									getActivity()).create();
							confirmDialog.setTitle(R.string.ImpossibleToDelete);
							confirmDialog.setMessage(getString(R.string.ImpossibleToDeleteMsg));
							confirmDialog.setButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											confirmDialog.dismiss();
										}
									});
							confirmDialog.show();
						}
					} else if (position > acc_header_position
							&& position < oth_header_position) {
						// Accessory row p maps to list index p - (acc_header_position + 1); with
						// the header at 3, row 5 removes index 1.
						activity.accessoriesDataList
								.remove(position
										- (acc_header_position + 1));
					}
					// All three files are rewritten whichever section was hit. A fresh SettingFragment
					// then replaces this one, so buildRows recomputes every header position from
					// the shortened lists.
					saveTrains();
					saveAccessories();
					saveTrainOrder();
					activity.settingFragment = new SettingFragment();
					android.support.v4.app.FragmentTransaction fragmentTransaction = getFragmentManager()
							.beginTransaction();
					fragmentTransaction.replace(R.id.maincontent, activity.settingFragment,
							"SettingFrag");
					fragmentTransaction.commit();

					break;
				default:
				}
				return false;
			}
		});

		// set SwipeListener
		listView.setOnSwipeListener(new OnSwipeListener() {

			@Override
			public void onSwipeStart(int position) {
				// swipe start
			}

			@Override
			public void onSwipeEnd(int position) {
				// Section headers and non-deletable rows must not stay swiped open
				if (position == 0 || position == acc_header_position
						|| position == acc_header_position + 1
						|| position >= oth_header_position) {
					listView.smoothCloseMenu();
				}
			}
		});

		adapter = new SettingAdapter(getActivity());

		listView.setAdapter(adapter);

		// Restores the scroll position that onPause stored on the activity from a previous
		// instance.
		if (activity.settingScrollState != null) {
			listView.onRestoreInstanceState(activity.settingScrollState);
		}

		bindAddButton(rootView);

		// Bind Edit button action.
		final Button edititem = (Button) rootView.findViewById(R.id.Setting_EditItem);
		// The settingEditMode flag of ControllerState is the edit mode here. Because it outlives this
		// fragment, a rebuilt list starts in whichever mode was last chosen.
		if (ControllerState.getInstance().isSettingEditMode()) {
			edititem.setText("Done");
		} else {
			edititem.setText(R.string.SettingEdit);
		}
		edititem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (ControllerState.getInstance().isSettingEditMode()) {
					ControllerState.getInstance().setSettingEditMode(false);

					edititem.setText(R.string.SettingEdit);
					// Only icons of rows already inflated are touched here; rows inflated later
					// read the edit flag themselves in getView.
					for (int i = 0; i < delete_icons.size(); i++) {
						delete_icons.get(i).setImageDrawable(null);
					}
				} else {
					ControllerState.getInstance().setSettingEditMode(true);

					edititem.setText(R.string.MusicDone);

					for (int i = 0; i < delete_icons.size(); i++) {
						delete_icons.get(i).setImageDrawable(removeicon);
					}
				}
				// Refreshes the rows so their icons and highlight match the new mode.
				adapter.notifyDataSetChanged();
			}

		});
		return rootView;
	}

	/**
	 * In two-pane mode the detail fragment is removed, except while the image picker is open.
	 */
	@Override
	public void onPause() {
		super.onPause();
		if (activity.isTwoPane && detailFragment != null & !ControllerState.getInstance().isPickingImage()) {
			fragmentManager.beginTransaction().remove(detailFragment).commit();
		}
		// Runs after the detail fragment is removed, and discards a loco still pending in two-pane
		// mode.
		dropNewLoco();
		// Stored on the activity so the next SettingFragment can restore this scroll position.
		activity.settingScrollState = listView.onSaveInstanceState();
	}

	private void dropNewLoco() {
		// Leaving in two-pane mode while a new loco is still pending discards it. Its trainList
		// slot is cleared and its page-order entry, if present, is removed and the order saved
		// again.
		// Opening another loco row in the list discards it the same way.
		if (!ControllerState.getInstance().isPickingImage() && activity.isNewMultifunction & activity.isTwoPane) {
			// Its entry is the last one: an address move replaces it in place.
			new_item_address = activity.dccTrainPageIndex.get(activity.dccTrainPageIndex.size() - 1);
			// The flag is cleared first, so a second call without a new Add does nothing.
			activity.isNewMultifunction = false;
			activity.trainList[new_item_address] = null;
			int order_pos = activity.dccTrainPageIndex
					.indexOf(new_item_address);
			if (order_pos >= 0) {
				activity.dccTrainPageIndex.remove(order_pos);
				saveTrainOrder();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	//This method is responsible for fill the table of setting fragment.
	private void buildRows() {
		// Fill Multifunction items in array list.
		for (int i = 0; i < activity.dccTrainPageIndex.size(); i++) {
			// Null page-order entries give no row. The name and label come from the TrainData in
			// that slot, and the label shows the loco's own address, which may differ from the
			// slot number.
			if (activity.dccTrainPageIndex.get(i) != null) {
				int address = activity.dccTrainPageIndex.get(i);
				String name = activity.trainList[address].getName();
				int id = activity.trainList[address].getAddress();
				loco_names.add(name);
				loco_labels.add(getString(R.string.AddressLand) + String.valueOf(id));
				loco_addresses.add(id);
			}
		}
		// Fill accessory items in array list.
		for (int i = 0; i < activity.accessoriesDataList.size(); i++) {
			if (activity.accessoriesDataList.get(i) != null) {
				int id = activity.accessoriesDataList.get(i).getAddress();
				String name = activity.accessoriesDataList.get(i).getName();
				int type = activity.accessoriesDataList.get(i).getKind();
				accessory_names.add(name);
				addAccessoryLabel(type, id);
				accessory_addresses.add(id);
			}

		}
		// Add the sections of multifunction, accessory and others titles.
		titles.add(getString(R.string.Multifunction));
		subtitles.add("");

		for (int i = 0; i < loco_names.size(); i++) {
			if (loco_names.get(i) != null & loco_labels.get(i) != null) {
				titles.add(i + 1, loco_names.get(i));
				subtitles.add(i + 1, loco_labels.get(i));
			}
		}
		// The accessory header goes right after the last loco; with no locos it is row 1.
		int act_pos = loco_names.size() + 1;
		titles.add(act_pos, getString(R.string.Accessory));
		subtitles.add(act_pos, "");
		acc_header_position = act_pos;
		act_pos++;
		for (int j = 0; j < accessory_names.size(); j++) {
			if (accessory_names.get(j) != null & accessory_labels.get(j) != null) {
				titles.add(j + act_pos, accessory_names.get(j));
				subtitles.add(j + act_pos, accessory_labels.get(j));
			}
		}
		// The other header follows the last accessory; the four rows after it are counted from the
		// end of the list by getView.
		int oth_pos = accessory_names.size() + act_pos;
		titles.add(oth_pos, getString(R.string.OtherSettingAndInfo));
		subtitles.add(oth_pos, "");
		oth_header_position = oth_pos;
		oth_pos++;
		titles.add(oth_pos, getString(R.string.AnalogOperationSetting));
		subtitles.add(oth_pos, "");
		oth_pos++;
		titles.add(oth_pos, getString(R.string.ReviewLandaraProduct));
		subtitles.add(oth_pos, getString(R.string.JumptoLandaraWEBSize));
		oth_pos++;
		titles.add(oth_pos, getString(R.string.Copyright));
		subtitles.add(oth_pos, "");
		oth_pos++;
		titles.add(oth_pos, getString(R.string.ApplicationVersion));
		//Retrieve the version number, if it fails, default is used.
		try {
			// The subtitle of the version row is the installed package's versionName; if the
			// package cannot be found, a fixed fallback string is used.
			String version = getActivity().getPackageManager()
					.getPackageInfo(getActivity().getPackageName(), 0).versionName;
			subtitles.add(oth_pos, version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			subtitles.add(oth_pos, "1.01");
		}

	}

	//Add label value to accessory items.
	private void addAccessoryLabel(int type, int id) {
		// Kinds 0 to 8 each pick a type name, and the label reads type, a dash, the address
		// prefix, the address and the address suffix. Kinds outside 0 to 8 add no label.
		switch (type) {
		case 0:
			String leftTurnoutLabel = getString(R.string.TurnoutForLeftHand)
					+ "-"
					+ getString(R.string.PlaySoundAddress)
					+ String.valueOf(id)
					+ getString(R.string.PlaySoundAddress1);
			accessory_labels.add(leftTurnoutLabel);
			break;
		case 1:
			String rightTurnoutLabel = getString(R.string.TurnoutForRightHand)
					+ "-"
					+ getString(R.string.PlaySoundAddress)
					+ String.valueOf(id)
					+ getString(R.string.PlaySoundAddress1);
			accessory_labels.add(rightTurnoutLabel);
			break;
		case 2:
			String curvedLeftTurnoutLabel = getString(R.string.CurvedTurnoutForLeftHand)
					+ "-"
					+ getString(R.string.PlaySoundAddress)
					+ String.valueOf(id)
					+ getString(R.string.PlaySoundAddress1);
			accessory_labels.add(curvedLeftTurnoutLabel);
			break;
		case 3:
			String curvedRightTurnoutLabel = getString(R.string.CurvedTurnoutForRightHand)
					+ "-"
					+ getString(R.string.PlaySoundAddress)
					+ String.valueOf(id)
					+ getString(R.string.PlaySoundAddress1);
			accessory_labels.add(curvedRightTurnoutLabel);
			break;

		case 4:
			String doubleCrossoverLabel = getString(R.string.DoubleCrossover)
					+ "-"
					+ getString(R.string.PlaySoundAddress)
					+ String.valueOf(id)
					+ getString(R.string.PlaySoundAddress1);
			accessory_labels.add(doubleCrossoverLabel);
			break;

		case 5:
			String doubleSlipLabel = getString(R.string.DoubleSlipTurnout)
					+ "-"
					+ getString(R.string.PlaySoundAddress)
					+ String.valueOf(id)
					+ getString(R.string.PlaySoundAddress1);
			accessory_labels.add(doubleSlipLabel);
			break;
		case 6:
			String lightLabel = getString(R.string.LightONOFF)
					+ "-"
					+ getString(R.string.PlaySoundAddress)
					+ String.valueOf(id)
					+ getString(R.string.PlaySoundAddress1);
			accessory_labels.add(lightLabel);
			break;
		case 7:
			String optionLabel = getString(R.string.Option)
					+ "-"
					+ getString(R.string.PlaySoundAddress)
					+ String.valueOf(id)
					+ getString(R.string.PlaySoundAddress1);
			accessory_labels.add(optionLabel);
			break;
		case 8:
			String turntableLabel = getString(R.string.LandaraBackTitle)
					+ "-"
					+ getString(R.string.PlaySoundAddress)
					+ String.valueOf(id)
					+ getString(R.string.PlaySoundAddress1);
			accessory_labels.add(turntableLabel);
			break;
		default:
		}
	}

	//This method is responsible for binding the "Add" button feature.
	private void bindAddButton(final View v) {
		// A tap on Add only opens the choice dialog; all the work happens in its option handlers.
		Button additem = (Button) v.findViewById(R.id.Setting_AddItem);
		additem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				showAddDialog();
			}

		});
	}

	/**
	* When user clicks on "Add" button, the options "New Multifunction loco" and
	* "New Accessory decoder" will be shown.
	*/
	public void showAddDialog() {
		final Dialog dialog = new Dialog(getActivity());

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.two_option_dialog);
		final TextView dialogtitle = (TextView) dialog.findViewById(R.id.TwoOptionTitle);
		dialogtitle.setText(R.string.SettingSelectCarImage);
		// Single-pane layouts get a larger dialog title.
		if(!activity.isTwoPane) {
			dialogtitle.setTextSize(25);
		}
		final TextView loco_text = (TextView) dialog.findViewById(R.id.TwoOption_1);
		loco_text.setText(R.string.MultifunctionLow);

		final TextView accessory_text = (TextView) dialog
				.findViewById(R.id.TwoOption_2);
		accessory_text.setText(R.string.AccessoryLow);

		final TextView cancel_text = (TextView) dialog
				.findViewById(R.id.TwoOptionCancel);
		cancel_text.setText(R.string.SettingCancel);
		loco_text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a new loco is pending, a second tap on this option only closes the dialog.
				if (!activity.isNewMultifunction) {
					activity.isNewMultifunction = true;
					boolean passed = false;
					// Finds the lowest free slot from 3 upward; passed keeps the first hit, so
					// later free slots do not replace it. Slots 0 to 2 are never handed out here.
					for (int i = 3; i < activity.trainList.length; i++) {
						if (!passed & activity.trainList[i] == null) {
							new_item_address = i;
							passed = true;
						}
					}
					// With no free slot left, no loco is added, so none is overwritten.
					if (!passed) {
						activity.isNewMultifunction = false;
						dialog.dismiss();
						return;
					}
					// The new TrainData uses the slot as its address and gets function numbers 1
					// and 2 enabled in its first two function entries.
					activity.trainList[new_item_address] = new DccActivity.TrainData(new_item_address, getString(R.string.SettingNewCar));
					activity.trainList[new_item_address].getFunctionNumbers().set(0, 1);
					activity.trainList[new_item_address].getFunctionEnabled().set(0, true);
					activity.trainList[new_item_address].getFunctionNumbers().set(1, 2);
					activity.trainList[new_item_address].getFunctionEnabled().set(1, true);


					// Appended last; dropNewLoco relies on the pending loco being the final
					// page-order entry.
					activity.dccTrainPageIndex.add(new_item_address);
					saveTrainOrder();
					// Tells the detail fragment which slot it is editing.
					activity.settingPassAddress = new_item_address;
					// After the list is rebuilt, the new loco takes the row where the accessory
					// header is now; with 2 locos that is row 3.
					activity.multifunctionNewItemPreClick = acc_header_position;
					if (activity.isTwoPane) {
						// No row stands for the new item, so none stays highlighted and a tap on
						// the row that was opens it again.
						selected_position = -1;
						adapter.notifyDataSetChanged();
						// Any earlier loco detail is removed by its tag before a new one is shown.
						detailFragment = getFragmentManager().findFragmentByTag("MultiFrag");
						if (detailFragment != null) {
							getFragmentManager().beginTransaction().remove(detailFragment).commit();
						}
						detailFragment = new MultifunctionFragment();
						fragmentManager = getFragmentManager();
						android.support.v4.app.FragmentTransaction fragment_t = fragmentManager.beginTransaction();
						fragment_t.replace(R.id.MultifunctionDetailContainer, detailFragment,"MultiFrag");
						fragment_t.commit();
					} else {
						activity.settingFragment = new MultifunctionFragment();
						android.support.v4.app.FragmentTransaction fragment_t = getFragmentManager().beginTransaction();
						fragment_t.replace(R.id.maincontent, activity.settingFragment,
								"SettingFrag");
						fragment_t.commit();
					}

				}
				dialog.dismiss();
			}
		});
		accessory_text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// While a new accessory is pending, a second tap on this option only closes the
				// dialog.
				if (!activity.isNewAccessory) {
					activity.isNewAccessory = true;
					boolean passed = false;
					int other_address_count = 0;
					// The search keeps looping after a hit, but passed freezes the first free
					// address; for addresses {1, 2, 4} it picks 3.
					int acc_len = 10000;
					// Picks the lowest address from 1 to 9999 that no accessory uses. other_address_count counts
					// accessories whose address differs from i, so reaching the list size means i
					// is free; passed keeps the first such i.
					for (int i = 1; i < acc_len; i++) {
						if (!passed) {
							other_address_count = 0;
							for (int j = 0; j < activity.accessoriesDataList
									.size(); j++) {
								if (activity.accessoriesDataList.get(j).getAddress() != i) {
									other_address_count++;
								}
							}
							if (other_address_count == activity.accessoriesDataList
									.size()) {
								new_item_address = i;
								passed = true;
							}
						}
					}

					// The new accessory is added with kind 0 and is not written to file here.
					activity.accessoriesDataList
							.add(new Accessory(
									new_item_address,
									"New accessory decoder",
									0));
					activity.settingPassAddress = new_item_address;
					// After the list is rebuilt, the new accessory takes the row where the other
					// header is now.
					activity.accessoryNewItemPreClick = oth_header_position;
					if (activity.isTwoPane) {
						selected_position = -1;
						adapter.notifyDataSetChanged();
						detailFragment = new AccessoryFragment();
						fragmentManager = getFragmentManager();
						android.support.v4.app.FragmentTransaction fragment_t = fragmentManager.beginTransaction();
						fragment_t.replace(R.id.MultifunctionDetailContainer, detailFragment);
						fragment_t.commit();
					} else {
						activity.settingFragment = new AccessoryFragment();
						android.support.v4.app.FragmentTransaction fragment_t = getFragmentManager().beginTransaction();
						fragment_t.replace(R.id.maincontent, activity.settingFragment,
								"SettingFrag");
						fragment_t.commit();
					}

				}
				dialog.dismiss();
			}
		});
		cancel_text.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

					dialog.dismiss();
			}
		});
		dialog.show();

	}

	/**
	 * Shows titles and subtitles as rows and handles taps on them. Each row is built once, and its
	 * touch listener chooses which detail fragment to open from the row's position relative to the
	 * two stored header positions.
	 */
	private class SettingAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public SettingAdapter(Context context) {
			inflater = LayoutInflater.from(context);

		}

		@Override
		public int getCount() {
			return titles.size();
		}

		@Override
		public Object getItem(int i) {
			return titles.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Each position is its own view type, so a recycled convertView only ever comes back to
		 * the same position. That is why text and icons are set only when convertView is null.
		 * With no titles 1 is returned, because a ListView needs at least one view type.
		 */
		@Override
		public int getViewTypeCount() {
			return titles.size() > 0 ? getCount() : 1;
		}

		@Override
		public int getItemViewType(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A pending isNewItem scrolls the list once to the remembered row.
			if (activity.isNewItem) {
				activity.isNewItem = false;
				listView.smoothScrollToPosition(activity.settingPreClick);
			}
			if (position == 0 || position == acc_header_position
					|| position == oth_header_position) {
				if (convertView == null) {
					convertView = inflater.inflate(
							R.layout.setting_first_row_listview, null);

					TextView itemtitle = (TextView) convertView
							.findViewById(R.id.Setting_Listview_Title);
					itemtitle.setText(titles.get(position));
				}
			} else {
				if (position == titles.size() - 2
						|| position == titles.size() - 4) {
					if (convertView == null) {
						convertView = inflater.inflate(
								R.layout.setting_one_row_listview, null);
						TextView itemtitle = (TextView) convertView
								.findViewById(R.id.Setting_One_Title);

						itemtitle.setText(titles.get(position));
					}

				} else {
					if (convertView == null) {
						convertView = inflater.inflate(
								R.layout.setting_row_listview, null);
						ImageView removeItem = (ImageView) convertView
								.findViewById(R.id.SettingRemoveItem);
						// Every other row gets the two-line layout, but only locos and accessories
						// after the first accessory get a remove icon. The first accessory, the
						// review row (size - 3) and the version row (size - 1) get none.
						if (position != acc_header_position + 1
								& position != titles.size() - 1
								& position != titles.size() - 3) {
							if (ControllerState.getInstance().isSettingEditMode()) {
								removeItem.setImageDrawable(removeicon);
							} else {
								removeItem.setImageDrawable(null);
							}
							removeItem
									.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											// Tapping the red icon opens the same swipe menu as a
											// swipe does.
											listView.smoothOpenMenu(
													position);
										}
									});
							delete_icons.add(removeItem);
							deletable_positions.add(position);

						}
						TextView itemtitle = (TextView) convertView
								.findViewById(R.id.Setting_First_Title);

						TextView itemsubtitle = (TextView) convertView
								.findViewById(R.id.Setting_Second_Title);

						itemtitle.setText(titles.get(position));
						itemsubtitle.setText(subtitles.get(position));

					}

				}
			}

			if (position == selected_position) {
				convertView.setBackgroundColor(0xFFdddddd);
			} else {
				convertView.setBackgroundColor(0xFFFFFFFF);
			}

			// set sound effect
			convertView.setSoundEffectsEnabled(true);
			final View rowView = convertView;
			convertView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View touchedView, MotionEvent event) {
					boolean consumed = false;
					int x = (int) event.getX();
					// A press that starts in the rightmost quarter plays no click and is not
					// consumed by this listener.
					int width = rowView.getWidth() / 4 * 3;

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						if (x < width) {
							rowView.playSoundEffect(SoundEffectConstants.CLICK);
							consumed = true;
						}
						break;
					case MotionEvent.ACTION_UP:
						// Header rows ignore taps.
						if (!((position == 0)
								| (position == acc_header_position) | (position == oth_header_position))) {
							boolean selected = position == selected_position;
							boolean reselectedInPane = activity.isTwoPane
									& selected
									& selected_position != oth_header_position + 1
									& selected_position != oth_header_position + 2;
							boolean alreadyOpen = selected_position != oth_header_position + 3
									& reselectedInPane;

							if (!alreadyOpen) {
								selected_position = position;

								if (position > 0
										& position < acc_header_position) {
									// Opening a loco discards any pending new loco first, so its
									// empty slot does not stay in the page order.
									dropNewLoco();
									activity.isNewMultifunction = false;
									// Passes the address buildRows read from this loco's TrainData
									// to the detail fragment.
									if (loco_addresses.get(position - 1) != null) {
										activity.settingPassAddress = loco_addresses
												.get(position - 1);
									}
									if (activity.isTwoPane) {
										if (detailFragment != null & !ControllerState.getInstance().isPickingImage()) {
											fragmentManager.beginTransaction()
													.remove(detailFragment).commit();
										}
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												detailFragment = new MultifunctionFragment();
												fragmentManager = getFragmentManager();
												android.support.v4.app.FragmentTransaction fragment_t = fragmentManager
														.beginTransaction();

												fragment_t
														.replace(R.id.MultifunctionDetailContainer,
																detailFragment);
												fragment_t.commit();
											}
										});

									} else {
										// A simulated tap in single-pane mode only highlights the
										// row and records it; it never navigates.
										if (skip_nav) {
											skip_nav = false;
										} else {
											activity.settingFragment = new MultifunctionFragment();
											android.support.v4.app.FragmentTransaction fragment_t = getFragmentManager()
													.beginTransaction();
											fragment_t
													.replace(R.id.maincontent,
															activity.settingFragment,
															"SettingFrag");
											fragment_t.commit();
										}
									}
								} else if (position > acc_header_position
										& position < oth_header_position) {
									// A pending new accessory, the last entry, is dropped as a
									// pending new loco is.
									if (activity.isNewAccessory & activity.isTwoPane) {
										// A pending new accessory is always the last list entry,
										// so removing the tail drops it.
										activity.accessoriesDataList.remove(activity.accessoriesDataList.size() - 1);
									}
									activity.isNewAccessory = false;
									if (accessory_addresses.get(position
											- acc_header_position - 1) != null) {
										activity.settingPassAddress = accessory_addresses
												.get(position
														- acc_header_position
														- 1);
									}

									if (activity.isTwoPane) {
										if (detailFragment != null
												& !ControllerState.getInstance().isPickingImage()) {
											fragmentManager.beginTransaction()
													.remove(detailFragment).commit();
										}
										detailFragment = new AccessoryFragment();
										fragmentManager = getFragmentManager();
										android.support.v4.app.FragmentTransaction fragment_t = fragmentManager
												.beginTransaction();
										fragment_t.replace(
												R.id.MultifunctionDetailContainer,
												detailFragment);
										fragment_t.commit();
									} else {
										if (skip_nav) {
											skip_nav = false;
										} else {
											activity.settingFragment = new AccessoryFragment();
											android.support.v4.app.FragmentTransaction fragment_t = getFragmentManager().beginTransaction();
											fragment_t
													.replace(R.id.maincontent,
															activity.settingFragment,
															"SettingFrag");
											fragment_t.commit();
										}
									}

								} else if (position == oth_header_position + 1) {
									if (activity.isTwoPane) {
										if (detailFragment != null & !ControllerState.getInstance().isPickingImage()) {
											fragmentManager.beginTransaction()
													.remove(detailFragment).commit();
										}
										detailFragment = new DcOperationFragment();
										fragmentManager = getFragmentManager();
										android.support.v4.app.FragmentTransaction fragment_t = fragmentManager
												.beginTransaction();
										fragment_t.replace(
												R.id.MultifunctionDetailContainer,
												detailFragment);
										fragment_t.commit();
									} else {
										if (skip_nav) {
											skip_nav = false;
										} else {
											activity.settingFragment = new DcOperationFragment();
											android.support.v4.app.FragmentTransaction fragment_t = getFragmentManager().beginTransaction();
											fragment_t
													.replace(R.id.maincontent,
															activity.settingFragment,
															"SettingFrag");
											fragment_t.commit();
										}
									}
								} else if (position == oth_header_position + 2) {
									// Opens the product-review web page in a browser, but not
									// during a simulated tap.
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://www.maker.example/products"));
									if (!skip_nav) startActivity(browserIntent);

								} else if (position == oth_header_position + 3) {
									if (activity.isTwoPane) {
										if (detailFragment != null
												& !ControllerState.getInstance().isPickingImage()) {
											fragmentManager.beginTransaction()
													.remove(detailFragment).commit();
										}
										detailFragment = new CopyrightFragment();
										fragmentManager = getFragmentManager();
										android.support.v4.app.FragmentTransaction fragment_t = fragmentManager
												.beginTransaction();
										fragment_t.replace(
												R.id.MultifunctionDetailContainer,
												detailFragment);
										fragment_t.commit();
									} else {
										if (skip_nav) {
											skip_nav = false;
										} else {
											activity.settingFragment = new CopyrightFragment();
											android.support.v4.app.FragmentTransaction fragment_t = getFragmentManager().beginTransaction();
											fragment_t
													.replace(R.id.maincontent,
															activity.settingFragment,
															"SettingFrag");
											fragment_t.commit();
										}
									}
								}
								// Remembered so that a rebuilt fragment selects this row again
								// through the simulated tap below.
								activity.settingPreClick = position;
								adapter.notifyDataSetChanged();
							}
						}
						break;
					}
					return consumed;
				}
			});
			// simulate an item being selected (clicked)
			if (position == activity.settingPreClick & !auto_select_done) {
				auto_select_done = true;
				skip_nav = true;
				convertView.setBackgroundColor(0xFFdddddd);
				convertView.dispatchTouchEvent(MotionEvent.obtain(SystemClock
						.uptimeMillis(), SystemClock.uptimeMillis() + 100,
						MotionEvent.ACTION_UP, 10, 10, 0));
				skip_nav = false;
			}

			return convertView;
		}
	}

	public int dpToPx(float dp) {
		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 90 dp at density 1.33 gives
		// 119.7 + 0.5, which becomes 120.
		return (int) (dp * density + 0.5f);

	}

	/**
	 * Serializes the whole trainList array, null slots included, over Train.srl in the app's files
	 * directory. Failures are only printed, and finally closes the file stream when the object
	 * stream was never created or failed.
	 */
	public void saveTrains() {
		ObjectOutput out;
		FileOutputStream fos = null;
		try {

			// new File(dir, "") yields the files directory path, to which the separator and file
			// name are appended.
			out = new ObjectOutputStream(fos = new FileOutputStream(new File(
					activity.getFilesDir(), "")
					+ File.separator + "Train.srl"));

			out.writeObject(activity.trainList);
			out.close();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			if (fos != null) try { fos.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Serializes the accessory list over Accessory.srl, handling errors and closing the stream the
	 * same way as saveTrains.
	 */
	private void saveAccessories() {
		ObjectOutput out;
		FileOutputStream fos = null;
		try {

			out = new ObjectOutputStream(fos = new FileOutputStream(new File(
					activity.getFilesDir(), "")
					+ File.separator + "Accessory.srl"));
			out.writeObject(activity.accessoriesDataList);
			out.close();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			if (fos != null) try { fos.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Serializes the page-order list over TrainOrder.srl; it is called after every change to that
	 * list here (add, delete, discarding a pending loco).
	 */
	private void saveTrainOrder() {
		ObjectOutput out;
		FileOutputStream fos = null;
		try {

			out = new ObjectOutputStream(fos = new FileOutputStream(new File(
					activity.getFilesDir(), "")
					+ File.separator + "TrainOrder.srl"));
			out.writeObject(activity.dccTrainPageIndex);
			out.close();
		} catch (FileNotFoundException e) {

			e.printStackTrace();
		} catch (IOException e) {

			e.printStackTrace();
		} finally {
			if (fos != null) try { fos.close(); } catch (IOException e) {}
		}
	}

}
