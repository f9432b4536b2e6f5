/*
 * Lists two translation services and stores the chosen position under the key named by the a9f
 * string resource.
 */
package net.evnotec.tback.activity.MoreSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.tback.R;

import net.evnotec.tback.activity.SettingTypeActivity;
import net.evnotec.tback.util.PreferenceHelper;

public class TranslateApiSettingActivity extends SettingTypeActivity {

    private static final String[] apiNames = new String[]{"百度翻译(免费)", "有道翻译(收费)"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        // The stored index selects directly into apiNames, so the order of that array must not
        // change once values are saved.
        selectedIndex = PreferenceHelper.getInt(getApplicationContext(), getString(R.string.a9f), 0);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return apiNames;
    }

    @Override
    protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        PreferenceHelper.setInt(getApplicationContext(), getString(R.string.a9f), position);
    }
}
