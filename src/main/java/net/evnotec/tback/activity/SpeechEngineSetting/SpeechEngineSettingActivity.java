package net.evnotec.tback.activity.SpeechEngineSetting;

import android.content.Intent;

import com.android.tback.R;
import com.android.utils.SynthProxyFactory;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.tback.adapter.SettingItemAdapter;
import net.evnotec.tback.activity.BaseActivity;
import net.evnotec.tback.bean.SettingItem;
import net.evnotec.tback.util.PreferenceHelper;

/**
 * 语音引擎设置
 */
public class SpeechEngineSettingActivity extends BaseActivity {

	@Override
	public List<SettingItem> createItems() {
		List<SettingItem> items = new ArrayList<SettingItem>();

		// create settingItem1
		SettingItem settingItem1 = new SettingItem("读屏自带语音库");
		items.add(settingItem1);

		// create settingItem2
		boolean isAlternativeEngineEnabled = PreferenceHelper.getBoolean(getApplicationContext(), "sp_key_engine_other_type", false);
		int summary =isAlternativeEngineEnabled ? R.string.aaw : R.string.aax;
		SettingItem settingItem2 = new SettingItem("使用第三方语音库", getResources().getString(summary));
		settingItem2.setIsCheckbox(true);
		settingItem2.setChecked(isAlternativeEngineEnabled);
		items.add(settingItem2);

		SettingItem settingItem3 = new SettingItem("启动系统TTS设置");
		items.add(settingItem3);

		return items;
	}
	
	@Override
	public void onItemClicked(SettingItemAdapter.SettingItemViewHolder holder, int position) {
		String text = holder.titleView.getText().toString();
		if("启动系统TTS设置".equals(text)){
			Intent intent =new Intent("com.android.settings.TTS_SETTINGS");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else if("读屏自带语音库".equals(text)){
			Intent intent =new Intent(this, InternalEngineActivity.class);
			startActivity(intent);
		}else if("使用第三方语音库".equals(text)){
			boolean isChecked = holder.checkBox.isChecked();
			PreferenceHelper.setBoolean(getApplicationContext(), "sp_key_engine_other_type", isChecked);
			SynthProxyFactory.useInternalSynth = !isChecked;
			int summary = isChecked ? R.string.aaw : R.string.aax;
			holder.summaryView.setText(summary);
		}
	}

}
