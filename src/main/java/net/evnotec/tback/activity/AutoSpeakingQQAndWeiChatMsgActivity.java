/*
 * Lists two checkbox rows, one per title in settingNames, each tied to a boolean preference key
 * whose default is true. Tapping a row toggles its checkbox, then saveSwitchState writes the new
 * state back by matching the row's title text against the same literals. A footer button closes
 * the screen, and the header shows the activity's title.
 */
package net.evnotec.tback.activity;

import android.app.ListActivity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tback.R;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.adapter.SettingItemAdapter;
import net.evnotec.tback.bean.SettingItem;
import net.evnotec.tback.util.PreferenceHelper;

public class AutoSpeakingQQAndWeiChatMsgActivity extends ListActivity {

    /**
     * Replaced by loadSettingItems in onCreate before the adapter is built. setSettingItems
     * changes only this field, not the list already handed to the adapter.
     */
    private List<SettingItem> settingItems = new ArrayList<>();
    private SettingItemAdapter adapter;
    /**
     * The titles are split on commas. Each must match, character for character, the literals in
     * loadSettingItems and saveSwitchState, which link it to its preference key.
     */
    private static final String settingNames = "QQ通知消息自动朗读,微信通知消息自动朗读";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bo);

        // Must run before the adapter is created, since the adapter takes this list.
        settingItems = loadSettingItems();

        ListView listView = findViewById(android.R.id.list);
        listView.setBackgroundColor(Color.parseColor("#000000"));
        listView.setDivider(getResources().getDrawable(R.drawable.a9));
        Button button = new Button(this);
        button.setText("返回");
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        listView.addFooterView(button); //最后是一个按钮，返回进入的上一层
        listView.addFooterView(new ViewStub(this));

        adapter = new SettingItemAdapter(this, settingItems);
        setListAdapter(adapter);

        //给每一个条目注册一个点击事件
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row view's tag is expected to be the SettingItemAdapter view holder holding
                // the row's checkbox and title view.
                SettingItemAdapter.SettingItemViewHolder viewHolder = (SettingItemAdapter.SettingItemViewHolder) view.getTag();
                if (viewHolder.checkBox != null) {
                    // Flips the checkbox: checked becomes unchecked, and unchecked becomes
                    // checked.
                    if (viewHolder.checkBox.isChecked()) {
                        viewHolder.checkBox.setChecked(false);

                    } else {
                        viewHolder.checkBox.setChecked(true);
                    }

                }
                // The state is saved right after the toggle, so the stored value follows the
                // checkbox as it now shows.
                saveSwitchState(viewHolder);
            }
        });

        TextView titleView = findViewById(R.id.it);
        titleView.setText(getTitle().toString());
    }

    public void setSettingItems(List<SettingItem> settingItems) {
        this.settingItems = settingItems;
    }

    /**
     * A stored true, or no stored value at all, marks the item checked. A stored false skips
     * setChecked and leaves the item's own default.
     */
    public List<SettingItem> loadSettingItems() {
        List<SettingItem> items = new ArrayList<>();
        for (String title : settingNames.split(",")) {
            SettingItem settingItem = new SettingItem(title);
            if ("QQ通知消息自动朗读".equals(title)) {
                if (PreferenceHelper.getBoolean(getApplicationContext(), "sp_key_auto_speaking_qq", true)) {
                    settingItem.setChecked(true);
                }
            }

            if ("微信通知消息自动朗读".equals(title)) {
                if (PreferenceHelper.getBoolean(getApplicationContext(), "sp_key_auto_speaking_weichat", true)) {
                    settingItem.setChecked(true);
                }
            }

            // Every row is rendered as a checkbox.
            settingItem.setIsCheckbox(true);
            items.add(settingItem);
        }

        return items;
    }

    /**
     * Writes the checkbox's current state to the key tied to the row's title. A row whose title
     * matches neither literal writes nothing.
     */
    public void saveSwitchState(SettingItemAdapter.SettingItemViewHolder viewHolder) {
        if ("QQ通知消息自动朗读".equals(viewHolder.titleView.getText())) {
            if (viewHolder.checkBox.isChecked()) {
                PreferenceHelper.setBoolean(getApplicationContext(), "sp_key_auto_speaking_qq", true);
            } else {
                PreferenceHelper.setBoolean(getApplicationContext(), "sp_key_auto_speaking_qq", false);
            }
        }

        if ("微信通知消息自动朗读".equals(viewHolder.titleView.getText())) {
            if (viewHolder.checkBox.isChecked()) {
                PreferenceHelper.setBoolean(getApplicationContext(), "sp_key_auto_speaking_weichat", true);
            } else {
                PreferenceHelper.setBoolean(getApplicationContext(), "sp_key_auto_speaking_weichat", false);
            }
        }

    }

}
