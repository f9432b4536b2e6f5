/*
 * Shows each shortcut-menu action as a checkbox row and keeps which are turned on as a string
 * array of "1" and "0" under sp_key_gesture_value_. Row i always pairs with slot i of that array.
 */
package net.evnotec.tback.activity.MoreSetting;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.adapter.SettingItemAdapter;
import net.evnotec.tback.activity.BaseActivity;
import net.evnotec.tback.bean.SettingItem;
import net.evnotec.tback.util.PreferenceHelper;

public class ShortcutMenuSettingActivity extends BaseActivity {
    public static final String gestureNames = "重复上一条语音提示,拼出上一条语音提示,将最后一条语音内容复制到剪贴板,暂停语音反馈功能,安卓读屏设置,文字转语音设置,调暗屏幕,简易浏览";
    private String[] gestureValues;
    public static final String defaultGestureValues = "1,1,1,1,1,1,1,1";

    @Override
    public List<SettingItem> createItems() {
        // With nothing stored, all eight slots default to "1", one per name below. So the array
        // length must stay equal to the number of names, or the lookup by i fails.
        gestureValues = PreferenceHelper.getStrings(getApplicationContext(), "sp_key_gesture_value_", defaultGestureValues.split(","));
        List<SettingItem> items = new ArrayList<>();
        String[] names = gestureNames.split(",");
        for (int i = 0; i < names.length; i++) {
            String title = names[i];
            SettingItem item = new SettingItem(title);
            item.setIsCheckbox(true);
            if (gestureValues[i].equals("1")) {
                item.setChecked(true);
            }
            items.add(item);
        }
        return items;
    }

    @Override
    public void onItemClicked(SettingItemAdapter.SettingItemViewHolder viewHolder, int position) {
        // Copies the checkbox state into the array filled by createItems, then stores the whole
        // array again.
        if (viewHolder.checkBox.isChecked()) {
            this.gestureValues[position] = "1";
        } else {
            this.gestureValues[position] = "0";
        }
        PreferenceHelper.setStrings(getApplication(), "sp_key_gesture_value_", gestureValues);
    }
}
