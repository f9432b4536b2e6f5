/*
 * Builds its whole screen in code with no layout: a vertical list of checkboxes inside a
 * ScrollView, one per event type EventTypeUtils returns. Each box starts from its stored boolean,
 * false when unset, and writes straight back on every change, so there is no save step.
 */
package com.android.talkback;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.android.tback.R;
import com.android.utils.EventTypeUtils;
import com.android.utils.SharedPrefUtils;

/**
 * Picks the accessibility event types that the service logs: one checkbox per type, stored under
 * the key getString(R.string.a3g, type).
 */
public class TalkBackDumpAccessibilityEventActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, which happens at the end of
        // this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        final SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        for (int type : EventTypeUtils.getEventTypes()) {
            // The event type is formatted into the string resource, giving one distinct key per
            // type.
            final String key = getString(R.string.a3g, type);
            CheckBox checkBox = new CheckBox(this);
            // The label is the platform's name for the type, such as TYPE_VIEW_CLICKED.
            checkBox.setText(AccessibilityEvent.eventTypeToString(type));
            checkBox.setChecked(prefs.getBoolean(key, false));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    // apply writes in the background, so the listener returns at once.
                    prefs.edit().putBoolean(key, isChecked).apply();
                }
            });
            list.addView(checkBox);
        }
        // Wrapped in a ScrollView because the list of types can be taller than the screen.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
    }
}
