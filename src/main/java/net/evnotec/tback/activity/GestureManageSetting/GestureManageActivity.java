/*
 * Lists each gesture preference with a summary of its current value, then a reset row, and edits
 * one row at a time through a child picker screen. A click stores the row in selectedIndex and
 * starts either the sensitivity picker (last gesture row) or the general picker, passing the
 * stored value and key. onActivityResult reads back only the chosen index, then updates both the
 * row summary and the preference. The last gesture row uses the R.array.ab/aa pair and all other
 * rows the R.array.a6/a5 pair, and every method here repeats that split.
 */
package net.evnotec.tback.activity.GestureManageSetting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.adapter.SettingItemAdapter;
import net.evnotec.tback.activity.BaseActivity;
import net.evnotec.tback.bean.SettingItem;

public class GestureManageActivity extends BaseActivity {


    /**
     * Rows in display order: one per entry of itemTitles, then the reset row at index
     * itemTitles.length. onActivityResult and resetGestures change these objects in place by row
     * index.
     */
    private List<SettingItem> settingItems;
    private String[] itemTitles;
    /**
     * valueNames holds the stored preference values and valueSummaries the display text at the
     * same index; sensitivityValues and sensitivitySummaries pair up the same way for the last
     * row.
     */
    private String[] valueNames;
    private String[] valueSummaries;
    private String[] sensitivityValues;
    private String[] sensitivitySummaries;
    /**
     * Row of the picker last opened from onItemClicked; onActivityResult needs it because the
     * result carries only the chosen option index.
     */
    private int selectedIndex;
    private SharedPreferences preferences;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate: createItems dereferences preferences, so it must be set
        // before the item list is built.
        preferences = SharedPrefUtils.getSharedPreferences(this);
        super.onCreate(savedInstanceState);
    }
    public static final String GESTURE_INDEX = "gesture_index";
    public static final String GESTURE_VALUE = "gesture_value";
    public static final String GESTURE_KEY = "gesture_key";
    private static final String TAG = "GestureManageActivity";
    /** The preference key of each row of R.array.m, the sensitivity last. */
    public static final int[] GESTURE_KEY_RES_IDS = new int[]{
            R.string.a5g, R.string.a5i, R.string.a5o, R.string.a5s, R.string.a5w,
            R.string.a60, R.string.a68, R.string.a6_, R.string.a64, R.string.a5e,
            R.string.gesture_sensitivity
    };
    /** The default value of each row: an entry of R.array.a6, or of R.array.ab for the last. */
    public static final int[] GESTURE_DEFAULT_VALUE_RES_IDS = new int[] {
            R.string.gesture_mode_next, R.string.gesture_mode_previous,
            R.string.gesture_home, R.string.gesture_mode_action_next,
            R.string.gesture_back, R.string.gesture_notifications,
            R.string.gesture_recents, R.string.gesture_quick_settings,
            R.string.gesture_action_previous, R.string.gesture_action_next,
            R.string.gesture_sensitivity_default
    };

    @Override
    public List<SettingItem> createItems() {
        // All resource arrays are reloaded on each build, so the fields stay in step with the rows
        // returned here.
        sensitivityValues = getResources().getStringArray(R.array.ab);
        sensitivitySummaries = getResources().getStringArray(R.array.aa);
        settingItems = new ArrayList<>();
        itemTitles = getResources().getStringArray(R.array.m);
        valueNames = getResources().getStringArray(R.array.a6);
        valueSummaries = getResources().getStringArray(R.array.a5);
        // The row count comes from R.array.m, so GESTURE_KEY_RES_IDS and
        // GESTURE_DEFAULT_VALUE_RES_IDS need at least that many entries, with the sensitivity
        // entry last.
        int size = itemTitles.length;
        SettingItem item = null;
        for (int i = 0; i < size; i++) {
            // Falls back to the row's default string when the key has never been written.
            String value = preferences.getString(getResources().getString(GESTURE_KEY_RES_IDS[i]), (getResources().getString(GESTURE_DEFAULT_VALUE_RES_IDS[i])));
            // Last row: the stored value is looked up in R.array.ab and the summary at the same
            // index is shown, e.g. a match at index 2 shows sensitivitySummaries[2].
            if (i == size - 1) {
                for (int j = 0; j < sensitivityValues.length; j++) {
                    if (value.equals(sensitivityValues[j])) {
                        item = new SettingItem(itemTitles[i], sensitivitySummaries[j]);
                        break;
                    }
                }
            }
            else {
                // indexOfValue falls back to index 0 when the stored value is not in R.array.a6,
                // so an unknown value shows the first summary.
                item = new SettingItem(itemTitles[i], valueSummaries[indexOfValue(value)]);
            }
            // Gesture rows are treated as checkbox rows, but the box itself is hidden.
            item.setIsCheckbox(true);
            item.setCheckBoxVisible(false);
            settingItems.add(item);
        }
        // The reset row is appended last, at position itemTitles.length, which is how
        // onItemClicked recognizes it.
        SettingItem resetItem = new SettingItem("恢复默认手势");
        resetItem.setIsCheckbox(false);
        resetItem.setCheckBoxVisible(false);
        settingItems.add(resetItem);
        return settingItems;
    }

    @Override
    public void onItemClicked(SettingItemAdapter.SettingItemViewHolder viewHolder, int position) {
        // Gesture rows are matched by their displayed title against itemTitles, so the titles in
        // R.array.m must be distinct.
        String title = viewHolder.titleView.getText().toString();
        int size = itemTitles.length;
        if (position == size) {
            confirmResetGestures();
            return;
        }
        for (int i = 0; i < size; i++) {
            if (title.equals(itemTitles[i])) {
                // The current stored value (or its default) is passed so the picker can mark it
                // selected, together with the preference key.
                String valueGesture = preferences.getString(getResources().getString(GESTURE_KEY_RES_IDS[i]), getResources().getString(GESTURE_DEFAULT_VALUE_RES_IDS[i]));
                Intent gestureValueSettingIntent;
                if (i == size - 1) {
                    gestureValueSettingIntent = new Intent(getApplicationContext(),
                            GestureValueSettingSensitivityActivity.class);
                } else {
                    gestureValueSettingIntent = new Intent(getApplicationContext(),
                            GestureValueSettingActivity.class);

                }
                gestureValueSettingIntent.putExtra(GESTURE_VALUE, valueGesture);
                gestureValueSettingIntent.putExtra(GESTURE_KEY,getResources().getString(GESTURE_KEY_RES_IDS[i]));
                // Request code 0 is not checked in onActivityResult; selectedIndex alone
                // identifies the row being edited.
                startActivityForResult(gestureValueSettingIntent, 0);
                selectedIndex = i;
                return;

            }
        }
    }

    private void confirmResetGestures() {
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Any button but the negative one resets. setCancelable(false) below means
                        // only the two buttons can close the dialog.
                        if (which != DialogInterface.BUTTON_NEGATIVE) {
                            resetGestures();
                        }
                        dialog.dismiss();
                    }
                };
        AlertDialog dialog =
                new AlertDialog.Builder(this)
                        .setMessage(R.string.a_c)
                        .setTitle(R.string.a_b)
                        .setPositiveButton(R.string.a1s, onClickListener)
                        .setNegativeButton(R.string.vo, onClickListener)
                        .setCancelable(false)
                        .create();
        dialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Only the option index is read from the result; it defaults to 0 if the extra is
            // absent.
            int index = data.getIntExtra(GESTURE_INDEX, 0);
            // Example: for the sensitivity row and index 2, the summary becomes
            // sensitivitySummaries[2] and sensitivityValues[2] is stored under that row's key.
            if (selectedIndex == itemTitles.length - 1) {
                settingItems.get(selectedIndex).setSummary(sensitivitySummaries[index]);
                preferences.edit().putString(getResources().getString(GESTURE_KEY_RES_IDS[selectedIndex]), sensitivityValues[index]).apply();
            } else {
                settingItems.get(selectedIndex).setSummary(valueSummaries[index]);
                preferences.edit().putString(getResources().getString(GESTURE_KEY_RES_IDS[selectedIndex]), valueNames[index]).apply();
            }
            // The edited list is handed back and redrawn so the new summary shows.
            setItems(settingItems);
            refresh();
        }
    }
    /**
     * Resets every gesture row to its GESTURE_DEFAULT_VALUE_RES_IDS string and updates its
     * summary. The sensitivity row instead takes entry 1 of R.array.ab and R.array.aa, not its
     * listed default string.
     */
    private void resetGestures() {
        int size = itemTitles.length;
        for (int i = 0; i < size; i++) {
            if (i == size - 1) {
                settingItems.get(i).setSummary(sensitivitySummaries[1]);
                preferences.edit().putString(getResources().getString(
                        GESTURE_KEY_RES_IDS[i]), sensitivityValues[1]).apply();
            } else {
                String value = getResources().getString(GESTURE_DEFAULT_VALUE_RES_IDS[i]);
                settingItems.get(i).setSummary(valueSummaries[indexOfValue(value)]);
                preferences.edit().putString(getResources().getString(GESTURE_KEY_RES_IDS[i]),
                        getResources().getString(GESTURE_DEFAULT_VALUE_RES_IDS[i])).apply();
            }
        }
        setItems(settingItems);
        refresh();
    }

    /**
     * Linear search of valueNames; when nothing matches it returns 0, the first entry, never -1.
     */
    private int indexOfValue(String value) {
        int size = valueNames.length;
        for (int i = 0; i < size; i++) {
            if (value.equals(valueNames[i])) {
                return i;
            }
        }
        return 0;
    }
}
