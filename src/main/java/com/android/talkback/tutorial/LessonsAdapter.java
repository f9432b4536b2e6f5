/*
 * Backs a list with one row per lesson of a Tutorial, filling each row's title and short
 * description and wiring its two buttons to the navigation callback. Rows are inflated once, their
 * views cached in a ViewHolder tag, and rebound for each position.
 */
package com.android.talkback.tutorial;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.tback.R;

/**
 * Adapter for providing a list with each lesson in {@link Tutorial}.
 */
public class LessonsAdapter extends BaseAdapter {
    private Context mContext;
    private Tutorial mTutorial;
    private TutorialNavigationCallback mCallback;

    public LessonsAdapter(Context context, Tutorial tutorial,
                          TutorialNavigationCallback callback) {
        mContext = context;
        mTutorial = tutorial;
        mCallback = callback;
    }

    @Override
    public int getCount() {
        return mTutorial.getLessonsCount();
    }

    @Override
    public Object getItem(int position) {
        return mTutorial.getLesson(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id names a lesson only while the lesson order
        // stays the same.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;

        // A recycled convertView already carries its ViewHolder tag, so inflation and findViewById
        // run only for new rows.
        if (row == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            row = inflater.inflate(R.layout.d6, parent, false);

            ViewHolder holder = new ViewHolder();
            holder.title = row.findViewById(R.id.ll);
            holder.description = row.findViewById(R.id.lm);
            holder.practice = row.findViewById(R.id.lo);
            holder.startLesson = row.findViewById(R.id.ln);
            row.setTag(holder);
        }

        final TutorialLesson lesson = mTutorial.getLesson(position);
        final ViewHolder holder = (ViewHolder) row.getTag();

        holder.title.setText(lesson.getTitle());
        holder.description.setText(lesson.getShortDescription());

        // Both buttons' descriptions are formatted with the 1-based position, so position 0 passes
        // 1.
        holder.practice.setContentDescription(mContext.getString(R.string.rx, position + 1));
        holder.startLesson.setContentDescription(mContext.getString(R.string.s5, position + 1));

        // Listeners are replaced on every bind so a reused row acts on the lesson it now shows,
        // not the one it was built for.
        holder.practice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onLessonPracticeSelected(lesson);
            }
        });

        holder.startLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallback.onLessonSelected(lesson);
            }
        });

        return row;
    }

    /**
     * Wrapper for row data.
     */
    private static final class ViewHolder {
        /**
         * Filled once when a row is inflated and read on every later bind of that row.
         */
        public TextView title;
        public TextView description;
        public View startLesson;
        public View practice;
    }
}
