/*
 * Builds the internal speech engine settings list. The first row is a checkbox that switches
 * SynthProxyFactory between the internal and a third-party engine. Each following row shows the
 * current value of one engine setting and opens that setting's own screen when clicked. The
 * clicked row is remembered, so onResume can reread just that setting and redraw its summary on
 * return.
 */
package net.evnotec.tback.activity.SpeechEngineSetting;

import android.content.Intent;
import android.view.View;

import com.android.tback.R;
import com.android.utils.SynthProxyFactory;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.adapter.SettingItemAdapter;
import net.evnotec.tback.activity.BaseActivity;
import net.evnotec.tback.bean.SettingItem;
import net.evnotec.tback.util.PreferenceHelper;

public class InternalEngineActivity extends BaseActivity {
    private static final String itemNames = "发音角色,发音速度,读屏音量,读屏音调,单词发音方式,数字读法,发音风格";
    /**
     * Remembers which row was last clicked, −1 when none, until onResume consumes it.
     */
    private int pendingPosition = -1;
    /**
     * Remembers the title of that row, which is the switch key getItemValue reads.
     */
    private String pendingItem = null;
    private String selectedValue;

    @Override
    public List<SettingItem> createItems() {
        List<SettingItem> items = new ArrayList<>();
        boolean isOtherEngine = PreferenceHelper.getBoolean(getApplicationContext(), "sp_key_engine_other_type", false);
        // Syncs the static flag with the stored choice each time the list is built.
        SynthProxyFactory.useInternalSynth = !isOtherEngine;
        int resId = isOtherEngine ? R.string.aaw : R.string.aax;
        SettingItem otherEngineItem = new SettingItem("使用第三方语音库", getResources().getString(resId));
        otherEngineItem.setIsCheckbox(true);
        otherEngineItem.setChecked(isOtherEngine);
        items.add(otherEngineItem);
        for (String title : itemNames.split(",")) {
            // Each title doubles as the case label in getItemValue, so renaming one in itemNames
            // also needs the matching case renamed.
            String summary = getItemValue(title);
            SettingItem item = new SettingItem(title, summary);
            item.setChecked(false);
            items.add(item);
        }
        return items;
    }

    private String getItemValue(String title) {
        String summary = "";
        switch (title) {
            case "发音角色":
                int role = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_role_type", 3);
                // The stored value is an engine role code, 3 by default, not a list index. It is
                // translated first, so 3 shows roleNames[0].
                summary = RoleActivity.roleNames[indexFromCode(role)];
                break;
            case "发音速度":
                int speed = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_speed_type", 50);
                // The defaults of 50 display as 50, since (50 + 32768) / 65535 × 100 ≈ 50.08.
                summary = String.valueOf(toPercent(speed));
                break;
            case "读屏音量":
                int volume = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_volume_type", 50);
                summary = String.valueOf(toPercent(volume));
                break;
            case "读屏音调":
                int pitch = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_pitch_type", 50);
                summary = String.valueOf(toPercent(pitch));
                break;
            case "单词发音方式":
                int wordmode = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_words_type", 0);
                // The stored value is used as an index into the mode list as is, so it must stay
                // within 0–2.
                summary = ModeActivity.wordModes.split(",")[wordmode];
                break;
            case "数字读法":
                int numberMode = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_number_type", 0);
                summary = NumberActivity.numberModes.split(",")[numberMode];
                break;
            case "发音风格":
                int style = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_style_type", 1);
                // A stored value of 0 selects the second style
                int styleIndex = style == 0 ? 1 : 0;
                summary = "平铺直叙,一字一顿".split(",")[styleIndex];
                break;
        }
        return summary;
    }

    // Maps a signed 16-bit engine value onto a 0-100 scale
    protected int toPercent(Integer engineValue) {
        // −32768 gives 0, 0 gives round(50.0008) = 50, and 32767 gives 100.
        return (int) Math.round((engineValue + 32768.0) / 65535.0 * 100.0);
    }

    @Override
    public void onItemClicked(SettingItemAdapter.SettingItemViewHolder viewHolder, int position) {
        // The row is identified by its visible title, not its position.
        String title = viewHolder.titleView.getText().toString();
        // These are set for every row. A later onResume then calls getItemValue on the title,
        // which returns "" for the checkbox row.
        pendingPosition = position;
        pendingItem = title;
        // The checkbox row saves the choice, flips the static engine flag and updates the summary
        // in place, opening no screen.
        if (title.equals("使用第三方语音库")) {
            boolean newSelected = viewHolder.checkBox.isChecked();
            PreferenceHelper.setBoolean(getApplicationContext(), "sp_key_engine_other_type", newSelected);
            SynthProxyFactory.useInternalSynth = !newSelected;
            int resId = newSelected ? R.string.aaw : R.string.aax;
            viewHolder.summaryView.setText(resId);
        } else {
            Intent intent = new Intent();
            // FLAG_ACTIVITY_NEW_TASK is added on every launch of a child screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            switch (title) {
                case "发音角色":
                    intent.setClass(getApplicationContext(), RoleActivity.class);
                    break;
                case "发音速度":
                    intent.setClass(getApplicationContext(), SpeedActivity.class);
                    break;
                case "读屏音量":
                    intent.setClass(getApplicationContext(), VolumeActivity.class);
                    break;
                case "读屏音调":
                    intent.setClass(getApplicationContext(), ToneActivity.class);
                    break;
                case "发音风格":
                    intent.setClass(getApplicationContext(), StyleActivity.class);
                    break;
                case "数字读法":
                    intent.setClass(getApplicationContext(), NumberActivity.class);
                    break;
                case "单词发音方式":
                    intent.setClass(getApplicationContext(), ModeActivity.class);
                    break;
            }
            startActivity(intent);
        }
    }

    // Maps a stored engine role code to its position in RoleActivity.roleNames
    private int indexFromCode(int code) {
        // Any code outside the seven known ones falls back to 0, the first role, as does
        // RoleActivity's own copy of this mapping.
        int index = 0;
        switch (code) {
            case 3:
                index = 0;
                break;
            case 4:
                index = 1;
                break;
            case 51:
                index = 2;
                break;
            case 52:
                index = 3;
                break;
            case 53:
                index = 4;
                break;
            case 54:
                index = 5;
                break;
            case 55:
                index = 6;
                break;
        }
        return index;
    }

    @Override
    protected void onResume() {
        // Refreshes only the row that was opened, and only while it is visible. Row 0, the
        // checkbox row, opens no screen and is not refreshed.
        if (pendingItem != null) {
            selectedValue = getItemValue(pendingItem);
            // getItemValue never returns null, so this depends only on items being set.
            if (selectedValue != null && items != null) {
                final int firstVisibleItem = listView.getFirstVisiblePosition();
                final int lastVisibleItem = listView.getLastVisiblePosition();
                if (pendingPosition > 0 && pendingPosition >= firstVisibleItem && pendingPosition <= lastVisibleItem) {
                    // ListView children are counted from the first visible row, so the adapter
                    // position is offset. For example, position 5 with row 3 first visible is
                    // child 2.
                    final View view = listView.getChildAt(pendingPosition - firstVisibleItem);
                    adapter.bindTitleAndSummary(view, pendingPosition, pendingItem, selectedValue);
                }
                // The pending state is cleared even when the row was off-screen, so an off-screen
                // row keeps its old summary.
                pendingItem = null;
                selectedValue = null;
                pendingPosition = -1;
            }
        }
        // super.onResume runs after the refresh.
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
