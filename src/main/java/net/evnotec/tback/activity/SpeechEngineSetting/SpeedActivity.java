/*
 * Sets the speech speed. onCreate loads the stored raw speed and shows it as a percent. Each
 * increase or decrease click moves the percent by 5 and clamps it to 0..100. It then updates the
 * label and seek bar, announces the value for accessibility, and at once applies the converted raw
 * value to SynthProxy and stores it.
 */
package net.evnotec.tback.activity.SpeechEngineSetting;

import android.os.Bundle;
import android.view.View;

import com.android.tback.R;
import com.belsalor.tts.SynthProxy;

import net.evnotec.tback.util.PreferenceHelper;

public class SpeedActivity extends SettingProgressActivity {
	private int speed;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadSpeed();
	}

	private void loadSpeed() {
		title.setText("语速");
		// The default 50 is a raw value, so it shows as round((50+32768)/65535*100) = 50 percent.
		speed = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_speed_type",50);
		progress = toPercent(speed);
		seekBar.setProgress(progress);
		summary.setText("语速" + progress);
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
			SynthProxy.setSpeed(speed);
			PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_speed_type", speed);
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
		
		summary.setText("语速" + progress);
		summary.announceForAccessibility("语速" + progress);
		seekBar.setProgress(progress);
		
		// For example, 55 percent becomes 65535*0.55-32768 = 3276.25, stored as 3276.
		int value = toRawValue(progress);
		SynthProxy.setSpeed(value);
		PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_speed_type", value);
	}
}
