/*
 * Shows the R.array.a5 summaries as options and preselects the one whose R.array.a6 value equals
 * the value passed in. Each pick is returned as an OK result carrying the index, value and key.
 */
package net.evnotec.tback.activity.GestureManageSetting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.tback.R;

import net.evnotec.tback.activity.SettingTypeActivity;

public class GestureValueSettingActivity extends SettingTypeActivity {

    String gestureKey;

    private String[] values;
    private String[] summaries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        gestureKey = getIntent().getStringExtra(GestureManageActivity.GESTURE_KEY);
        // values is set only by getOptions, so this must run after getOptions has been called; a
        // value missing from the list gives index -1.
        selectedIndex = findValueIndex(getIntent().getStringExtra(GestureManageActivity.GESTURE_VALUE), values.length);
        applySelectedIndex();
    }

    private int findValueIndex(String value, int size) {
        for (int i = 0; i < size; i++) {
            if (value.equals(values[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public String[] getOptions() {
        values = getResources().getStringArray(R.array.a6);
        summaries= getResources().getStringArray(R.array.a5);
        return summaries;
    }

    @Override
    protected void onOptionSelected(AdapterView<?> adapter, View view, int position, long id) {
        Intent intent = new Intent();
        // Only sets the result: the screen stays open, and the caller receives the last pick made
        // before it finishes.
        intent.putExtra(GestureManageActivity.GESTURE_VALUE, values[position]);
        intent.putExtra(GestureManageActivity.GESTURE_KEY, gestureKey);
        intent.putExtra(GestureManageActivity.GESTURE_INDEX, position);
        setResult(RESULT_OK, intent);
    }
}
