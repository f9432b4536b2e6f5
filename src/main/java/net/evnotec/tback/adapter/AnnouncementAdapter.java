/*
 * Supplies list rows for a list of announcements, each showing the subject and the creation date.
 * getView inflates a row layout only when no recycled view is passed in. It stores the looked-up
 * text views in a holder set as the view's tag, and on reuse reads that holder back, so the
 * lookups run once per row view. The date text comes from formatDate, which turns a timestamp in
 * seconds into a yyyy-MM-dd string.
 */
package net.evnotec.tback.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.tback.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import net.evnotec.tback.bean.Announcement;

public class AnnouncementAdapter extends BaseAdapter {
    private Context context;
    private List<Announcement> announcements;

    /**
     * The list is kept by reference, not copied, so changes made to it show up once the list view
     * is told the data changed.
     */
    public AnnouncementAdapter(Context context, List<Announcement> announcements) {
        this.context = context;
        this.announcements = announcements;
    }

    @Override
    public int getCount() {
        return announcements.size();
    }

    public Announcement getAnnouncement(int index) {
        return announcements.get(index);
    }

    @Override
    public Object getItem(int index) {
        return getAnnouncement(index);
    }

    @Override
    public long getItemId(int index) {
        // Ids are just positions, so they shift whenever entries are added to or removed from the
        // list.
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        Announcement announcement = getAnnouncement(index);
        AnnouncementViewHolder holder = null;
        if (view == null) {
            view = View.inflate(context, R.layout.bi, null);
            holder = new AnnouncementViewHolder();
            holder.subjectView = view.findViewById(R.id.ie);
            holder.dateView = view.findViewById(R.id.ig);
            view.setTag(holder);
        } else {
            holder = (AnnouncementViewHolder)view.getTag();
        }
        holder.subjectView.setText(announcement.getSubject());
        holder.dateView.setText(formatDate(announcement.getCreateDate()));
        return view;
    }

    // The timestamp is given in seconds.
    private String formatDate(long timestamp) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Calendar calendar = new GregorianCalendar();
        // Seconds are scaled to milliseconds with a long multiply. For example, 86400 becomes
        // 86400000, which formats as 1970-01-02 in UTC, though the device's default time zone
        // decides which day is shown.
        calendar.setTimeInMillis(timestamp * 1000L);
        return sdf.format(calendar.getTime());
    }

    static class AnnouncementViewHolder {
        TextView subjectView;
        TextView dateView;
    }
}
