/*
 * Picks the speech style through SettingTypeActivity. The options come from splitting styleNames
 * on commas. The stored style maps to list positions in reverse: a stored 0 selects position 1,
 * and anything else selects position 0. Choosing an option writes the inverted value back to
 * preferences and applies it to SynthProxy.
 */
package net.evnotec.tback.activity.SpeechEngineSetting;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belsalor.tts.SynthProxy;

import net.evnotec.tback.activity.SettingTypeActivity;
import net.evnotec.tback.util.PreferenceHelper;

public class StyleActivity extends SettingTypeActivity {

	public static final String styleNames = "\u5e73\u94fa\u76f4\u53d9,\u4e00\u5b57\u4e00\u987f";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initList();
	}

	private void initList() {
		// With no stored value the default 1 selects position 0.
		int style = PreferenceHelper.getInt(getApplicationContext(), "sp_key_engine_style_type",1);
		if (0 == style){
			selectedIndex = 1;
		}else{
			selectedIndex = 0;
		}
		applySelectedIndex();
	}

	@Override
	public String[] getOptions() {
		return styleNames.split(",");
	}

	@Override
	protected void onOptionSelected(AdapterView<?> parent, View view, int position, long id) {
		//0：一字一顿  1：平铺直叙
		int value =0 == position ? 1 : 0;
		PreferenceHelper.setInt(getApplicationContext(), "sp_key_engine_style_type",value);
		SynthProxy.setStyle(value);
	}

}
