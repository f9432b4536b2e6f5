/*
 * Lists the user's purchase orders in a ListView, fetched through UserApi.queryTradeList. The
 * empty view is shown instead when the request fails, the server refuses it, or no orders come
 * back. onCreate starts the request before setup looks up the views. The callbacks use orderList
 * and emptyView, so setup must have run by the time a response arrives.
 */
package net.evnotec.tback.activity.UserSystem;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.android.tback.R;

import java.util.ArrayList;
import java.util.List;

import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.adapter.OrderAdapter;
import net.evnotec.tback.bean.Order;
import net.evnotec.tback.user.UserSystemBasicActivity;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.util.ToastUtils;

public class VipOrderRecordActivity extends UserSystemBasicActivity {

	private List<Order> orders;

	private TextView emptyView;

	private ListView orderList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.af);
		loadOrders();
		setup();
	}

	private void loadOrders() {
		// Starts as an empty list, so the field is non-null before any response.
		orders = new ArrayList<Order>();
		UserApi.queryTradeList(new HttpCallback() {
			@Override
			public void onSuccess(ResponseResult result) {
				if (result.isCode()) {
					// The result is parsed as a JSON array of Order; a null or empty list falls
					// through to the empty view.
					orders = JSON.parseArray(result.getResult(), Order.class);
					if (orders != null && orders.size() > 0) {
						orderList.setAdapter(new OrderAdapter(context, orders));
					} else {
						emptyView.setVisibility(View.VISIBLE);
						orderList.setVisibility(View.GONE);
					}
				} else {
					emptyView.setVisibility(View.VISIBLE);
					orderList.setVisibility(View.GONE);
				}
			}

			@Override
			public void onError(ErrorInfo errorInfo) {
				if (!TextUtils.isEmpty(errorInfo.getMessage())) {
					ToastUtils.show(context, errorInfo.getMessage());
				}
				emptyView.setVisibility(View.VISIBLE);
				orderList.setVisibility(View.GONE);
				// Only a transport error replaces the empty view's text; the other empty cases
				// keep the layout's text.
				emptyView.setText("订单加载失败");
			}
		});
	}

	@Override
	protected void setup() {
		orderList = findViewById(R.id.eg);
		emptyView = findViewById(R.id.ef);
		// Hidden until a callback decides between the list and the empty state.
		emptyView.setVisibility(View.GONE);
	}
}
