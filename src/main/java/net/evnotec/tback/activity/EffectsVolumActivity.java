/*
 * Single-choice screen for sound effect volume, offering three levels. The choice is stored as an
 * index under its own preference key.
 */
package net.evnotec.tback.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.evnotec.tback.util.PreferenceHelper;

public class EffectsVolumActivity extends SettingTypeActivity {
    private static final String OPTIONS = "音效音量低,音效音量中,音效音量高";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        // When nothing is stored, index 2 (the third, highest level) is selected.
        this.selectedIndex = PreferenceHelper.getInt(getApplicationContext(), "sp_key_sound_scheme", 2);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return "音效音量低,音效音量中,音效音量高".split(",");
    }

    @Override
    protected void onOptionSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // The position is saved directly: 0 is low, 1 is medium and 2 is high.
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_sound_scheme", position);
    }
}
