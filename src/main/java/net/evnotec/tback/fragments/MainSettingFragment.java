/*
 * Shows the settings tab as a black ListView of white titles, one row per entry in TITLES. A tap
 * at position n starts the activity at SCREENS[n], so the two arrays are tied only by their order.
 */
package net.evnotec.tback.fragments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.evnotec.tback.activity.AnnounceSettingActivity;
import net.evnotec.tback.activity.BackupAndRecoverActivity;
import net.evnotec.tback.activity.EffectsSettingActivity;
import net.evnotec.tback.activity.GestureManageSetting.GestureManageActivity;
import net.evnotec.tback.activity.MoreSetting.AboutUsActivity;
import net.evnotec.tback.activity.MoreSetting.MoreSettingActivity;
import net.evnotec.tback.activity.MoreSetting.UpdateLogActivity;
import net.evnotec.tback.activity.PersonalizationActivity;
import net.evnotec.tback.activity.SpeechEngineSetting.SpeechEngineSettingActivity;
import net.evnotec.tback.activity.SpeechOrderSettingActivity;

/** The home screen's first tab: the settings screens, each row opening one. */
public class MainSettingFragment extends Fragment {

    /**
     * Row labels in display order; entry n must name the screen at SCREENS[n], and both arrays
     * must keep the same length, or a tap opens the wrong screen or indexes past the end of
     * SCREENS.
     */
    static final String[] TITLES = {"播报设置", "个性化", "音效设置", "语音引擎", "手势管理",
            "播报顺序", "更多设置", "备份与恢复", "关于我们", "更新日志"};

    /**
     * Activities opened by the rows, in the same order as TITLES; for example the row at position
     * 3 opens SpeechEngineSettingActivity.
     */
    static final Class<?>[] SCREENS = {AnnounceSettingActivity.class, PersonalizationActivity.class,
            EffectsSettingActivity.class, SpeechEngineSettingActivity.class,
            GestureManageActivity.class, SpeechOrderSettingActivity.class,
            MoreSettingActivity.class, BackupAndRecoverActivity.class, AboutUsActivity.class,
            UpdateLogActivity.class};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setBackgroundColor(Color.BLACK);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1, TITLES) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // The cast holds because simple_list_item_1 is a single TextView; the text is made
                // white to stand against the black list background set above.
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setTextColor(Color.WHITE);
                return row;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes SCREENS exactly as it indexed TITLES when the row
                // was drawn.
                startActivity(new Intent(getActivity(), SCREENS[position]));
            }
        });
        return listView;
    }
}
