/*
 * Runs a purchase screen for one of three order kinds, chosen by the EXTRA_COMBO_TYPE extra: a
 * membership product, an extra binding, or a top-up of a typed amount. onCreate loads the product
 * list from the server for the first two kinds, and setup wires the views. The user then picks a
 * product and a payment method, and the confirm button opens a summary dialog. Confirming asks the
 * server for an order and passes its payload to the Alipay SDK on a worker thread, whose result
 * comes back through handler, or to the WeChat SDK, whose result arrives as an ACTION_PAY
 * broadcast. Both paths end in onPaySuccess, which updates the locally stored user, and then
 * finish the activity.
 */
package net.evnotec.tback.activity.UserSystem;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.android.tback.R;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.text.DecimalFormat;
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
import net.evnotec.tback.view.DisplayTextView;

public class PaymentActivity extends UserSystemBasicActivity implements
		View.OnClickListener {

	/**
	 * Action that PayResultReceiver filters on; on API 33 and later the receiver is registered as
	 * not exported, so there only this app's own broadcasts reach it.
	 */
	public static final String ACTION_PAY = "net.evnotec.tback.action_pay";

	/**
	 * 开通会员
	 */
	public static final int COMBO_TYPE_VIP = 0;

	/**
	 * 增加绑定数
	 */
	public static final int COMBO_TYPE_BIND = 1;

	/**
	 * 充值
	 */
	public static final int COMBO_TYPE_RECHARGE = 2;

	/**
	 * Holds one of the COMBO_TYPE values; when the extra is absent, onCreate falls back to
	 * COMBO_TYPE_VIP.
	 */
	public static final String EXTRA_COMBO_TYPE = "combo_type";

	private static final String TAG = "PaymentActivity";

	/**
	 * Tag for the message that startAlipay's worker thread posts to handler.
	 */
	private static final int MSG_ALIPAY_RESULT = 1;

	private static final String ALIPAY_SUCCESS_STATUS = "9000";

	private static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	private static final String WECHAT_PACKAGE_VALUE = "Sign=WXPay";

	/**
	 * payType starts at 0, which matches neither code, so the confirm button refuses to go on
	 * until one method has been tapped.
	 */
	private static final int PAY_TYPE_WECHAT = 112;

	private static final int PAY_TYPE_ALIPAY = 110;

	/**
	 * Filled only after queryProducts succeeds; stays null in top-up mode, where nothing reads it.
	 */
	private List<VipCombo> combos;

	/**
	 * Index into combos of the highlighted row; it defaults to 0, the first product, when no row
	 * has been tapped.
	 */
	private int selectedPosition;

	private ListView comboList;

	private EditText amountInput;

	private ImageView alipayCheck;

	private ImageView wechatCheck;

	private IWXAPI wxApi;

	/**
	 * Created only when a WeChat request passes checkArgs, which is why onDestroy unregisters it
	 * only when non-null.
	 */
	private PayResultReceiver payReceiver;

	private int payType;

	private int comboType;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ALIPAY_RESULT: {
				AliPayResult result = new AliPayResult((Map) msg.obj);
				String resultInfo = result.getResult();// 同步返回需要验证的信息
				String resultStatus = result.getResultStatus();
				Log.i("resultInfo", resultInfo);
				// 判断resultStatus 为9000则代表支付成功
				if (TextUtils.equals(resultStatus, ALIPAY_SUCCESS_STATUS)) {
					// If parsing the response or its timestamp throws, the screen still closes,
					// but the purchase is not recorded locally.
					try {
						ResultSet resultSet = TradeJsonParser
								.parseResultSet(TradeJsonParser
										.parseTradeResponse(resultInfo)
										.getAlipay_trade_app_pay_response());
						// The Alipay path takes the purchase time from the response timestamp,
						// while the WeChat path uses the device's current date.
						Date payTime = DateUtils.parseDate(resultSet.getTimestamp());
						onPaySuccess(payTime);
						finish();

					} catch (Exception e) {
						e.printStackTrace();
						finish();
					}
				} else {
					// Any other status closes the screen without changing the local user data.
					finish();
				}
				break;
			}
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.dd);
		comboType = getIntent().getIntExtra(EXTRA_COMBO_TYPE,
				COMBO_TYPE_VIP);
		// Only the product kinds query the server, with argument 0 for membership and 1 for
		// bindings.
		if (comboType == COMBO_TYPE_VIP) {
			loadVipCombos();
		} else if (comboType == COMBO_TYPE_BIND) {
			loadBindCombos();
		} else if (comboType == COMBO_TYPE_RECHARGE) {
			// 充值不需要加载商品，直接展示充值界面
		}
		setup();
		// wxApi is created in every mode because the payment method is chosen only later.
		wxApi = WXAPIFactory.createWXAPI(context, null);
		wxApi.registerApp(WECHAT_APP_ID);
	}

	/**
	 * Parses the JSON array returned for kind 0 into combos and binds it to the list. A failure
	 * code toasts the server's message, and a transport error toasts only if it carries a message.
	 */
	private void loadVipCombos() {
		UserApi.queryProducts(0,
				new HttpCallback() {
					@Override
					public void onSuccess(ResponseResult result) {
						if (result.isCode()) {
							combos = JSON.parseArray(result.getResult(),
									VipCombo.class);
							showCombos();
						} else {
							ToastUtils.show(context,
									result.getStr());
						}
					}

					@Override
					public void onError(ErrorInfo error) {
						if (!TextUtils.isEmpty(error.getMessage())) {
							ToastUtils.show(context, error.getMessage());
						}
					}
				});
	}

	/**
	 * Same flow as loadVipCombos, but for kind 1 products.
	 */
	private void loadBindCombos() {
		UserApi.queryProducts(1,
				new HttpCallback() {
					@Override
					public void onSuccess(ResponseResult result) {
						if (result.isCode()) {
							combos = JSON.parseArray(result.getResult(),
									VipCombo.class);
							showCombos();
						} else {
							ToastUtils.show(context,
									result.getStr());
						}
					}

					@Override
					public void onError(ErrorInfo error) {
						if (!TextUtils.isEmpty(error.getMessage())) {
							ToastUtils.show(context, error.getMessage());
						}
					}
				});
	}

	@Override
	protected void setup() {
		comboList = findViewById(R.id.ma);
		amountInput = findViewById(R.id.m9);
		// Top-up mode hides the product list and its companion view and keeps the amount field;
		// the product modes do the reverse.
		if (comboType == COMBO_TYPE_RECHARGE) {
			findViewById(R.id.m_).setVisibility(View.GONE);
			comboList.setVisibility(View.GONE);
		} else {
			amountInput.setVisibility(View.GONE);
			findViewById(R.id.m8).setVisibility(View.GONE);
		}
		alipayCheck = findViewById(R.id.ly);
		wechatCheck = findViewById(R.id.m0);
		findViewById(R.id.mb).setOnClickListener(this);
		findViewById(R.id.lx).setOnClickListener(this);
		findViewById(R.id.lz).setOnClickListener(this);
	}

	private void showCombos() {
		// 初始化列表
		comboList.setAdapter(new VipComboAdapter(this, combos));
		// 初始化列表点击监听事件，切换选中状态，并且朗读
		setupComboClick();
	}

	private void setupComboClick() {
		comboList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					// Moves the radio mark from the previously selected row to the tapped one,
					// updates both content descriptions and speaks the new state for screen-reader
					// users. If either view lookup throws NullPointerException, the exception is
					// caught and selectedPosition keeps its old value.
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						try {
							ImageView lastImage = parent
									.getChildAt(selectedPosition).findViewById(
											R.id.in);
							lastImage.setImageResource(android.R.drawable.radiobutton_off_background);
							lastImage.setContentDescription("未选中");
							ImageView currentImage = view
									.findViewById(R.id.in);
							currentImage
									.setImageResource(android.R.drawable.radiobutton_on_background);
							currentImage.setContentDescription("已选中");
							TalkBackBridge.speak("已选中");
							selectedPosition = position;
						} catch (NullPointerException ex) {
							ex.printStackTrace();
						}
					}
				});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/**
		 * 选中支付宝支付时，取消选中其他支付方式
		 */
		case R.id.lx:
			selectPayType(PAY_TYPE_ALIPAY, alipayCheck, wechatCheck);
			break;
		/**
		 * 选中微信支付时，取消其他支付方式
		 */
		case R.id.lz:
			selectPayType(PAY_TYPE_WECHAT, wechatCheck, alipayCheck);
			break;
		/**
		 * 用户确认点击，检查用户身份信息，弹出确认框
		 */
		case R.id.mb:
			// Confirm needs a chosen payment method; otherwise it speaks a prompt and stops.
			if (payType == PAY_TYPE_ALIPAY || payType == PAY_TYPE_WECHAT) {
				// 非充值操作时，如果没有用户身份信息，需要提醒用户
				if (comboType != COMBO_TYPE_RECHARGE) {
					UserInfo _userInfo = UserManager.getUserInfo();
					// A product purchase needs an enimei from either the user info or the stored
					// auth info; requestPayment later reads it from the same two places in the
					// same order.
					if (_userInfo.getEnimei() == null) {
						if (AuthUtils.getAuthInfo(context) == null) {
							TalkBackBridge.speakWithMode(
									getString(R.string.a24), 1);
							return;
						}
					}

				}
				showPayDialog();
			} else {
				TalkBackBridge.speakWithMode(getString(R.string.a_m), 1);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * The first view passed becomes selected and all others are deselected, so callers list the
	 * chosen method's mark first. Only the selected view is announced aloud.
	 */
	private void selectPayType(int type, ImageView... views) {
		if (views == null) {
			return;
		}
		for (int i = 0, length = views.length; i < length; i++) {
			final ImageView imageView = views[i];
			if (i == 0) {
				imageView
						.setImageResource(android.R.drawable.radiobutton_on_background);
				imageView.setContentDescription("已选中");
				imageView.announceForAccessibility("已选中");
			} else {
				imageView
						.setImageResource(android.R.drawable.radiobutton_off_background);
				imageView.setContentDescription("未选中");
			}
		}
		payType = type;
	}

	/**
	 * Builds the confirmation dialog from the current selection. In top-up mode the typed amount
	 * is shown with two decimals, so "5" appears as "5.00元". An empty or non-numeric amount makes
	 * the method return before the dialog exists, so the tap does nothing.
	 */
	private void showPayDialog() {
		final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		// 加载布局文件
		View dialogLayout = View.inflate(context, R.layout.b0, null);
		// 加载先选中的商品名和金额
		DisplayTextView productText = dialogLayout.findViewById(R.id.gp);
		DisplayTextView amountText = dialogLayout.findViewById(R.id.gq);
		DisplayTextView payTypeText = dialogLayout.findViewById(R.id.gr);
		if (comboType == COMBO_TYPE_RECHARGE) {
			productText.setVisibility(View.GONE);
			String amount = amountInput.getText().toString();
			if (TextUtils.isEmpty(amount)) {
				return;
			}
			try {
				DecimalFormat df = new DecimalFormat("######0.00");
				Float amountValue = Float.valueOf(amount);
				amountText.setUserInfo(df.format(amountValue) + "元");
			} catch (Exception ex) {
				ex.printStackTrace();
				// NumberFormat 解析exception
				return;
			}
		} else {
			VipCombo combo = combos.get(selectedPosition);
			productText.setUserInfo(combo.getSubject());
			amountText.setUserInfo(combo.getAmount() + "元");
		}
		payTypeText.setUserInfo(payType == PAY_TYPE_ALIPAY ? "支付宝"
				: "微信");
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.gs:
					alertDialog.dismiss();
					break;
				case R.id.gt:
					// Passes the payType current at confirm time; the dialog is dismissed whether
					// or not the order request succeeds.
					requestPayment(payType);
					alertDialog.dismiss();
					break;
				default:
					break;
				}
			}
		};
		dialogLayout.findViewById(R.id.gs).setOnClickListener(
				buttonListener);
		dialogLayout.findViewById(R.id.gt).setOnClickListener(
				buttonListener);
		alertDialog.setView(dialogLayout);
		alertDialog.show();
	}

	/**
	 * Creates the server-side order, then starts the SDK that matches payType. A top-up sends the
	 * amount formatted as in the dialog, so "12.5" becomes "12.50". A product order sends the
	 * selected product id and the enimei. The boolean tells the server which method the order is
	 * for, and the response's result string is the SDK payload.
	 */
	private void requestPayment(final int payType) {
		final UserInfo userInfo = UserManager.getUserInfo();
		if (comboType == COMBO_TYPE_RECHARGE) {
			String amount = amountInput.getText().toString();
			if (TextUtils.isEmpty(amount)) {
				return;
			}
			try {
				DecimalFormat df = new DecimalFormat("######0.00");
				Float _amount = Float.valueOf(amount);
				UserApi.generateOrderWithAmount(userInfo, df.format(_amount), null,
						6, payType == PAY_TYPE_ALIPAY,
						new HttpCallback() {
							@Override
							public void onSuccess(ResponseResult result) {
								// In top-up mode a null or failed response, and any transport
								// error, is ignored without a message.
								if (result==null||!result.isCode()) {
									return;
								}
								if (payType == PAY_TYPE_ALIPAY) {
									startAlipay(result.getResult());
								} else {
									startWeChatPay(result.getResult());
								}
							}

							@Override
							public void onError(ErrorInfo error) {
								
							}
						});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			VipCombo _combo = combos.get(selectedPosition);
			String _enimei = userInfo.getEnimei();
			if (_enimei == null) {
				_enimei = AuthUtils.getAuthInfo(context).getEnimei();
			}
			UserApi.generateOrder(userInfo, _enimei, _combo.getProductId(),
					payType == PAY_TYPE_ALIPAY, new HttpCallback() {
						@Override
						public void onSuccess(ResponseResult result) {
							if (result.isCode()) {
								if (payType == PAY_TYPE_ALIPAY) {
									startAlipay(result.getResult());
								} else if (payType == PAY_TYPE_WECHAT) {
									startWeChatPay(result.getResult());
								}
							} else {
								ToastUtils
										.show(context,
												result.getStr());
							}
						}

						@Override
						public void onError(ErrorInfo error) {
							if (!TextUtils.isEmpty(error.getMessage())) {
								ToastUtils.show(context,
										error.getMessage());
							}
						}
					});
		}

	}

	/**
	 * Builds a PayReq from the server's JSON, filling the app id and package value locally. The
	 * receiver is registered before sendReq, so it is already listening when the result broadcast
	 * is sent.
	 */
	private void startWeChatPay(String info) {
		WeChatPayRep weChatPayRep = JSON.parseObject(info, WeChatPayRep.class);
		PayReq request = new PayReq();
		request.appId = WECHAT_APP_ID;
		request.partnerId = weChatPayRep.getPartnerid();
		request.prepayId = weChatPayRep.getPrepayid();
		request.packageValue = WECHAT_PACKAGE_VALUE;
		request.nonceStr = weChatPayRep.getNoncestr();
		request.timeStamp = weChatPayRep.getTimeStamp();
		request.sign = weChatPayRep.getSign();
		if (request.checkArgs()) {
			payReceiver = new PayResultReceiver();
			IntentFilter intentFilter = new IntentFilter(ACTION_PAY);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(payReceiver, intentFilter,
						Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(payReceiver, intentFilter);
			}
		}
		wxApi.sendReq(request);
	}

	/**
	 * payV2 blocks until the Alipay flow ends, so it runs on a new thread and posts its result map
	 * to handler instead of touching views.
	 */
	private void startAlipay(final String orderInfo) {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(PaymentActivity.this);
				Map<String, String> payResult = alipay.payV2(orderInfo, true);
				Log.i("msp", payResult.toString());
				Message msg = Message.obtain();
				msg.what = MSG_ALIPAY_RESULT;
				msg.obj = payResult;
				handler.sendMessage(msg);
			}
		};
		// 在子线程中发起支付
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (payReceiver != null) {
			unregisterReceiver(payReceiver);
		}
	}

	/**
	 * Applies the purchase to the cached user and saves it through updateUser. For membership, the
	 * new end time is a base plus getWeight() months: the base is the current end time for an
	 * existing member, so time is added on, and otherwise the payment time. A weight of 3
	 * therefore adds three calendar months. The same branch also passes the payment time to
	 * AuthManager.
	 */
	private void onPaySuccess(Date payDate) {
		UserManager _userManager = UserManager.getInstance();
		UserInfo userInfo = UserManager.getUserInfo();
		if (comboType == COMBO_TYPE_VIP) {
			// 用户当前是会员时，在原到期时间上叠加该套餐，否则从支付时间开始计算
			Date _startTime = payDate;
			if (userInfo.isVip()) {
				_startTime = userInfo.getEndTime();
			}
			VipCombo _combo = combos.get(selectedPosition);
			Calendar _endTime = new GregorianCalendar();
			_endTime.setTime(_startTime);
			_endTime.add(Calendar.MONTH, _combo.getWeight());
			_startTime = _endTime.getTime();
			AuthManager _manager = AuthManager.getInstance(context);
			long _ts = payDate.getTime();
			_manager.updateTimestamp(_ts);
			userInfo.setVip(true);
			userInfo.setEndTime(_startTime);
		} else if (comboType == COMBO_TYPE_BIND) {
			// A binding purchase always adds exactly one, whatever product was chosen.
			int _bindCount = userInfo.getBingCount();
			userInfo.setBingCount(_bindCount + 1);
		} else if (comboType == COMBO_TYPE_RECHARGE) {
			String amount = amountInput.getText().toString();
			if (TextUtils.isEmpty(amount)) {
				return;
			}
			try {
				// The balance is kept in hundredths: "12.5" adds 1250 to the stored value. A
				// non-numeric amount skips the balance change, but the user is still saved and the
				// success toast still shows.
				Float _amount = Float.valueOf(amount);
				userInfo.setAccountBalance((int) (_amount * 100.0F
						+ userInfo.getAccountBalance()));
			} catch (Exception ex) {
			}
		}
		_userManager.updateUser(userInfo);
		ToastUtils.show(context, R.string.a27);
	}

	/**
	 * Reads errCode from the broadcast and defaults to 1 when it is missing, so an intent without
	 * the code never counts as success. Only code 0 records the purchase, and every result closes
	 * the screen.
	 */
	private class PayResultReceiver extends BroadcastReceiver {
		// 成功码
		private static final int SUCCESS_CODE = 0;

		@Override
		public void onReceive(Context context, Intent intent) {
			int code = intent.getIntExtra("errCode", 1);
			if (code == SUCCESS_CODE) {
				Date _date = DateUtils.currentDate();
				onPaySuccess(_date);
			}
			finish();
		}
	}
}
