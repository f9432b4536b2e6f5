/*
 * A single-choice screen over seven log level names that stores the chosen position as an int
 * under sp_key_log_level_type, defaulting to 0, the first name.
 */
package net.evnotec.tback.activity.MoreSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.evnotec.tback.activity.SettingTypeActivity;
import net.evnotec.tback.util.PreferenceHelper;

/**
 * 输出日志级别选择设置的界面
 * 
 */
public class LogLevelSettingActivity extends SettingTypeActivity {

  private static final String LOG_LEVEL_NAMES = "NONE,ASSERT,ERROR,WARM,INFO,DEBUG,VERBOSE";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initList();
  }

  private void initList() {
    selectedIndex =
        PreferenceHelper.getInt(this.getApplicationContext(), "sp_key_log_level_type", 0);
    applySelectedIndex();
  }

  @Override
  public String[] getOptions() {
    return LOG_LEVEL_NAMES.split(",");
  }

  @Override
  protected void onOptionSelected(AdapterView<?> adapter, View view, int position, long id) {
    // Each pick is saved at once; the stored number is the position in LOG_LEVEL_NAMES, e.g. 4 for
    // INFO.
    PreferenceHelper.setInt(this.getApplicationContext(), "sp_key_log_level_type", position);
  }
}
