/*
 * Shows a checkbox preference in the app's own row layout in place of the default one. The
 * framework attaches the inflated row, so it is inflated with attachToRoot false.
 */
package net.evnotec.tback.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.tback.R;

public class MyCheckBoxPreference extends CheckBoxPreference {
    public MyCheckBoxPreference(Context context) {
        super(context);
    }

    public MyCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyCheckBoxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // The parent supplies layout params, but the preference list adds the row itself.
        return LayoutInflater.from(getContext())
                .inflate(R.layout.bn, parent, false);
    }
}
