/*
 * Lets the user step a brightness level between 0 and 100 in steps of 5, showing and speaking each
 * value and storing it under sp_key_engine_alpha_type. Each step is also handed to the dim-screen
 * controller of the TalkBackService instance, when there is one. Two further buttons store the
 * level and close the screen.
 */
package net.evnotec.tback.activity.MoreSetting;

import android.os.Bundle;
import android.view.View;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.activity.SpeechEngineSetting.SettingProgressActivity;
import net.evnotec.tback.util.PreferenceHelper;

public class PowerScreenSettingActivity extends SettingProgressActivity {

    private TalkBackService talkBackService;
    private int brightnessLevel;
    private int initialBrightness;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView();
    }

    private void initView() {
        TalkBackService.getInstance();
        talkBackService = TalkBackService.getInstance();
        title.setText("亮度调整");
        // The stored level, 0 by default, seeds the tracked level, the progress counter and the
        // seek bar, so all three start in step.
        initialBrightness = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_alpha_type", 0);
        brightnessLevel = initialBrightness;
        progress = initialBrightness;
        seekBar.setProgress(initialBrightness);
        summary.setText("亮度" + initialBrightness);
    }

    @Override
    public void onClick(View v) {
        // ek and el move progress by 5. em and en store the current level and finish, returning
        // before the clamp and update below.
        switch (v.getId()) {
            case R.id.ek:
                progress -= 5;
                break;
            case R.id.el:
                progress += 5;
                break;
            case R.id.em:
                PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_alpha_type", brightnessLevel);
                finish();
                return;
            case R.id.en:
                PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_alpha_type", brightnessLevel);
                finish();
                return;
            default:
                break;
        }
        // Clamps after the step, so 3 − 5 = −2 becomes 0 and 98 + 5 = 103 becomes 100.
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        summary.setText("亮度" + progress);
        summary.announceForAccessibility("亮度" + progress);
        seekBar.setProgress(progress);
        brightnessLevel = progress;

        // The level is stored on every step, so it survives even if the screen is left without em
        // or en.
        PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_alpha_type", brightnessLevel);

        if (talkBackService != null) {
            talkBackService.getDimScreenController().setBrightness(brightnessLevel);
        }
    }
}
