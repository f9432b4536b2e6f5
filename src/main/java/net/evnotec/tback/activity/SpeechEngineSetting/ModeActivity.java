/*
 * Offers three ways of reading words, stores the chosen position under sp_key_engine_words_type,
 * and passes it to SynthProxy.f as well. InternalEngineActivity reads the same key and list to
 * show the current value.
 */
package net.evnotec.tback.activity.SpeechEngineSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belsalor.tts.SynthProxy;

import net.evnotec.tback.activity.SettingTypeActivity;
import net.evnotec.tback.util.PreferenceHelper;

public class ModeActivity extends SettingTypeActivity {
    public static final String wordModes = "自动判断,按字母发音,按单词发音";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        selectedIndex = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_words_type", 0);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return wordModes.split(",");
    }

    @Override
    protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        // wordModes is shared with InternalEngineActivity, which indexes it by this stored value.
        // Entries must be added or reordered in both places together.
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_words_type", position);
        SynthProxy.f(position);
    }
}
