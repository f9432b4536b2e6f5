/*
 * Menu of three sound-feedback rows. Two plain rows open their own option screens, and the third
 * is a checkbox bound to a boolean preference. Rows are matched by their title text, both when
 * they are built and when they are clicked. The titles array and the switch labels must therefore
 * stay identical.
 */
package net.evnotec.tback.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.adapter.SettingItemAdapter.SettingItemViewHolder;
import net.evnotec.tback.bean.SettingItem;

public class EffectsSettingActivity extends BaseActivity {
    private SharedPreferences vibrationPrefs;
    private String[] titles = new String[]{"音效方案", "音效音量", "震动反馈"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // BaseActivity.onCreate calls createItems, which reads vibrationPrefs. It must therefore be
        // set before super.onCreate, or it would still be null there.
        this.vibrationPrefs = SharedPrefUtils.getSharedPreferences(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    public List<SettingItem> createItems() {
        // One row is built per title, in array order. Only the vibration row is a checkbox, and it
        // starts with the value stored in vibrationPrefs.
        List<SettingItem> itemList = new ArrayList();
        for (String title : this.titles) {
            SettingItem item = new SettingItem(title);
            switch (title) {
                case "音效方案":
                    item.setIsCheckbox(false);
                    break;
                case "音效音量":
                    item.setIsCheckbox(false);
                    break;
                case "震动反馈":
                    item.setIsCheckbox(true);
                    // This reads the same string-resource key that onItemClicked later writes, so
                    // the checkbox shows the last saved state.
                    item.setChecked(SharedPrefUtils.getBooleanPref(this.vibrationPrefs, getResources(), R.string.a_0, R.bool.j));
                    break;
            }
            itemList.add(item);
        }
        return itemList;
    }

    @Override
    public void onItemClicked(SettingItemViewHolder holder, int position) {
        Intent intent;
        // Dispatch uses the row's displayed title rather than its position, so reordering titles
        // needs no change here.
        switch (holder.titleView.getText().toString()) {
            case "音效方案":
                intent = new Intent(this, EffectSchemeSettingActivity.class);
                // The sub-screen is started with the new-task flag, the same way for both option
                // screens.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            case "音效音量":
                intent = new Intent(this, EffectsVolumActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return;
            case "震动反馈":
                // The base class has already flipped the checkbox, so isChecked is the new value
                // and is saved immediately.
                SharedPrefUtils.putBooleanPref(this.vibrationPrefs, getResources(), R.string.a_0, holder.checkBox.isChecked());
                return;
            default:
                return;
        }
    }
}
