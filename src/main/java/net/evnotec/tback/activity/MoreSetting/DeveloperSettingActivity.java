/*
 * Builds a developer settings list of four rows: a log level link, two switches backed by
 * preferences, and an event filter link whose summary counts the selected event types. Clicks are
 * dispatched by the row's displayed title, so the names in ITEM_TITLES and the switch cases in
 * onItemClicked must match exactly. Turning tree debugging on takes effect only after a
 * confirmation dialog. The dialog reference is kept across pause, resume and recreation, and each
 * of the dialog's three exits clears it.
 */
package net.evnotec.tback.activity.MoreSetting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;

import com.android.talkback.TalkBackDumpAccessibilityEventActivity;
import com.android.tback.R;
import com.android.utils.EventTypeUtils;
import com.android.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.adapter.SettingItemAdapter;
import net.evnotec.tback.activity.BaseActivity;
import net.evnotec.tback.bean.SettingItem;

/**
 * 开发者选项设置界面
 *
 */

public class DeveloperSettingActivity extends BaseActivity {

    private static final String TAG = "DeveloperSetting";
    private static final String TREE_DEBUG_DIALOG_ACTIVE_KEY = "treeDebugDialogActive";
    /**
     * Comma-separated titles of the first three rows, in the order that the fixed row indexes 0 to
     * 2 below assume.
     */
    private static final String ITEM_TITLES = "日志输出级别,显示语音输出,启用“节点树调试”功能";


    /**
     * Preference keys checked when tree debugging is turned off; they are the same keys as the
     * first ten gesture rows in GestureManageActivity.
     */
    private static final int[] debugOptionResIds = {
            R.string.a5g,
            R.string.a5i,
            R.string.a5o,
            R.string.a5s,
            R.string.a5w,
            R.string.a60,
            R.string.a68,
            R.string.a6_,
            R.string.a64,
            R.string.a5e,
    };
    /**
     * Non-null while the confirmation is pending, including while it is dismissed on pause; this
     * is the state onSaveInstanceState records.
     */
    private AlertDialog treeDebugDialog;
    /**
     * Checkbox of the clicked tree debug row, kept so the dialog buttons can set it. It is null
     * after recreation, hence the null checks in the listeners.
     */
    private CheckBox treeDebugCheckBox;

    @Override
    protected void onResume() {
        super.onResume();

        // Shows again a dialog that was dismissed in onPause, or one rebuilt in
        // onRestoreInstanceState, which runs before onResume.
        if (treeDebugDialog != null) {
            treeDebugDialog.show();
        }
        // Recomputed on every resume, so the count reflects changes made in the event filter
        // screen.
        setupTitle();
    }

    @Override
    public List<SettingItem> createItems() {
        List<SettingItem> settingItems = new ArrayList<>();
        for (String itemTitle : ITEM_TITLES.split(",")) {
            SettingItem item = new SettingItem(itemTitle);
            item.setIsCheckbox(true);
            settingItems.add(item);
        }
        // Row 0 only opens the log level screen, so it has no checkbox.
        settingItems.get(0).setIsCheckbox(false);
        // Row 1 mirrors the R.string.a2l preference, defaulting to R.bool.a5; row 2 mirrors
        // R.string.a9r, defaulting to false.
        settingItems.get(1).setChecked(SharedPrefUtils.getBooleanPref(SharedPrefUtils.getSharedPreferences(this),
                getResources(), R.string.a2l, R.bool.a5));
        settingItems.get(2).setChecked(SharedPrefUtils.getSharedPreferences(this)
                .getBoolean(getString(R.string.a9r), false));
        // setupTitle replaces this placeholder summary on resume, and it expects the row at index
        // 3.
        SettingItem eventFilterItem = new SettingItem("过滤无障碍事件记录", "已选择（n）个事件");
        eventFilterItem.setIsCheckbox(true);
        eventFilterItem.setCheckBoxVisible(false);
        settingItems.add(eventFilterItem);
        return settingItems;
    }

    @Override
    public void onItemClicked(SettingItemAdapter.SettingItemViewHolder holder, int position) {
        String title = holder.titleView.getText().toString();
        switch (title) {
            case "日志输出级别":
                startActivity(new Intent(this, LogLevelSettingActivity.class));
                break;
            case "过滤无障碍事件记录":
                startActivity(new Intent(this, TalkBackDumpAccessibilityEventActivity.class));
                break;
            case "显示语音输出":
                SharedPreferences sharedPreferences = SharedPrefUtils.getSharedPreferences(this);
                Resources res = getResources();
                // The checkbox already holds the new state here. It is copied into the row and
                // written to preferences only if it differs from the stored value.
                boolean spokenFeedbackEnabled = holder.checkBox.isChecked();
                getItems().get(1).setChecked(spokenFeedbackEnabled);

                if (spokenFeedbackEnabled !=
                        SharedPrefUtils.getBooleanPref(sharedPreferences, res, R.string.a2l, R.bool.a5)) {
                    SharedPrefUtils.putBooleanPref(sharedPreferences, res,
                            R.string.a2l, spokenFeedbackEnabled);
                }
                break;
            case "启用“节点树调试”功能":
                treeDebugCheckBox = holder.checkBox;
                // Turning on needs confirmation; nothing is stored until the dialog's positive
                // button is pressed.
                if (treeDebugCheckBox.isChecked()) {
                    treeDebugDialog = createTreeDebugDialog();
                    treeDebugDialog.show();
                } else {
                    // Turning off applies at once: the flag is cleared, and any listed key whose
                    // stored value equals R.string.aah is rewritten to R.string.aap. Keys holding
                    // other values, or never set, are left alone.
                    SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(this);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(getString(R.string.a9r), false);
                    getItems().get(2).setChecked(false);
                    for (int prefResId : debugOptionResIds) {
                        String prefKey = getString(prefResId);
                        String prefValue = prefs.getString(prefKey, null);

                        if (getString(R.string.aah).equals(prefValue)
                                ) {
                            editor.putString(
                                    prefKey, getString(R.string.aap));
                        }
                    }
                    // All of these edits are written in one apply.
                    editor.apply();
                }
                break;
        }
    }

    private void setupTitle() {

         SharedPreferences sharedPref = SharedPrefUtils.getSharedPreferences(this);

        int count = 0;

        // Counts event types whose per-type key (R.string.a3g formatted with the type number) is
        // stored as true; e.g. three such types give getQuantityString(R.plurals.e, 3, 3).
        int[] eventTypes = EventTypeUtils.getEventTypes();
        for (int eventType : eventTypes) {
            if (sharedPref.getBoolean(
                    getString(R.string.a3g, eventType), false)) {
                count += 1;
            }
        }

        Log.i(TAG, "count = " + count);
        getItems().get(3).setSummary(getResources().getQuantityString(R.plurals.e, count, count));
        refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dismisses without clearing treeDebugDialog, so onResume shows the same dialog again.
        if (treeDebugDialog != null) {
            treeDebugDialog.dismiss();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The saved flag only says a dialog was pending, so a fresh one is built here and onResume
        // shows it.
        if (savedInstanceState != null
                && savedInstanceState.getBoolean(TREE_DEBUG_DIALOG_ACTIVE_KEY)) {
            treeDebugDialog = createTreeDebugDialog();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(TREE_DEBUG_DIALOG_ACTIVE_KEY, treeDebugDialog != null);
    }

    private AlertDialog createTreeDebugDialog() {
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling and the cancel button both drop the dialog reference and
                        // uncheck the box, leaving the stored flag off.
                        treeDebugDialog = null;
                        if (treeDebugCheckBox != null) {
                            treeDebugCheckBox.setChecked(false);
                        }
                    }
                };

        DialogInterface.OnClickListener negativeListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        treeDebugDialog = null;
                        if (treeDebugCheckBox != null) {
                            treeDebugCheckBox.setChecked(false);
                        }
                    }
                };

        DialogInterface.OnClickListener positiveListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cleared first so that, once accepted, the dialog is neither shown again
                        // nor saved as pending.
                        treeDebugDialog = null;
                        SharedPrefUtils.putBooleanPref(SharedPrefUtils.getSharedPreferences(DeveloperSettingActivity.this),
                                getResources(), R.string.a9r, true);
                        // The row keeps the saved state, which the list shows again on resume.
                        getItems().get(2).setChecked(true);
                        if (treeDebugCheckBox != null) {
                            treeDebugCheckBox.setChecked(true);
                        }
                    }
                };

        return new AlertDialog.Builder(this)
                .setTitle(R.string.at)
                .setMessage(R.string.aq)
                .setNegativeButton(android.R.string.cancel, negativeListener)
                .setPositiveButton(android.R.string.yes, positiveListener)
                .setOnCancelListener(cancelListener)
                .create();
    }

}
