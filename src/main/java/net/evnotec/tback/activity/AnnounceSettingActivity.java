/*
 * Shows an untitled settings screen whose title text is set in code and whose container is filled
 * by a nested preference fragment. The fragment builds on TouchExplorationFragment. It loads its
 * preferences from an XML resource, using device-protected storage on API 24 and up, and binds two
 * entries to sub-activities. On every resume it re-checks one two-state preference: from API 18 up
 * it is enabled or disabled, and below that it is removed from its group.
 */
package net.evnotec.tback.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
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

import net.evnotec.tback.fragments.TouchExplorationFragment;

public class AnnounceSettingActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ai);
        TextView titleView = findViewById(R.id.ey);
        titleView.setText("播报设置");
        getFragmentManager().beginTransaction()
                .replace(R.id.ez, new AnnounceSettingFragment())
                .commit();
    }

    public static class AnnounceSettingFragment extends TouchExplorationFragment {
        private SharedPreferences prefs;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The base fragment's view must contain a ListView with android.R.id.list, or the
            // calls below fail on a null list.
            View view = super.onCreateView(inflater, container, savedInstanceState);
            ListView listView = view.findViewById(android.R.id.list);
            listView.setBackgroundColor(Color.parseColor("#000000"));
            listView.setDivider(getResources().getDrawable(R.drawable.a9));
            // An invisible, zero-size ViewStub is added as a footer after the last preference.
            listView.addFooterView(new ViewStub(inflater.getContext()));
            return view;
        }

        @SuppressLint("NewApi")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            Activity activity = getActivity();
            // Without a host activity nothing is loaded, and the screen stays empty.
            if (activity == null) {
                return;
            }
            // setStorageDeviceProtected has to run before addPreferencesFromResource so the
            // inflated preferences read and write the device-protected store. It exists only from
            // API 24, which is why the NewApi lint is suppressed.
            if (BuildCompat.isAtLeastN()) {
                getPreferenceManager().setStorageDeviceProtected();
            }
            prefs = SharedPrefUtils.getSharedPreferences(activity);
            addPreferencesFromResource(R.xml.k);

            // Runs after the XML is loaded so the preferences it looks up by key already exist.
            bindSettingScreens();
        }

        private void bindSettingScreens() {
            bindActivityPreference(R.string.a75, AutoSpeakingQQAndWeiChatMsgActivity.class);
            bindActivityPreference(R.string.a98, SystemNotificationSettingActivity.class);
        }

        @Override
        public void onResume() {
            super.onResume();
            // Checked on every resume because the service can start or stop while this screen is
            // in the background.
            updateServicePreference();
        }

        private void updateServicePreference() {
            TwoStatePreference stateTtsStreamPreference = (TwoStatePreference) getPreferenceById(R.string.a9x);
            if (stateTtsStreamPreference != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    // A checked switch stays enabled so it can still be turned off. For example,
                    // with no TalkBackService instance and the switch unchecked, enable is false
                    // and the switch is greyed out.
                    boolean enable = (TalkBackService.getInstance() != null) || stateTtsStreamPreference.isChecked();
                    stateTtsStreamPreference.setEnabled(enable);
                } else {
                    // Below API 18 the preference is taken out of its parent group, which is found
                    // by the R.string.a30 key. If the group is not found, the preference stays.
                    PreferenceGroup preferenceGroup = (PreferenceGroup) getPreferenceById(R.string.a30);
                    if (preferenceGroup != null) {
                        preferenceGroup.removePreference(stateTtsStreamPreference);
                    }
                }
            }
        }
    }
}
