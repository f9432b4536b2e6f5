/*
 * Single-choice screen with four options whose list positions equal the MODE constants. The chosen
 * position is stored under sp_key_speaking_notification_speaking_type and reloaded on creation,
 * with MODE_SCREEN_ON as the default.
 */
package net.evnotec.tback.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.evnotec.tback.util.PreferenceHelper;

public class SystemNotificationSettingActivity extends SettingTypeActivity {

    /**
     * Splitting gives four labels; their order must match MODE_SCREEN_ON through MODE_OFF, because
     * the stored value is the list position.
     */
    private static final String OPTIONS = "\u4EC5\u5F00\u5C4F\u65F6\u6717\u8BFB,\u4EC5\u9501\u5C4F\u65F6\u6717\u8BFB,\u5B8C\u5168\u6717\u8BFB,\u5173\u95ED\u6717\u8BFB";

    /**
     * Values 0 to 3 are the same list positions that onOptionSelected stores.
     */
    public static final int MODE_SCREEN_ON = 0;

    public static final int MODE_SCREEN_LOCKED = 1;

    public static final int MODE_FULL_DARK = 2;

    public static final int MODE_OFF = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadSelectedIndex();
    }

    private void loadSelectedIndex() {
        // Same key as onOptionSelected. The default is MODE_SCREEN_ON.
        selectedIndex = PreferenceHelper.getInt(getApplicationContext(), "sp_key_speaking_notification_speaking_type", MODE_SCREEN_ON);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return OPTIONS.split(",");
    }

    @Override
    protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        // Stores the raw list position, so tapping the fourth row saves 3, which equals MODE_OFF.
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_speaking_notification_speaking_type", position);
    }
}
