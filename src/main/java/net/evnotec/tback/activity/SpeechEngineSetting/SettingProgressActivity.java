/*
 * Screen for adjusting one speech setting on a 0 to 100 scale. onCreate hides the title bar,
 * inflates the shared layout and calls initViews, which binds the title, summary, seek bar and
 * four buttons and sends every button click to the subclass's onClick. Subclasses keep the shown
 * percent in progress and convert it to and from the engine's signed 16-bit range with toPercent
 * and toRawValue.
 */
package net.evnotec.tback.activity.SpeechEngineSetting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.tback.R;

public abstract class SettingProgressActivity extends Activity implements View.OnClickListener {
	// title textview
	protected TextView title;
	// summary textview
	protected TextView summary;
	// adjust seekbar
	protected SeekBar seekBar;
	// increase button
	protected Button increaseButton;
	// decrease button
	protected Button decreaseButton;
	// save button
	protected Button saveButton;
	// cancel button
	protected Button cancelButton;

	/**
	 * Current value as a percent; subclasses set it on load and change it in onClick.
	 */
	protected int progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去除标题栏
		setContentView(R.layout.ag);
		initViews();
	}
	
	/**
	 * init views
	 */
	protected void initViews() {
		title = findViewById(R.id.eh);
		summary = findViewById(R.id.ej);

		seekBar = findViewById(R.id.ei);

		increaseButton = findViewById(R.id.el);
		decreaseButton = findViewById(R.id.ek);

		saveButton = findViewById(R.id.em);
		cancelButton = findViewById(R.id.en);

		increaseButton.setOnClickListener(this);
		decreaseButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	/**
	 * convert raw value(-32768~32767) to percent(0~100)
	 */
	protected int toPercent(Integer value){
		// Shifts -32768..32767 up to 0..65535 and scales it, so -32768 gives 0 and 32767 gives
		// 100; a null argument fails on unboxing.
		return (int) Math.round((value + 32768.0) / 65535.0 * 100.0);
	}
	
	/**
	 * convert percent(0~100) to raw value(-32768~32767)
	 */
	protected int toRawValue(Integer value){
		// For 50 percent, 65535*0.5-32768 = -0.5, which intValue truncates to 0; 100 gives 32767
		// and 0 gives -32768, so the clamps act only on percents outside 0..100.
		Double d = 65535 * (value / 100.0) - 32768;
		if (d > 32767){
			d = new Double(32767);
		}
		if (d < -32768){
			d = new Double(-32768);
		}
		return d.intValue();
	}
}
