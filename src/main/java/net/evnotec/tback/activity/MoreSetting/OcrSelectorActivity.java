package net.evnotec.tback.activity.MoreSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.android.tback.R;

import net.evnotec.tback.activity.SettingTypeActivity;
import net.evnotec.tback.util.PreferenceHelper;

public class OcrSelectorActivity extends SettingTypeActivity {

    /**
     * Each option's position in this comma-separated list is the value that gets stored.
     * Reordering or inserting entries changes what previously saved values select.
     */
    private static final String ocrEngines = "腾讯优图(免费),百度OCR(收费)";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        // Defaults to 0, the first entry, when nothing is stored. It must be set before
        // applySelectedIndex so the list opens on the saved choice.
        selectedIndex = PreferenceHelper.getInt(getApplicationContext(), getString(R.string.a8h), 0);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return ocrEngines.split(",");
    }

    @Override
    protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        PreferenceHelper.setInt(getApplicationContext(), getString(R.string.a8h), position);
    }

}
