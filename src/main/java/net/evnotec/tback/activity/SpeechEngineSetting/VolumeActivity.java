/*
 * Sets the speech volume. onCreate loads the stored raw volume and shows it as a percent. Each
 * increase or decrease click moves the percent by 5 and clamps it. It then updates the label and
 * seek bar, announces the value, and applies and stores the converted raw volume at once.
 */
package net.evnotec.tback.activity.SpeechEngineSetting;

import android.os.Bundle;
import android.view.View;

import com.android.tback.R;
import com.belsalor.tts.SynthProxy;

import net.evnotec.tback.util.PreferenceHelper;

public class VolumeActivity extends SettingProgressActivity {
	private int volume;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadVolume();
	}

	private void loadVolume() {
		title.setText("音量");
		// The default raw 0 shows as 50 percent.
		volume = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_volume_type",0);
		progress = toPercent(volume);
		seekBar.setProgress(progress);
		summary.setText("音量" + progress);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.ek:
			progress -= 5;
			break;
		case R.id.el:
			progress += 5;
			break;
		case R.id.em:
			// restore the value loaded on start
			SynthProxy.setVolume(volume);
			PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_volume_type", volume);
			finish();
			return;
		case R.id.en:
			finish();
			return;
		}
		
		// The lower bound here is 5 rather than 0, so the lowest raw volume these buttons store is
		// toRawValue(5) = -29491.
		if (progress < 5){
			progress = 5;
		}
		
		if (progress > 100){
			progress = 100;
		}
		
		summary.setText("音量" + progress);
		summary.announceForAccessibility("音量" + progress);
		seekBar.setProgress(progress);
		
		int value = toRawValue(progress);
		SynthProxy.setVolume(value);
		PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_volume_type", value);
	}
}
