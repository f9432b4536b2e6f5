/*
 * Adapts a list of VIP plans to rows with a subject, a price in yuan and a selection icon. Row
 * views are inflated once and reused through a holder in the view tag. The first row is drawn as
 * selected, with the radio-on drawable and a "selected" content description. Other rows only get
 * the "not selected" description.
 */
package net.evnotec.tback.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tback.R;

import java.util.List;

import net.evnotec.tback.bean.VipCombo;

/**
 * vip套餐适配器
 */

public class VipComboAdapter extends BaseAdapter{
    private Context context;
    private List<VipCombo> combos;

    public VipComboAdapter(Context context, List<VipCombo> combos){
        this.context = context;
        this.combos = combos;
    }

    @Override
    public int getCount() {
        return combos.size();
    }

    @Override
    public Object getItem(int i) {
        return getCombo(i);
    }

    public VipCombo getCombo(int i){
        return combos.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        // The combo is read through getCombo, the same typed accessor that getItem uses, so no
        // cast is needed here.
        VipCombo combo = getCombo(i);

        VipComboViewHolder holder = null;
        if(convertView == null){
            convertView = View.inflate(context, R.layout.bk, null);
            holder = new VipComboViewHolder();
            holder.subjectView = convertView.findViewById(R.id.il);
            holder.amountView = convertView.findViewById(R.id.im);
            holder.selectedIconView = convertView.findViewById(R.id.in);
            convertView.setTag(holder);
        }else{
            holder = (VipComboViewHolder)convertView.getTag();
        }

        holder.subjectView.setText(combo.getSubject());
        // The amount is followed by the yuan character, so an amount of 30 shows as 30元.
        holder.amountView.setText(combo.getAmount() + "元");

        // Selection is fixed by position: index 0 counts as selected no matter which plan it
        // holds.
        if(i == 0){
            holder.selectedIconView.setContentDescription("已选中");
            holder.selectedIconView.setImageResource(android.R.drawable.radiobutton_on_background);
        }else{
            holder.selectedIconView.setContentDescription("未选中");
        }

        return convertView;
    }

    static class VipComboViewHolder{
        TextView subjectView;
        TextView amountView;
        ImageView selectedIconView;
    }
}
