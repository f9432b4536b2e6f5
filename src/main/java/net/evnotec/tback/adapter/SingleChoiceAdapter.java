/*
 * Shows an array of labels as single-choice rows, each with a radio-style icon. selectedPosition
 * starts at -1, so no row looks selected until setSelectedPosition is called. getView then
 * compares each row's index with it to pick the on or off drawable, along with a matching content
 * description ("selected" or "not selected") for accessibility services.
 */
package net.evnotec.tback.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tback.R;

/**
 * 单选适配器
 */

public class SingleChoiceAdapter extends BaseAdapter {
    private String[] items;
    private Context context;
    private int selectedPosition = -1;

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    public SingleChoiceAdapter(Context context, String[] items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    public String getItemAt(int index) {
        return items[index];
    }

    @Override
    public long getItemId(int index) {
        return index;
    }

    @Override
    public View getView(int index, View view, ViewGroup parent) {
        String label = getItemAt(index);
        SingleChoiceViewHolder holder = null;
        if (view == null) {
            view = View.inflate(context, R.layout.bl, null);
            holder = new SingleChoiceViewHolder();
            holder.labelView = view.findViewById(R.id.io);
            holder.iconView = view.findViewById(R.id.ip);
            view.setTag(holder);
        } else {
            holder = (SingleChoiceViewHolder) view.getTag();
        }
        holder.labelView.setText(label);
        Log.d("TAG", "getView: " + index);
        // Both branches set the image and the description, so a recycled row that was selected
        // before is reset when it is bound to another index.
        if (selectedPosition == index) {
            holder.iconView.setContentDescription("已选中");
            holder.iconView.setImageResource(android.R.drawable.radiobutton_on_background);
        } else {
            holder.iconView.setImageResource(android.R.drawable.radiobutton_off_background);
            holder.iconView.setContentDescription("未选中");
        }
        return view;
    }

    /**
     * This only stores the index. Rows already on screen keep their icons until the list binds
     * them again, for example after notifyDataSetChanged.
     */
    public void setSelectedPosition(int position) {
        selectedPosition = position;
        Log.d("TAG", "setSelectedPosition: " + selectedPosition);
    }

    static class SingleChoiceViewHolder {
        TextView labelView;
        ImageView iconView;
    }
}
