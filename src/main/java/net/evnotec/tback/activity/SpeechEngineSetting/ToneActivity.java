/*
 * Sets the speech pitch. onCreate loads the stored raw pitch and shows it as a percent. Each
 * increase or decrease click moves the percent by 5 and clamps it to 0..100. It then refreshes the
 * label and seek bar, announces the value, and applies and saves the converted raw pitch right
 * away.
 */
package net.evnotec.tback.activity.SpeechEngineSetting;

import android.os.Bundle;
import android.view.View;

import com.android.tback.R;
import com.belsalor.tts.SynthProxy;

import net.evnotec.tback.util.PreferenceHelper;

public class ToneActivity extends SettingProgressActivity {
	private int pitch; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadPitch();
	}

	private void loadPitch() {
		title.setText("音调");
		// The default raw 0 shows as round(32768/65535*100) = 50 percent, the middle of the bar.
		pitch = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_pitch_type",0);
		progress = toPercent(pitch);
		seekBar.setProgress(progress);
		summary.setText("音调" + progress);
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
			SynthProxy.setPitch(pitch);
			PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_pitch_type", pitch);
			finish();
			return;
		case R.id.en:
			finish();
			return;
		}
		
		if (progress < 0){
			progress = 0;
		}
		
		if (progress > 100){
			progress = 100;
		}
		
		summary.setText("语调" + progress);
		summary.announceForAccessibility("语调" + progress);
		seekBar.setProgress(progress);
		
		// For example, 45 percent becomes 65535*0.45-32768 = -3277.25, which truncates to -3277.
		int value = toRawValue(progress);
		SynthProxy.setPitch(value);
		PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_pitch_type", value);
	}
}
