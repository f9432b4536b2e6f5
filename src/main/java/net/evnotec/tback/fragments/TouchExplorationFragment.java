/*
 * Gives preference screens shared helpers: preferences are found through the string resource
 * holding their key, and a preference can carry an Intent that the framework starts on click.
 * While the fragment is resumed, a ContentObserver on the secure explore-by-touch setting rechecks
 * the R.string.a3i switch each time that setting changes. Registration in onResume and removal in
 * onPause must stay paired.
 */
package net.evnotec.tback.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.TwoStatePreference;
import android.provider.Settings;

import com.android.tback.R;

/**
 * Base of the preference screens: finds preferences by key resource, lets a preference open a
 * screen, and keeps the explore-by-touch preference (R.string.a3i) in line with the system setting.
 */
public abstract class TouchExplorationFragment extends PreferenceFragment {

    /**
     * Built with new Handler(), so it binds to the looper of the thread that creates the fragment,
     * and onChange runs there.
     */
    private final ContentObserver touchExplorationObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            syncTouchExplorationPref();
        }
    };

    public static boolean isTouchExplorationEnabled(ContentResolver resolver) {
        // A missing setting reads as the default 0 and counts as off; only the value 1 counts as
        // on.
        return Settings.Secure.getInt(resolver, Settings.Secure.TOUCH_EXPLORATION_ENABLED, 0) == 1;
    }

    protected Preference getPreferenceById(int keyResId) {
        return findPreference(getString(keyResId));
    }

    /** A click on the preference opens the activity. */
    protected void bindActivityPreference(int keyResId, Class<? extends Activity> activityClass) {
        Preference preference = getPreferenceById(keyResId);
        if (preference != null) {
            preference.setIntent(new Intent(getActivity(), activityClass));
        }
    }

    protected void syncTouchExplorationPref() {
        Preference preference = getPreferenceById(R.string.a3i);
        // Nothing changes when the key is absent from this screen, names a preference that is not
        // two-state, or the fragment is detached.
        if (preference instanceof TwoStatePreference && getActivity() != null) {
            ((TwoStatePreference) preference).setChecked(
                    isTouchExplorationEnabled(getActivity().getContentResolver()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getContentResolver().registerContentObserver(
                Settings.Secure.getUriFor(Settings.Secure.TOUCH_EXPLORATION_ENABLED), false,
                touchExplorationObserver);
    }

    @Override
    public void onPause() {
        getActivity().getContentResolver().unregisterContentObserver(touchExplorationObserver);
        super.onPause();
    }
}
