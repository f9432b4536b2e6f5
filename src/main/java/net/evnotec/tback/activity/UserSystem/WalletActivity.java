/*
 * Shows the account balance and links to the order history and to top-up payment. onResume first
 * shows the cached balance, stored as an integer number of hundredths. It then queries the server
 * and, on success, replaces both the shown text and the cached value with the server's answer.
 */
package net.evnotec.tback.activity.UserSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import com.android.tback.R;

import java.text.DecimalFormat;

import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.view.DisplayTextView;

public class WalletActivity extends Activity implements View.OnClickListener {

	// 余额
	private DisplayTextView balanceView;

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to come before setContentView, or the framework throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.as);
		findViewById(R.id.ft).setOnClickListener(this);
		findViewById(R.id.fu)
				.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Looked up on each resume, so it is ready before the callback below uses it.
		balanceView = findViewById(R.id.fs);
		final UserInfo user = UserManager.getUserInfo();
		if (user != null) {
			DecimalFormat df = new DecimalFormat("######0.00");
			// The balance is stored in hundredths: 1234 shows as "12.34元". The pattern always
			// prints two decimals and at least one integer digit, so 50 shows as "0.50元".
			balanceView.setUserInfo((df.format(user.getAccountBalance()/100f))+"元");
		}
		UserApi.queryRemaining(user, new HttpCallback() {
			@Override
			public void onSuccess(ResponseResult result) {
				if (result.isCode()) {
					// The server's text is shown as sent; the cached value is that number times
					// 100, truncated by the int cast, so "12.5" stores 1250.
					balanceView.setUserInfo(result.getResult() + "元");
					user.setAccountBalance((int)(Float.valueOf(result.getResult())*100));
					UserManager.getInstance().updateUser(user);
				}
			}

			@Override
			public void onError(ErrorInfo errorInfo) {

			}
		});
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.ft) {
			startActivity(new Intent(this, VipOrderRecordActivity.class));
		} else if (id == R.id.fu) {
			Intent intent = new Intent(this, PaymentActivity.class);
			// combo_type 2 marks a wallet top-up here, while UserInfoActivity sends 1.
			intent.putExtra("combo_type", 2);
			startActivity(intent);
		}
	}
}
