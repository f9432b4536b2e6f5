/*
 * Shows the personalization settings screen: the activity sets a title and places
 * PersonalizationFragment in its container. The fragment inflates its preferences from XML, links
 * three entries to further setting activities, and keeps a TalkBack on/off switch and a touch-mode
 * preference in step with the service. While resumed, it listens both to shared-preference changes
 * and to TalkBackService state changes and refreshes the switch on either; both listeners are
 * added in onResume and removed in onPause. When the switch is turned on, it asks the service
 * controller to resume and rejects the change instead of storing it.
 */
package net.evnotec.tback.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.PreferenceGroup;
import android.preference.TwoStatePreference;
import android.support.v4.os.BuildCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.activity.MoreSetting.PowerScreenSettingActivity;
import net.evnotec.tback.activity.MoreSetting.ShakeSettingActivity;
import net.evnotec.tback.activity.MoreSetting.VoiceDodgeSettingActivity;
import net.evnotec.tback.fragments.TouchExplorationFragment;

/**
 * 个性化设置
 */
public class PersonalizationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ai);
        ((TextView) findViewById(R.id.ey)).setText(R.string.a8j);
        // replace swaps out whatever fragment the container already holds, so the screen shows a
        // single PersonalizationFragment.
        getFragmentManager()
                .beginTransaction()
                .replace(R.id.ez,
                        new PersonalizationFragment())
                .commit();
    }

    /**
     * 个性化
     */
    public static class PersonalizationFragment extends TouchExplorationFragment {

        /**
         * Set in onCreate; used to register and unregister the change listener and to read the
         * stored switch state.
         */
        private SharedPreferences preferences;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);
            // The inherited layout must contain android.R.id.list, or the calls below fail.
            ListView listView = view.findViewById(android.R.id.list);
            // Black list background with a custom divider, plus an empty ViewStub footer added
            // after the last preference.
            listView.setBackgroundColor(Color.parseColor("#000000"));
            listView.setDivider(getResources().getDrawable(R.drawable.a9));
            listView.addFooterView(new ViewStub(inflater.getContext()));
            return view;
        }

        @SuppressLint("NewApi")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Activity activity = getActivity();
            if (activity == null) {
                return;
            }
            // On Android N and later, preferences are kept in device-protected storage, which is
            // readable before the user unlocks the device.
            if (BuildCompat.isAtLeastN()) {
                getPreferenceManager().setStorageDeviceProtected();
            }
            // Obtained before the XML is inflated; updateTalkBackSwitch reads the switch's checked
            // state from this instance.
            preferences = SharedPrefUtils.getSharedPreferences(activity);
            addPreferencesFromResource(R.xml.m);
            bindSettingScreens();
        }

        /**
         * Links three preferences, found by their string-resource keys, to setting activities
         * through the inherited bindActivityPreference.
         */
        private void bindSettingScreens() {
            bindActivityPreference(R.string.a8p, ShakeSettingActivity.class);
            bindActivityPreference(R.string.a8k, PowerScreenSettingActivity.class);
            bindActivityPreference(R.string.a9o, VoiceDodgeSettingActivity.class);
        }

        @Override
        public void onResume() {
            super.onResume();
            TalkBackService service = TalkBackService.getInstance();
            if (service != null) {
                // A null instance means no running service, so no state listener is added; onPause
                // makes the same check before removing one.
                service.addServiceStateListener(talkBackListener);
            }
            preferences.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
            // Both refreshes run on every resume, so changes made while the screen was paused are
            // shown.
            updateDependentPreference();
            updateTalkBackSwitch();
        }

        @Override
        public void onPause() {
            super.onPause();
            TalkBackService service = TalkBackService.getInstance();
            if (service != null) {
                service.removeServiceStateListener(talkBackListener);
            }
            preferences.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
        }

        /**
         * 更新依赖首选项
         */
        private void updateDependentPreference() {
            // Null when the inflated XML has no preference with this key, in which case nothing
            // changes.
            TwoStatePreference touch = (TwoStatePreference) getPreferenceById(
                    R.string.a9x);
            if (touch != null) {
                // The touch mode preference must be enabled when either TalkBack
                // is on or the touch mode preference is checked.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    touch.setEnabled(TalkBackService.getInstance() != null || touch.isChecked());
                } else {
                    // Below Jelly Bean MR2 the touch preference is removed from its interaction
                    // group rather than only disabled.
                    PreferenceGroup interaction = (PreferenceGroup) getPreferenceById(
                            R.string.a30);
                    if (interaction != null) {
                        interaction.removePreference(touch);
                    }
                }
            }
        }

        /**
         * Only a change to the TalkBack switch key refreshes the switch; other keys and a null key
         * are ignored.
         */
        private final OnSharedPreferenceChangeListener preferenceChangeListener =
                new OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                                          String key) {
                        String touchKey = getString(R.string.a3e);

                        if (key != null && key.equals(touchKey)) {
                            updateTalkBackSwitch();
                        }
                    }
                };

        /**
         * 更新 TalkBack 开关
         */
        private void updateTalkBackSwitch() {
            final TwoStatePreference talkBackSwitch = (TwoStatePreference) getPreferenceById(
                    R.string.a3e);
            if (talkBackSwitch != null) {
                final TalkBackService service = TalkBackService.getInstance();
                // The checked state comes from the stored preference, with R.bool.n as the
                // default, not from the live service.
                talkBackSwitch.setChecked(SharedPrefUtils.getBooleanPref(preferences, getResources(),
                        R.string.a3e, R.bool.n));
                // The TalkBack switch must be enabled when either TalkBack is
                // active or the switch is checked.
                talkBackSwitch.setEnabled(TalkBackService.isServiceActive() || talkBackSwitch.isChecked());
                // Each refresh installs a new listener that replaces the previous one, so the
                // captured service is the instance current at the last refresh.
                talkBackSwitch.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Returning true lets the preference keep a value that is not a Boolean
                        // without acting on it.
                        if (newValue == null || !(newValue instanceof Boolean)) {
                            // Invalid data.
                            return true;
                        }
                        if ((Boolean) newValue) {
                            // Attempt to turn on the service.
                            if (service != null) {
                                service.getServiceController().resumeService();
                            }
                            // Returning false leaves the switch unchecked for now; it shows as
                            // checked only after updateTalkBackSwitch reads a stored true.
                            return false;
                        } else {
                            // Attempt to turn off the service.
                            if (service != null) {
                                service.getServiceController().suspendService();
                            }
                            // If the service is inactive after suspending, the switch is disabled,
                            // since it is now neither active nor checked.
                            if (!TalkBackService.isServiceActive()) {
                                talkBackSwitch.setEnabled(false);
                            }
                            return true;
                        }
                    }
                });
            }
        }

        /**
         * Any change in service state re-reads the switch; this listener is registered only while
         * the fragment is resumed.
         */
        private final TalkBackService.ServiceStateListener talkBackListener = new TalkBackService.ServiceStateListener() {
            @Override
            public void onServiceStateChanged(int state) {
                updateTalkBackSwitch();
            }
        };
    }

}
