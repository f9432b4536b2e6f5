/*
 * Single-choice screen with three options; the chosen position is stored under
 * sp_key_speaking_sequence_type and reloaded on creation, defaulting to position 0.
 */
package net.evnotec.tback.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import net.evnotec.tback.util.PreferenceHelper;

/**
 * 语音顺序
 */
public class SpeechOrderSettingActivity extends SettingTypeActivity {

    /**
     * Comma-separated labels; splitting gives three options, and their positions 0 to 2 are the
     * values stored.
     */
    private static final String OPTIONS = "\u524D\u62A5,\u540E\u62A5,\u5173\u95ED";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadSelectedIndex();
    }

    private void loadSelectedIndex() {
        // Read after super.onCreate, so the list already exists when applySelectedIndex runs.
        selectedIndex = PreferenceHelper.getInt(getApplicationContext(), "sp_key_speaking_sequence_type", 0);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return OPTIONS.split(",");
    }

    @Override
    protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_speaking_sequence_type", position);
    }
}
