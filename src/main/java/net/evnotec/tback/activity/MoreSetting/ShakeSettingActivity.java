/*
 * Offers six shake strengths, from off upward, and stores the chosen list position under
 * sp_key_shake_speaking_type.
 */
package net.evnotec.tback.activity.MoreSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.evnotec.tback.activity.SettingTypeActivity;
import net.evnotec.tback.util.PreferenceHelper;

public class ShakeSettingActivity extends SettingTypeActivity {
    private String shakeOptions = "已停用,微摇,轻摇,中等力度摇动,稍用力摇动,用力摇";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        // Position 0 is the first entry, shown when nothing is stored yet.
        selectedIndex = PreferenceHelper.getInt(getApplicationContext(), "sp_key_shake_speaking_type", 0);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return shakeOptions.split(",");
    }

    @Override
    protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_shake_speaking_type", position);
    }
}
