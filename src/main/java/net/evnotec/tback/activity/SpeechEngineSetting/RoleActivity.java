/*
 * Lets the user pick a voice role. The list shows roleNames, while the value stored under
 * sp_key_engine_role_type and handed to SynthProxy.d is an engine role code, not a list position.
 * codeFromIndex and indexFromCode convert between the two. Round trips hold for all seven entries,
 * for example position 2 → 51 → 2.
 */
package net.evnotec.tback.activity.SpeechEngineSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belsalor.tts.SynthProxy;

import net.evnotec.tback.activity.SettingTypeActivity;
import net.evnotec.tback.util.PreferenceHelper;

public class RoleActivity extends SettingTypeActivity {
    /**
     * InternalEngineActivity also indexes this array with its own copy of indexFromCode. The order
     * here must match both code tables.
     */
    public static final String[] roleNames = {"晓燕", "小峰", "许久", "许多", "晓萍", "唐老鸭", "许宝宝"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initList();
    }

    private void initList() {
        // Default code 3 maps to position 0.
        int role = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_role_type", 3);
        selectedIndex = indexFromCode(role);
        applySelectedIndex();
    }

    @Override
    public String[] getOptions() {
        return roleNames;
    }

    @Override
    protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_role_type", codeFromIndex(position));
        SynthProxy.d(codeFromIndex(position));
    }

    // Maps a list position to the engine's role code
    private int codeFromIndex(int index) {
        // An index outside 0–6 stores code 3, the first role.
        int code = 3;
        switch (index) {
            case 0:
                code = 3;
                break;
            case 1:
                code = 4;
                break;
            case 2:
                code = 51;
                break;
            case 3:
                code = 52;
                break;
            case 4:
                code = 53;
                break;
            case 5:
                code = 54;
                break;
            case 6:
                code = 55;
                break;
        }
        return code;
    }

    // Maps an engine role code back to its list position
    private int indexFromCode(int code) {
        // An unknown code selects position 0.
        int index = 0;
        switch (code) {
            case 3:
                index = 0;
                break;
            case 4:
                index = 1;
                break;
            case 51:
                index = 2;
                break;
            case 52:
                index = 3;
                break;
            case 53:
                index = 4;
                break;
            case 54:
                index = 5;
                break;
            case 55:
                index = 6;
                break;
        }
        return index;
    }
}
