/*
 * Adapts a list of orders to transaction-detail rows showing the trade id, payment time, amount
 * and payment type. The constructor reverses the given list in place, so rows appear in the
 * opposite of the order they were handed in, and the caller's list is reversed too. getView reuses
 * row views through a holder and fills the trade id and amount through
 * DisplayTextView.setUserInfo. It maps the numeric type to a label with getTypeName.
 */
package net.evnotec.tback.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.tback.R;

import java.util.Collections;
import java.util.List;

import net.evnotec.tback.bean.Order;
import net.evnotec.tback.view.DisplayTextView;

/**
 * 交易明细适配器
 */

public class OrderAdapter extends BaseAdapter{
    private Context context;
    private List<Order> orders;

    /**
     * These codes are matched against Order.getType(). 0 is an Alipay payment, 1 a WeChat payment
     * and 2 an activation code, and any other value shows an empty type label.
     */
    private static final int TYPE_ALIPAY = 0;
    private static final int TYPE_WECHAT = 1;
    private static final int TYPE_ACTIVATION = 2;

    public OrderAdapter(Context context, List<Order> orders){
        this.orders = orders;
        Collections.reverse(this.orders);
        this.context = context;
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Object getItem(int i) {
        return orders.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Order order = (Order)getItem(i);
        OrderViewHolder holder = null;
        if(convertView == null){
            convertView = View.inflate(context, R.layout.bj, null);
            holder = new OrderViewHolder();
            holder.tradeIdView = convertView.findViewById(R.id.ih);
            holder.paymentTimeView = convertView.findViewById(R.id.ii);
            holder.amountView = convertView.findViewById(R.id.ij);
            holder.typeView = convertView.findViewById(R.id.ik);
            convertView.setTag(holder);
        }else{
            holder = (OrderViewHolder) convertView.getTag();
        }

        holder.tradeIdView.setUserInfo(order.getTradeId());
        holder.paymentTimeView.setText(order.getGmtPayment());
        // The amount is followed by the yuan character, so an amount of 30 shows as 30元.
        holder.amountView.setUserInfo(order.getAmount() + "元");
        holder.typeView.setText(getTypeName(order.getType()));
        return convertView;
    }

    private String getTypeName(int type){
        // The name starts empty, so an unrecognized type code returns an empty string rather than
        // null.
        String name = "";
        switch (type){
            case TYPE_ACTIVATION:
                name = "激活码";
                break;
            case TYPE_ALIPAY:
                name = "支付宝支付";
                break;
            case TYPE_WECHAT:
                name = "微信支付";
                break;
        }
        return name;
    }

    static class OrderViewHolder{
        DisplayTextView tradeIdView;
        TextView paymentTimeView;
        DisplayTextView amountView;
        TextView typeView;
    }
}
