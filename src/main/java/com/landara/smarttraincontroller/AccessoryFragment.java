/*
 * Lets the user edit one accessory from the host activity's shared accessoriesDataList, picked by
 * matching its address to activity.settingPassAddress. State passes in and out through DccActivity
 * fields (isNewAccessory, settingPassAddress, isTwoPane, settingFragment), and the screen
 * navigates by putting a fresh SettingFragment into the main container. A new entry is kept by
 * Save, which serializes the list to Accessory.srl, or removed by Cancel. An existing entry is
 * changed in memory as the user edits it and written to the file in onPause. Choosing a kind hands
 * off to AccessoryKindSelectionFragment through activity fields and a flag that stops onPause from
 * dropping a new entry.
 */
package com.landara.smarttraincontroller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

public class AccessoryFragment extends android.support.v4.app.Fragment {


    /**
     * Cast once in onCreateView, so the host must be a DccActivity. Every handler reads and writes
     * the shared list and flags through it.
     */
    private DccActivity activity;
    private TextView titleText;
    /**
     * Position of the edited entry in activity.accessoriesDataList. Every handler, the Cancel
     * removal and the onPause removal use it. It stays 0 on a fresh fragment if no entry's address
     * matches.
     */
    private int index = 0;
    /**
     * Copied from activity.isNewAccessory when the view is built. It chooses between the
     * Save/Cancel buttons and saving in onPause.
     */
    private boolean isNew = false;
    // Set when the kind list takes this screen's place, so that onPause() keeps a new entry for it.
    private boolean choosingKind = false;
    // Setting画面選択項目
    private TextView selectionText;
    // アクセサリ動作設定
    private TextView operationSettingText;
    // アドレス選択欄（アドレス表示）
    private TextView addressTitle;
    private TextView addressText;
    private LinearLayout addressLayout;
    // アプリでの表示
    private TextView displayOfAppsText;
    // ニューフラグ立ったときビュー変更
    private LinearLayout titleBackSelection;
    private Button newItemCancelButton;
    private Button newItemSaveButton;


    private TextView nameTitle;
    private EditText nameInput;
    private TextView functionTitle;
    private ImageView functionImage;
    private TextView kindTitle;
    private LinearLayout kindLayout;
    private ImageView selectionIcon;
    /**
     * Address now shown. The picker's Save compares against it, so confirming an unchanged value
     * skips the conflict scan.
     */
    private int address = 0;
    /**
     * Holds the kind list placed in the detail container in two-pane mode.
     */
    android.support.v4.app.Fragment detailFragment;

    /**
     * Serializes the whole list, not just this entry, to Accessory.srl in the app's files
     * directory. FileOutputStream overwrites the file's earlier contents. I/O errors are printed
     * and not rethrown, so callers carry on either way.
     */
    private void saveAccessories(){
        ObjectOutput out = null;
        try {
            //書き込み先ファイルを指定する
            out = new ObjectOutputStream(
                    new FileOutputStream(new File(activity.getFilesDir(),"")
                            + File.separator + "Accessory.srl"));

            //writeObject() に、Serializableインタフェースを実装した、保存したい情報を持つインスタンスを与える
            out.writeObject(activity.accessoriesDataList);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets the label and picture for the stored kind. 0 to 3 are the four turnout shapes, 4 and 5
     * the crossover and slip, 6 the light, 7 the option, and 8 the turntable. For example, kind 3
     * shows the curved right-hand turnout.
     */
    private void updateFunctionImage() {
        int kind = activity.accessoriesDataList.get(index).getKind();
        // A negative kind is shown as kind 0, the same clamp the kind-list handoff applies.
        if(kind < 0){
            kind = 0;
        }
        switch (kind) {
            case 0:
                functionTitle.setText(R.string.TurnoutForLeftHand);
                functionImage.setImageResource(R.drawable.accessturnoutleft1);
                break;
            case 1:
                functionTitle.setText(R.string.TurnoutForRightHand);
                functionImage.setImageResource(R.drawable.accessturnoutright1);
                break;
            case 2:
                functionTitle.setText(R.string.CurvedTurnoutForLeftHand);
                functionImage.setImageResource(R.drawable.accesscurveturnoutleft1);
                break;
            case 3:
                functionTitle.setText(R.string.CurvedTurnoutForRightHand);
                functionImage.setImageResource(R.drawable.accesscurveturnoutright1);
                break;
            case 4:
                functionTitle.setText(R.string.DoubleCrossover);
                functionImage.setImageResource(R.drawable.accessdoublecross1);
                break;
            case 5:
                functionTitle.setText(R.string.DoubleSlipTurnout);
                functionImage.setImageResource(R.drawable.accessdoubleslip1);
                break;
            case 6:
                functionTitle.setText(R.string.LightONOFF);
                functionImage.setImageResource(R.drawable.accesslighton);
                break;
            case 7:
                functionTitle.setText(R.string.Option);
                functionImage.setImageResource(R.drawable.accessoptionon);
                break;
            case 8:
                functionTitle.setText("Model Turntable");
                functionImage.setImageResource(R.drawable.accessturntable);
                break;
            // Any kind above 8 shows the same turntable label and image as kind 8.
            default:
                functionTitle.setText("Model Turntable");
                functionImage.setImageResource(R.drawable.accessturntable);
                break;
        }
    }

    // 選択時にキーボードを非表示にする
    private void hideKeyboard(Activity activity){
    // The activity parameter only supplies the input method service. The window token comes from
    // nameInput, so this works only after onCreateView has found that field.
    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
    // Takes the token from the name field, since after setFocusable(false) no view may hold focus.
    inputMethodManager.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
}

    /**
     * Shows a dialog with a picker from 1 to 9999, seeded with settingPassAddress. Save either
     * reports a conflict or moves this entry to the new address. The dialog closes after either
     * outcome.
     */
    public void showAddressDialog() {
        final Dialog addressDialog = new Dialog(getActivity());

        // タイトルを無くす
        addressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        addressDialog.setContentView(R.layout.dialog);
        TextView dialogTitle = (TextView) addressDialog.findViewById(R.id.MultiAddrDialogTitle);
        dialogTitle.setText(R.string.Accessory_Change);
        // Cancelボタンを取得する
        Button cancelBtn = (Button) addressDialog.findViewById(R.id.MultiAddrCancelBtn);
        // Saveボタンを取得する
        Button saveBtn = (Button) addressDialog.findViewById(R.id.MultiAddrSaveBtn);
        // Number Pickerを取得する
        final NumberPicker picker = (NumberPicker) addressDialog.findViewById(R.id.AddressNumberPicker);
        //スクロールに蹴り、フォーカスをあてないように設定
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        //最大値の設定
        picker.setMaxValue(9999);
        //最小値の設定
        picker.setMinValue(1);
        //セットする値を設定
        picker.setValue(activity.settingPassAddress);
        //回転OFF
        picker.setWrapSelectorWheel(false);
        //値が変化したときのリスナー オーバードライブ
        picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            }
        });
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                addressDialog.dismiss();
            }
        });
        saveBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An unchanged value skips the scan. Without this, the edited entry's own address
                // would be found in the list and reported as a conflict.
                if (address != picker.getValue()) {
                    int i = 0;
                    boolean addrConf = false;
                    // Checks every entry, including the one being edited, and records only whether
                    // a match exists. With addresses 3, 5 and 7 and the entry at 5 being edited,
                    // picking 7 raises the alert, while picking 9 is accepted.
                    for (i = 0; i < activity.accessoriesDataList.size(); i++) {
                        if (activity.accessoriesDataList.get(i).getAddress() == picker.getValue()) {
                            addrConf = true;
                        }
                    }
                    if (addrConf) {
                        AlertDialog dialog = new AlertDialog.Builder(getActivity()).create();
                        dialog.setTitle("Address conflict");
                        dialog.setMessage("Change address not to conflict with other car.");
                        dialog.setButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        // On success the address goes into this field, the list entry and
                        // settingPassAddress. A rebuilt fragment looks its entry up by
                        // settingPassAddress, so all three must agree.
                        address = picker.getValue();
                        addressText.setText(getString(R.string.MultifunctionAddress) +
                                String.valueOf(address) + getString(R.string.MultifunctionAddress1));
                        activity.accessoriesDataList.get(index).setAddress(address);
                        activity.settingPassAddress = address;
                        if (!isNew) {
                            // The address is not written to file here. Existing entries are saved
                            // in onPause(). In two-pane mode the settings list is rebuilt so it shows
                            // the new address.
                            if (activity.isTwoPane) {
                                activity.settingFragment = new SettingFragment();
                                android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.replace(R.id.maincontent, activity.settingFragment, "SettingFrag");
                                ft.commit();
                            }
                        }
                    }
                }
                // Runs after the alert as well. After a conflict the user has to reopen the picker
                // to try another value.
                addressDialog.dismiss();
            }
        });
        addressDialog.show();
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentAccessoryView = inflater.inflate(R.layout.fragment_accessory, container, false);
        activity = (DccActivity)getActivity();
        isNew = activity.isNewAccessory;
        // Linear search on settingPassAddress. If several entries match, the last one wins. If
        // none match, index keeps its value.
        for(int i = 0; i < activity.accessoriesDataList.size(); i++){
            if(activity.accessoriesDataList.get(i).getAddress()==activity.settingPassAddress){
                index = i;
            }
        }
        titleText = (TextView)fragmentAccessoryView.findViewById(R.id.AccessoryTitle);

        if (!isNew) {
            titleText.setText(R.string.AccessoryTitle);
        }
        else{
            titleText.setText(R.string.AccessoryTitle_New);

        }

        selectionText = (TextView) fragmentAccessoryView.findViewById(R.id.AccessorySelection);
        selectionText.setText(R.string.SettingTitle);
        operationSettingText = (TextView) fragmentAccessoryView.findViewById(R.id.AccessoryOperationSetting);
        operationSettingText.setText(R.string.AccessoryOperationSetting);
        addressTitle = (TextView) fragmentAccessoryView.findViewById(R.id.AccessoryAddressTitle);
        addressTitle.setText(R.string.MultifunctionAddressTitle);
        displayOfAppsText = (TextView) fragmentAccessoryView.findViewById(R.id.AccessoryDisplayOfApps);
        displayOfAppsText.setText(R.string.AccessoryDisplayOfApps);
        nameTitle = (TextView) fragmentAccessoryView.findViewById(R.id.AccessoryNameTitle);
        nameTitle.setText(R.string.MultifunctionNameTitle);
        kindTitle = (TextView) fragmentAccessoryView.findViewById(R.id.AccessoryKindTitle);
        kindTitle.setText(R.string.AccessoryKindTitle);

        selectionIcon = (ImageView) fragmentAccessoryView.findViewById(R.id.AccessorySelectionIcon);
       // The arrow is tinted with LightingColorFilter(0, 0xFF2F6FA6). Multiplying by 0 and adding
       // that colour gives every pixel the same RGB, and alpha is left as it was.
       final Drawable drawable = getResources().getDrawable(R.drawable.keyboard_arrow_left);
       drawable.setColorFilter(new LightingColorFilter(0, 0xFF2F6FA6));
        selectionIcon.setImageDrawable(drawable);
        titleBackSelection = (LinearLayout) fragmentAccessoryView.findViewById(R.id.AccessoryTitleBackSelection);
        // 2つのボタン
        newItemCancelButton = (Button) fragmentAccessoryView.findViewById(R.id.AccessoryNewItemCancel);
        newItemSaveButton = (Button) fragmentAccessoryView.findViewById(R.id.AccessoryNewItemSave);

        // A new entry hides the back row, so Save and Cancel are the only ways out of the screen.
        if (isNew) {
            titleBackSelection.setVisibility(View.INVISIBLE);
            newItemCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel drops the unsaved entry at index and does not touch the file.
                    // isNewAccessory is cleared before the replace, because the replace runs
                    // onPause, and onPause would otherwise try to remove an entry at index a
                    // second time.
                    activity.accessoriesDataList.remove(index);
                    activity.isNewAccessory = false;
                    activity.settingFragment = new SettingFragment();
                    android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.maincontent, activity.settingFragment, "SettingFrag");
                    ft.commit();
                }
            });
            newItemSaveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // アドレスが重複しないことは既に確認済み
                    saveAccessories();
                    // Cleared before this fragment is replaced, so the onPause that the replace
                    // triggers keeps the entry just saved.
                    activity.isNewAccessory = false;
                    // 設定画面にいくと新規アドレスでフォーカスがあたっているようにする
                    activity.settingPreClick = activity.accessoryNewItemPreClick;
                    activity.isNewItem = true;
                    activity.settingFragment = new SettingFragment();
                    android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.replace(R.id.maincontent, activity.settingFragment, "SettingFrag");
                    ft.commit();
                }
            });
        }
        else {
            // Existing entries have no Save or Cancel buttons. Their edits are written when the
            // fragment runs onPause().
            newItemCancelButton.setVisibility(View.INVISIBLE);
            newItemSaveButton.setVisibility(View.INVISIBLE);
            // Two-pane mode hides the back row. In single-pane mode the back row swaps in a fresh
            // SettingFragment, and that replace runs onPause, which saves this existing entry.
            if(activity.isTwoPane){
                titleBackSelection.setVisibility(View.INVISIBLE);
            }else {
                titleBackSelection.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.settingFragment = new SettingFragment();
                        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.maincontent, activity.settingFragment, "SettingFrag");
                        ft.commit();
                    }
                });
            }
        }
        //アドレス設定のビュー
            address = activity.settingPassAddress;
            addressText = (TextView) fragmentAccessoryView.findViewById(R.id.AccessoryAddress);
            addressText.setText(getString(R.string.MultifunctionAddress) +
                    String.valueOf(activity.settingPassAddress) + getString(R.string.MultifunctionAddress1));
            addressLayout = (LinearLayout) fragmentAccessoryView.findViewById(R.id.AccessoryAddressLayout);
            addressLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddressDialog();
                }
            });
        //アクセサリ名入力のビュー
            nameInput = (EditText) fragmentAccessoryView.findViewById(R.id.AccessoryNameInput);
            // The field shows the list entry's name. Typing alone changes nothing until Enter or
            // Done.
            nameInput.setText(activity.accessoriesDataList.get(index).getName());
            nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    //エンターキーまたはソフトキーボードの完了ボタンを押下した時
                    if (((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                            || (actionId == EditorInfo.IME_ACTION_DONE)) {
                        String inputNameString = nameInput.getText().toString();
                        // The name goes into the list entry only. An existing entry reaches the
                        // file on the next onPause, and a new one on Save.
                        activity.accessoriesDataList.get(index).setName(inputNameString);
                        // Clearing focusability drops focus and ends editing.
                        // setFocusableInTouchMode(true) then makes the field focusable again, so a
                        // later tap can edit it.
                        nameInput.setFocusable(false);
                        nameInput.setFocusableInTouchMode(true);
                        hideKeyboard(getActivity());
                        // In two-pane mode the list beside is rebuilt so it shows the new name.
                        if (!isNew && activity.isTwoPane) {
                            activity.settingFragment = new SettingFragment();
                            android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                            ft.replace(R.id.maincontent, activity.settingFragment, "SettingFrag");
                            ft.commit();
                        }
                        // True consumes the action so the IME's default handling does not also
                        // run. Other actions return false and are left to it.
                        return true;
                    }
                    return false;
                }
            });

        //機能別のタイトルと画像
            functionTitle = (TextView) fragmentAccessoryView.findViewById(R.id.AccessoryFunctionTitle);
            functionImage = (ImageView) fragmentAccessoryView.findViewById(R.id.AccessoryFunctionImage);
            // Runs once while the view is built, after functionTitle and functionImage are found,
            // since it writes to both.
            updateFunctionImage();
        //アクセサリ種類選択のビュー
            kindLayout = (LinearLayout) fragmentAccessoryView.findViewById(R.id.AccessoryKind);
            kindLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int accessoryType = activity.accessoriesDataList.get(index).getKind();
                    // The kind and index are handed to AccessoryKindSelectionFragment through activity
                    // fields, with a negative kind treated as 0.
                    if(accessoryType < 0) accessoryType = 0;
                    activity.accessoryKindPassType= accessoryType;
                    activity.accessoryKindPassIndex = index;
                    choosingKind = true;
                    // In two-pane mode the kind list goes into MultifunctionDetailContainer. In
                    // single-pane mode it becomes the main content and is stored as
                    // activity.settingFragment.
                    if(activity.isTwoPane){
                        detailFragment = new AccessoryKindSelectionFragment();
                        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.MultifunctionDetailContainer, detailFragment);
                        ft.commit();
                    }else{
                        activity.settingFragment = new AccessoryKindSelectionFragment();
                        android.support.v4.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.replace(R.id.maincontent, activity.settingFragment, "SettingFrag");
                        ft.commit();
                    }
                }
            });
            // アドレスが200の時、無効にする
            if (activity.settingPassAddress == 200 ) {
                addressLayout.setEnabled(false);
                nameInput.setEnabled(false);
                kindLayout.setEnabled(false);
            }

		return fragmentAccessoryView;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs on every way of leaving the screen: back row, list rebuild, kind list, Save, Cancel or
     * leaving the app. For an existing entry it writes the whole list each time.
     */
    @Override
    public void onPause() {
        super.onPause();
        if(!isNew) {
            saveAccessories();
        }
        // A new entry left without Save or Cancel is dropped, as a new loco is, so Add works again.
        if (isNew && activity.isNewAccessory && !choosingKind && !activity.isChangingConfigurations()) {
            activity.accessoriesDataList.remove(index);
            activity.isNewAccessory = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
