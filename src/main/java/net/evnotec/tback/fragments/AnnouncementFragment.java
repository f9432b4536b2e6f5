/*
 * Builds the forum tab as a ListView whose adapter is built over this fragment's announcements
 * list, filled from UserApi.queryBbsTitles each time the view is created. A tap reads that row's
 * Announcement from the adapter and starts AnnouncementActivity with its fid, tid and subject as
 * the "fid", "tid" and "title" extras. A failed answer or a request error is toasted only while
 * the fragment still has an activity.
 */
package net.evnotec.tback.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;

import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.activity.AnnouncementActivity;
import net.evnotec.tback.adapter.AnnouncementAdapter;
import net.evnotec.tback.bean.Announcement;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

/** The home screen's second tab: the forum's post titles; a tap opens the post. */
public class AnnouncementFragment extends Fragment {

    private final List<Announcement> announcements = new ArrayList<>();
    private AnnouncementAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new AnnouncementAdapter(getActivity(), announcements);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Announcement announcement = adapter.getAnnouncement(position);
                Intent intent = new Intent(getActivity(), AnnouncementActivity.class);
                intent.putExtra("fid", announcement.getFid());
                intent.putExtra("tid", announcement.getTid());
                intent.putExtra("title", announcement.getSubject());
                startActivity(intent);
            }
        });
        // The query is sent on every onCreateView, so recreating the view fetches the titles
        // again; a successful answer is parsed as a JSON array of Announcement objects.
        UserApi.queryBbsTitles(new HttpCallback() {
            @Override
            public void onSuccess(ResponseResult result) {
                if (result.isCode() && result.getResult() != null) {
                    // The list is a field that outlives the view, so clearing it first keeps a
                    // second load from showing every title twice.
                    announcements.clear();
                    announcements.addAll(JSON.parseArray(result.getResult(), Announcement.class));
                    adapter.notifyDataSetChanged();
                } else if (getActivity() != null) {
                    ToastUtils.show(getActivity(), result.getStr());
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                if (getActivity() != null) {
                    ToastUtils.show(getActivity(), errorInfo.getMessage());
                }
            }
        });
        return listView;
    }
}
