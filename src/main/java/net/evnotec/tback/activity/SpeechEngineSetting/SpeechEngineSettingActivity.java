/*
 * Lists the speech engine settings. createItems builds three rows: the built-in engine, a checkbox
 * for a third-party engine and a link to the system TTS settings. onItemClicked picks the action
 * from the clicked row's title text. The checkbox state is kept in the sp_key_engine_other_type
 * preference and mirrored into SynthProxyFactory.useInternalSynth, so the two must change
 * together.
 */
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

		SettingItem internalEngineItem = new SettingItem("读屏自带语音库");
		items.add(internalEngineItem);

		boolean isAlternativeEngineEnabled = PreferenceHelper.getBoolean(getApplicationContext(), "sp_key_engine_other_type", false);
		// The summary id is chosen from the same flag here and in onItemClicked, so both choices
		// must stay in step.
		int summaryId =isAlternativeEngineEnabled ? R.string.aaw : R.string.aax;
		SettingItem otherEngineItem = new SettingItem("使用第三方语音库", getResources().getString(summaryId));
		otherEngineItem.setIsCheckbox(true);
		otherEngineItem.setChecked(isAlternativeEngineEnabled);
		items.add(otherEngineItem);

		SettingItem systemTtsItem = new SettingItem("启动系统TTS设置");
		items.add(systemTtsItem);

		return items;
	}
	
	@Override
	public void onItemClicked(SettingItemAdapter.SettingItemViewHolder holder, int position) {
		// Rows are matched by title text, so these literals must equal the titles used in
		// createItems.
		String text = holder.titleView.getText().toString();
		if("启动系统TTS设置".equals(text)){
			Intent intent =new Intent("com.android.settings.TTS_SETTINGS");
			// The standard TTS settings action is started in its own task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}else if("读屏自带语音库".equals(text)){
			Intent intent =new Intent(this, InternalEngineActivity.class);
			startActivity(intent);
		}else if("使用第三方语音库".equals(text)){
			boolean isChecked = holder.checkBox.isChecked();
			PreferenceHelper.setBoolean(getApplicationContext(), "sp_key_engine_other_type", isChecked);
			// The static flag is the inverse of the checkbox: checked means the internal synth is
			// not used.
			SynthProxyFactory.useInternalSynth = !isChecked;
			int summaryId = isChecked ? R.string.aaw : R.string.aax;
			holder.summaryView.setText(summaryId);
		}
	}

}
