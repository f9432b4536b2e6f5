/*
 * Sells VIP plans: loads the plan list, lets the user pick one, takes payment through Alipay or
 * WeChat, and on success extends the VIP end time locally. A FrameLayout container first holds the
 * plan view; the confirm button swaps it for the payment-type view. Each payment button asks the
 * server for an order for the selected plan and hands the returned payload to the matching SDK.
 * The Alipay result returns from a worker thread through payHandler. The WeChat result arrives as
 * an ACTION_PAY broadcast to PayResultReceiver. Both lead to activateVip, which reads combos and
 * selectedIndex, so these must still describe the plan that was paid for.
 */
package net.evnotec.tback.activity.UserSystem;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;
import com.android.tback.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import net.evnotec.authentication.AuthManager;
import net.evnotec.authentication.AuthUtils;
import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.adapter.VipComboAdapter;
import net.evnotec.tback.bean.VipCombo;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.UserSystemBasicActivity;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.user.bean.pay.AliPayResult;
import net.evnotec.tback.user.bean.pay.ResultSet;
import net.evnotec.tback.user.bean.pay.WeChatPayRep;
import net.evnotec.tback.user.util.TradeJsonParser;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.util.DateUtils;
import net.evnotec.tback.util.ToastUtils;

public class VipServiceActivity extends UserSystemBasicActivity implements
		View.OnClickListener {

	private static final String TAG = "VipServiceActivity";

	private static final int MSG_ALIPAY_RESULT = 1;

	/**
	 * The resultStatus that counts as a successful payment; any other status finishes the screen
	 * without activation.
	 */
	private static final String ALIPAY_SUCCESS_CODE = "9000";

	/**
	 * 应用ID
	 */
	private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	private static final String WECHAT_PACKAGE_VALUE = "Sign=WXPay";

	// 微信支付
	private static final String PAY_TYPE_WEIXIN = "pay_type_weixin";

	// 支付宝支付
	private static final String PAY_TYPE_ZHIFUBAO = "pay_type_zhifubao";

	/**
	 * The WeChat result broadcast must carry this action, with an int errCode extra, to reach
	 * PayResultReceiver.
	 */
	public static final String ACTION_PAY = "net.evnotec.tback.action_pay";

	private FrameLayout container;

	private View comboView,payTypeView;

	private ListView comboList;

	private IWXAPI wxApi;

	private List<VipCombo> combos;

	/**
	 * Index into combos of the chosen plan. It starts at 0, so the first plan is selected unless
	 * the user taps another; both payment buttons and activateVip read it.
	 */
	private int selectedIndex;

	private PayResultReceiver payResultReceiver;

	private class PayResultReceiver extends BroadcastReceiver {
		private static final int ERR_CODE_OK = 0;
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing errCode reads as 1 and counts as failure; the screen finishes either way.
			if (intent.getIntExtra("errCode", 1) == ERR_CODE_OK) {
				// The WeChat path uses the device's current date as the activation time, while the
				// Alipay path uses the server's timestamp.
				activateVip(DateUtils.currentDate());
			}
			finish();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler payHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ALIPAY_RESULT:{
					AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);
					String resultInfo = payResult.getResult();
					String resultStatus = payResult.getResultStatus();
					Log.i("resultInfo", resultInfo);
					if (TextUtils.equals(resultStatus, ALIPAY_SUCCESS_CODE)) {
						try {
							// The result is parsed in two steps, the outer trade response and then
							// the inner pay response, and its timestamp becomes the activation
							// time. Any parse failure finishes the screen without activating.
							ResultSet resultSet = TradeJsonParser.parseResultSet(TradeJsonParser.parseTradeResponse(resultInfo).getAlipay_trade_app_pay_response());
							activateVip(DateUtils.parseDate(resultSet.getTimestamp()));
							finish();
						} catch (Exception e) {
							e.printStackTrace();
							finish();
						}
					} else {
						finish();
					}
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before any PayTask exists; payAlipay creates one for each payment.
		EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);//使用沙箱环境
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ar);
		// The request starts before setup, but its callback uses comboView, which setup inflates,
		// so the response has to arrive after setup.
		loadCombos();
		setup();
		wxApi = WXAPIFactory.createWXAPI(context, null);
		// Registered once per screen; payWeChat sends its request through this instance.
		wxApi.registerApp(WECHAT_APP_ID);
	}

	private void loadCombos() {
		UserApi.queryProducts(0, new HttpCallback() {
			@Override
			public void onSuccess(ResponseResult rt) {
				if (rt.isCode()) {
					// The plan list is replaced as a whole, and showComboList builds a new adapter
					// for it.
					combos = JSON.parseArray(rt.getResult(), VipCombo.class);
					showComboList();
				} else {
					ToastUtils.show(context, rt.getStr());
				}
			}

			@Override
			public void onError(ErrorInfo errorInfo) {
				if (!TextUtils.isEmpty(errorInfo.getMessage())) {
					ToastUtils.show(context, errorInfo.getMessage());
				}
			}
		});
	}

	@Override
	protected void setup() {
		container = findViewById(R.id.fr);
		comboView = View.inflate(this, R.layout.dd, null);
		container.addView(comboView);
	}

	private void showComboList() {
		comboList = comboView.findViewById(R.id.ma);
		// The confirm button gets its listener only after the plans load, so payment types cannot
		// be reached without a list.
		comboView.findViewById(R.id.mb).setOnClickListener(this);
		comboList.setAdapter(new VipComboAdapter(this, combos));
		bindComboClick();
	}

	private void bindComboClick() {
		comboList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int pos, long id) {
						try {
							// The old row's radio icon is turned off and the tapped row's turned
							// on. If a lookup throws, the exception is swallowed and selectedIndex
							// keeps its old value.
							ImageView icon = (ImageView) parent.getChildAt(selectedIndex).findViewById(R.id.in);
							icon.setImageResource(android.R.drawable.radiobutton_off_background);
							icon.setContentDescription("未选中");

							icon = v.findViewById(R.id.in);
							icon.setImageResource((android.R.drawable.radiobutton_on_background));
							icon.setContentDescription("已选中");
							TalkBackBridge.speak("已选中");
							selectedIndex = pos;
						} catch (NullPointerException ex) {
							ex.printStackTrace();
						}
					}
				});
	}

	private void showPayTypes() {
		payTypeView = View.inflate(this, R.layout.da, null);
		container.addView(payTypeView);
		// The payment view is added before the plan view is removed, so the container is never
		// empty.
		container.removeView(comboView);
		payTypeView.findViewById(R.id.lx)
				.setOnClickListener(this);
		payTypeView.findViewById(R.id.lz)
				.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.mb) {
			// Payment types are offered only when auth info exists; otherwise the same message as
			// activation is spoken.
			if (AuthUtils.getAuthInfo(this) == null) {
				TalkBackBridge.speakWithMode(getString(R.string.a24), 1);
			} else {
				showPayTypes();
			}
		} else if (id == R.id.lx) {
			// The order is for the selected plan. The IMEI falls back to the device's when the
			// user has none stored. This button passes true, and its result goes to payAlipay.
			final VipCombo combo = combos.get(selectedIndex);
			UserInfo userInfo = UserManager.getUserInfo();
			UserApi.generateOrder(userInfo, userInfo.getEnimei() == null ? AuthUtils.getImei(context)
					: userInfo.getEnimei(), combo.getProductId(), true, new HttpCallback() {
				@Override
				public void onSuccess(ResponseResult rt) {
					if (rt.isCode()) {
						payAlipay(rt.getResult());
					}else {
						ToastUtils.show(context, rt.getStr());
					}
				}

				@Override
				public void onError(ErrorInfo errorInfo) {
					if (!TextUtils.isEmpty(errorInfo.getMessage())) {
						ToastUtils.show(context, errorInfo.getMessage());
					}
				}
			});
		} else if (id == R.id.lz) {
			final VipCombo combo = combos.get(selectedIndex);
			UserInfo userInfo = UserManager.getUserInfo();
			// Same order request with false, and the result goes to payWeChat.
			UserApi.generateOrder(userInfo, userInfo.getEnimei() == null ? AuthUtils.getImei(context)
					: userInfo.getEnimei(), combo.getProductId(), false, new HttpCallback() {
				@Override
				public void onSuccess(ResponseResult rt) {
					if (rt.isCode()) {
						payWeChat(rt.getResult());
					}else {
						ToastUtils.show(context, rt.getStr());
					}
				}

				@Override
				public void onError(ErrorInfo errorInfo) {
					if (!TextUtils.isEmpty(errorInfo.getMessage())) {
						ToastUtils.show(context, errorInfo.getMessage());
					}
				}
			});
		}
	}

	private void payWeChat(final String uri){
		// The server payload is parsed into WeChatPayRep, and its fields are copied into the SDK
		// request along with the fixed app id and package value.
		WeChatPayRep weChatPayRep = JSON.parseObject(uri, WeChatPayRep.class);
		PayReq payReq = new PayReq();
		payReq.appId = WECHAT_APP_ID;
		payReq.partnerId = weChatPayRep.getPartnerid();
		payReq.prepayId = weChatPayRep.getPrepayid();
		payReq.packageValue = WECHAT_PACKAGE_VALUE;
		payReq.nonceStr = weChatPayRep.getNoncestr();
		payReq.timeStamp = weChatPayRep.getTimeStamp();
		payReq.sign = weChatPayRep.getSign();
		// The result receiver is registered only when checkArgs passes; onDestroy unregisters it.
		if (payReq.checkArgs()) {
			payResultReceiver = new PayResultReceiver();
			IntentFilter intentFilter = new IntentFilter(ACTION_PAY);
			registerReceiver(payResultReceiver, intentFilter);
		}
		wxApi.sendReq(payReq);
	}

	// 支付宝
	private void payAlipay(final String orderInfo) {
		// payV2 blocks while the payment runs, so it is called on a new thread and its result map
		// is posted back through payHandler.
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(VipServiceActivity.this);
				Map<String, String> result = alipay.payV2(orderInfo, true);
				Log.i("msp", result.toString());
				Message msg = Message.obtain();
				msg.what = MSG_ALIPAY_RESULT;
				msg.obj = result;
				payHandler.sendMessage(msg);
			}
		};
		new Thread(payRunnable).start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The receiver exists only after a WeChat payment with valid arguments was started.
		if (payResultReceiver != null) {
			unregisterReceiver(payResultReceiver);
		}
	}

	/**
	 * The new end time is a base time plus the selected plan's getWeight() in months. A non-VIP
	 * starts from the payment time, a VIP from their current end time, so an end time on the 10th
	 * with weight 3 moves to the 10th three months later. The auth timestamp is always set to the
	 * payment time.
	 */
	private void activateVip(Date time) {
		UserManager manager = UserManager.getInstance();
		UserInfo user = UserManager.getUserInfo();
		Date now;
		if (!user.isVip()) {
			now = time;
		} else {
			now = user.getEndTime();
		}
		VipCombo vipCombo = combos.get(selectedIndex);
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(now);
		calendar.add(Calendar.MONTH, vipCombo.getWeight());
		Date endTime = calendar.getTime();
		AuthManager.getInstance(context).updateTimestamp(time.getTime());
		user.setVip(true);
		user.setEndTime(endTime);
		manager.updateUser(user);
		ToastUtils.show(context, R.string.a27);
	}

}
