/*
 * Shows a switch for each context menu item after the first and stores one int per item in the
 * sp_key_navigation_menu_value array, which defaults to R.array.r.
 */
package net.evnotec.tback.activity.MoreSetting;

import com.android.talkback.ContextMenuItem;
import com.android.tback.R;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.adapter.SettingItemAdapter;
import net.evnotec.tback.activity.BaseActivity;
import net.evnotec.tback.bean.SettingItem;
import net.evnotec.tback.util.PreferenceHelper;

public class NavigationMenuSettingActivity extends BaseActivity {

  private int[] menuValues;

  @Override
  public List<SettingItem> createItems() {
    menuValues =
        PreferenceHelper.getInts(
            this.getApplicationContext(),
            "sp_key_navigation_menu_value",
            getResources().getIntArray(R.array.r));

    List<SettingItem> items = new ArrayList<>();
    ContextMenuItem[] menuItemTypes = ContextMenuItem.values();
    int size = menuItemTypes.length;
    String title;
    SettingItem item;
    for (int i = 1; i < size; i++) {
      title = getString(menuItemTypes[i].labelResId);
      item = new SettingItem(title);
      item.setIsCheckbox(true);
      // Checked when the stored bits are a subset of the item's flags: a stored 0 is always
      // checked, while 31 is checked only if the flags include all of bits 0 to 4.
      item.setChecked((menuValues[i] | menuItemTypes[i].flags) == menuItemTypes[i].flags);
      items.add(item);
    }
    return items;
  }

  @Override
  public void onItemClicked(SettingItemAdapter.SettingItemViewHolder viewHolder, int position) {
    // 列表从第二个菜单项开始，所以下标要加一
    boolean isChecked = viewHolder.checkBox.isChecked();
    // Stores 0 for a checked row and 31 for an unchecked one, then saves the whole array;
    // menuValues must hold an entry for every enum value.
    menuValues[position + 1] = isChecked ? 0 : 31;
    PreferenceHelper.setInts(this, "sp_key_navigation_menu_value", menuValues);
  }
}
