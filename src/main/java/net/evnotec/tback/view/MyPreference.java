/*
 * Builds each row of a checkbox preference from the app's own layout in place of the default. The
 * four-argument constructor passes a default style resource through, and the framework attaches
 * the inflated row itself.
 */
package net.evnotec.tback.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.tback.R;

public class MyPreference extends CheckBoxPreference {
    public MyPreference(Context context) {
        super(context);
    }

    public MyPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public MyPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected View onCreateView(ViewGroup parent) {
        // Inflates without attaching, because the preference list adds the returned row to the
        // parent itself.
        return LayoutInflater.from(getContext())
                .inflate(R.layout.br, parent, false);
    }
}
