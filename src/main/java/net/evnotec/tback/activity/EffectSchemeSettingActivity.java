/*
 * Single-choice screen for the sound effect scheme, offering four options. The stored choice is
 * read and written as a position index under one preference key.
 */
package net.evnotec.tback.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.evnotec.tback.util.PreferenceHelper;

public class EffectSchemeSettingActivity extends SettingTypeActivity {
    private static final String OPTIONS = "TalkBack音效,苹果音效,安卓音效,无";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        int current = PreferenceHelper.getInt(getApplicationContext(), "sp_key_volume_effects_type", 0);
        // Stored values above 3, which is past the last of the four options, fall back to 0; for
        // example, a stored 5 selects the first option.
        if (current > 3) {
            current = 0;
        }
        this.selectedIndex = current;
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return "TalkBack音效,苹果音效,安卓音效,无".split(",");
    }

    @Override
    protected void onOptionSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The clicked position is saved as-is, so the option order here must stay aligned with the
        // stored values.
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_volume_effects_type", position);
    }
}
