/*
 * Offers four ducking volumes relative to media volume and stores the chosen position under
 * sp_key_voice_dodge_type.
 */
package net.evnotec.tback.activity.MoreSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.evnotec.tback.activity.SettingTypeActivity;
import net.evnotec.tback.util.PreferenceHelper;

public class VoiceDodgeSettingActivity extends SettingTypeActivity {
    private static final String volumeOptions = "与媒体音量一样大,媒体音量的75%,媒体音量的50%,媒体音量的25%";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        // Default 2 is the 50% entry.
        selectedIndex = PreferenceHelper.getInt(getApplicationContext(), "sp_key_voice_dodge_type", 2);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return volumeOptions.split(",");
    }

    @Override
    protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        // The stored position must keep matching the order of volumeOptions.
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_voice_dodge_type", position);
    }
}
