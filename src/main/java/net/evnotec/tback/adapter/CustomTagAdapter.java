/*
 * Adapts a list of custom tags to list rows that show each tag's name and number. Row views are
 * inflated once and reused through a holder kept in the view tag, so getView only rebinds the two
 * text fields.
 */
package net.evnotec.tback.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.tback.R;

import java.util.List;

import net.evnotec.tback.bean.CustomTag;

/**
 * 自定义标签适配器
 */

public class CustomTagAdapter extends BaseAdapter {
    private Context context;
    private List<CustomTag> tags;

    public CustomTagAdapter(Context context, List<CustomTag> tags) {
        this.context = context;
        this.tags = tags;
    }

    @Override
    public int getCount() {
        return tags.size();
    }

    @Override
    public Object getItem(int i) {
        return tags.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CustomTag tag = (CustomTag)getItem(i);
        CustomTagViewHolder holder = null;
        if(view == null){
            view = View.inflate(context, R.layout.bg,null);
            holder = new CustomTagViewHolder();
            holder.tagNameView = view.findViewById(R.id.ia);
            holder.tagNumberView = view.findViewById(R.id.ib);
            view.setTag(holder);
        }else{
            // A recycled view always carries the holder that was set when it was inflated here.
            holder = (CustomTagViewHolder)view.getTag();
        }
        // The tag number is joined to an empty string so that setText gets a CharSequence. An int
        // passed directly would be read as a string resource id instead.
        holder.tagNumberView.setText(tag.getTagNumber() + "");
        holder.tagNameView.setText(tag.getTagName());
        return view;
    }

    static class CustomTagViewHolder{
        TextView tagNameView;
        TextView tagNumberView;
    }
}
