/*
 * Offers three cases for resuming the service and stores the chosen list position under
 * sp_key_restart_type.
 */
package net.evnotec.tback.activity.MoreSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.evnotec.tback.activity.SettingTypeActivity;
import net.evnotec.tback.util.PreferenceHelper;

public class SuspendResumeSettingActivity extends SettingTypeActivity {
    private static final String restartOptions = "屏幕打开时,显示锁定屏幕时,仅通过通知栏";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        // 0, the first entry, applies when nothing is stored.
        selectedIndex = PreferenceHelper.getInt(getApplicationContext(), "sp_key_restart_type", 0);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return restartOptions.split(",");
    }

    @Override
    protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_restart_type", position);
    }
}
