/*
 * Builds rows for a settings list in four layouts, picked by each SettingItem's type. Type 0 is a
 * plain title row and type 1 a title with a check box. Type 2 adds a summary and shows the check
 * box as the item says, and type 3 is the same but always hides the check box. getView inflates
 * and caches views in a holder only for a new view, then a second switch on the same type sets
 * text, colors and check state on every call. Because the view type methods are overridden, the
 * list only hands back recycled views of the same type, which keeps the holder's fields matching
 * the layout.
 */
package net.evnotec.tback.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.tback.R;

import java.util.List;

import net.evnotec.tback.bean.SettingItem;

public class SettingItemAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private List<SettingItem> items;

    public SettingItemAdapter(Context context, List<SettingItem> items) {
        this.items = items;
        // The inflater is obtained once from the context, and the context itself is not kept.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingItem item = items.get(position);
        int type = getItemViewType(position);
        SettingItemViewHolder holder = null;
        // Holder fields that a type does not use stay null, so the binding switch below must touch
        // only the views its own case set up.
        if (convertView == null) {
            holder = new SettingItemViewHolder();
            switch (type) {
                case 0:
                    convertView = inflater.inflate(R.layout.bp, null);
                    holder.titleView = convertView.findViewById(android.R.id.title);
                    break;
                case 1:
                    convertView = inflater.inflate(R.layout.bq, null);
                    holder.titleView = convertView.findViewById(android.R.id.title);
                    holder.checkBox = convertView.findViewById(android.R.id.checkbox);
                    break;
                // Types 2 and 3 use the same layout as type 1 and also cache the summary view.
                // They differ only in how the check box is shown during binding.
                case 2:
                    convertView = inflater.inflate(R.layout.bq, null);
                    holder.titleView = convertView.findViewById(android.R.id.title);
                    holder.summaryView = convertView.findViewById(android.R.id.summary);
                    holder.checkBox = convertView.findViewById(android.R.id.checkbox);
                    break;
                case 3:
                    convertView = inflater.inflate(R.layout.bq, null);
                    holder.titleView = convertView.findViewById(android.R.id.title);
                    holder.summaryView = convertView.findViewById(android.R.id.summary);
                    holder.checkBox = convertView.findViewById(android.R.id.checkbox);
                    break;
                default:
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (SettingItemViewHolder) convertView.getTag();
        }
        switch (type) {
            case 0:
                holder.titleView.setTextColor(Color.WHITE);
                holder.titleView.setText(item.getTitle());
                break;
            case 1:
                holder.titleView.setText(item.getTitle());
                // Type 1 has no summary, so the title gets new layout parameters that center it
                // vertically in the RelativeLayout. Since recycled views keep their type, this
                // only ever changes type 1 rows.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                holder.titleView.setLayoutParams(params);
                holder.titleView.setTextColor(Color.WHITE);
                holder.checkBox.setChecked(item.isCheck());
                holder.checkBox.setButtonDrawable(R.drawable.a8);
                break;
            case 2:
                holder.titleView.setText(item.getTitle());
                holder.titleView.setTextColor(Color.WHITE);
                holder.summaryView.setText(item.getSummary());
                holder.summaryView.setTextColor(Color.GRAY);
                holder.checkBox.setButtonDrawable(R.drawable.a8);
                // The check box is shown or removed per item. GONE frees its space in the layout
                // rather than just hiding it.
                int visibility = item.isCheckBoxVisible() ? View.VISIBLE : View.GONE;
                holder.checkBox.setVisibility(visibility);
                holder.checkBox.setChecked(item.isCheck());
                break;
            case 3:
                holder.titleView.setText(item.getTitle());
                holder.titleView.setTextColor(Color.WHITE);
                holder.summaryView.setText(item.getSummary());
                holder.summaryView.setTextColor(Color.GRAY);
                holder.checkBox.setButtonDrawable(R.drawable.a8);
                holder.checkBox.setVisibility(View.GONE);
                holder.checkBox.setChecked(item.isCheck());
                break;
            default:
                break;
        }
        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // The returned type must lie in 0 to 3, because getViewTypeCount reports 4 types and the
        // list keeps recycled views per type index.
        return items.get(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    public void bindTitleAndSummary(View itemView, int pos, String title, String summary) {
        // The view's tag must be a holder set by getView, or the cast fails. The title, summary
        // and check box are looked up again and written into that holder, so the row must contain
        // all three ids.
        SettingItemViewHolder holder = (SettingItemViewHolder) itemView.getTag();
        holder.titleView = itemView.findViewById(android.R.id.title);
        holder.summaryView = itemView.findViewById(android.R.id.summary);
        holder.checkBox = itemView.findViewById(android.R.id.checkbox);
        holder.titleView.setText(title);
        holder.titleView.setTextColor(Color.WHITE);
        holder.summaryView.setText(summary);
        holder.summaryView.setTextColor(Color.GRAY);
        holder.checkBox.setButtonDrawable(R.drawable.a8);
        // As with type 3, the check box is removed from the layout, leaving a row with only a
        // title and summary.
        holder.checkBox.setVisibility(View.GONE);
    }

    public class SettingItemViewHolder {
        public TextView titleView;
        public TextView summaryView;
        public CheckBox checkBox;
    }
}
