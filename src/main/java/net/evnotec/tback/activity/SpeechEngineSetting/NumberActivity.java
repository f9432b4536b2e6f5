/*
 * Offers three ways of reading numbers, stores the chosen position under
 * sp_key_engine_number_type, and passes it to SynthProxy.f as well. InternalEngineActivity splits
 * numberModes by the same stored value to show the current choice.
 */
package net.evnotec.tback.activity.SpeechEngineSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belsalor.tts.SynthProxy;

import net.evnotec.tback.activity.SettingTypeActivity;
import net.evnotec.tback.util.PreferenceHelper;

public class NumberActivity extends SettingTypeActivity {
    public static final String numberModes = "自动判断,数字读法,数值读法";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        selectedIndex = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_number_type", 0);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return numberModes.split(",");
    }

    @Override
    protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_number_type", position);
        // The same SynthProxy.f method that ModeActivity calls for word modes receives this
        // position.
        SynthProxy.f(position);
    }
}
