/*
 * Shows the signed-in user's profile in DisplayTextView rows and sends each tapped row to the
 * screen that edits, binds or buys that item. setup wires every row to the shared onClick.
 * onResume refills the rows from the cached UserInfo each time the screen comes back to the front,
 * so values changed on a child screen appear here without a reload. onDestroy then asks
 * UserManager to save the user.
 */
package net.evnotec.tback.activity.UserSystem;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.android.tback.R;

import net.evnotec.authentication.AuthUtils;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.UserSystemBasicActivity;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.user.util.StringUtil;
import net.evnotec.tback.view.DisplayTextView;

public class UserInfoActivity extends UserSystemBasicActivity implements
		View.OnClickListener {

	private DisplayTextView phoneView, qqView, nickNameView, imeiView,
			bingCountView;
	private UserManager userManager;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before setup runs, because setup looks its views up in it.
		setContentView(R.layout.ap);
		setup();
		userManager = UserManager.getInstance();
	}

	@Override
	protected void setup() {
		phoneView = findViewById(R.id.fj);
		phoneView.setOnClickListener(this);

		qqView = findViewById(R.id.fh);
		qqView.setOnClickListener(this);

		nickNameView = findViewById(R.id.fi);
		nickNameView.setOnClickListener(this);

		imeiView = findViewById(R.id.fk);
		imeiView.setOnClickListener(this);

		bingCountView = findViewById(R.id.fl);
		bingCountView.setOnClickListener(this);

		findViewById(R.id.fm).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The cached user is read again on every resume; when it is null, every row keeps whatever
		// text it already had.
		UserInfo info = UserManager.getUserInfo();
		if (info != null) {
			phoneView.setUserInfo(StringUtil.maskPhone(info.getPhone()));
			// QQ and nickname may be unset, so a null leaves the row's previous text in place
			// instead of writing null into it.
			if (info.getQq() != null) {
				qqView.setUserInfo(info.getQq());
			}
			if (info.getNickName() != null) {
				nickNameView.setUserInfo(info.getNickName());
			}
			if (info.getEnimei() != null) {
				// The stored value is encrypted; the IMEI row is filled only when the decrypted
				// result passes AuthUtils validation, otherwise it stays unchanged.
				String imei = AuthUtils.decryptImei(info.getEnimei());
				if (AuthUtils.isValidImei(imei)) {
					imeiView.setUserInfo(imei);
				}
			}
			// A count of zero or less shows the purchase prompt; a count of 3 shows "3次".
			String bingCount = info.getBingCount() <= 0 ? "点击购买"
					: info.getBingCount() + "次";
			bingCountView.setUserInfo(bingCount);
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		// One Intent is built per click, and each case sets its target; the order-record row adds
		// no extras.
		Intent intent = new Intent();
		switch (id) {
		case R.id.fj:
			intent.setClass(UserInfoActivity.this,
					ModifyBindInfoActivity.class);
			// The phone row and the IMEI row open the same screen and differ only in this flag,
			// false here and true for the IMEI row.
			intent.putExtra("is_info_imei", false);
			break;
		case R.id.fh:
			intent.setClass(UserInfoActivity.this, UserOperationActivity.class);
			intent.putExtra(UserOperationActivity.OPERATION_TYPE,
					UserOperationActivity.TYPE_QQ);// QQ
			break;
		case R.id.fi:
			intent.setClass(UserInfoActivity.this, UserOperationActivity.class);
			intent.putExtra(UserOperationActivity.OPERATION_TYPE,
					UserOperationActivity.TYPE_NICK_NAME);// 昵称
			break;
		case R.id.fm:
			intent.setClass(UserInfoActivity.this, VipOrderRecordActivity.class);
			break;
		case R.id.fl:
			intent.setClass(UserInfoActivity.this, PaymentActivity.class);
			// combo_type 1 is sent from this row, while WalletActivity sends 2 to the same
			// PaymentActivity.
			intent.putExtra("combo_type", 1);
			break;
		case R.id.fk:
			intent.setClass(UserInfoActivity.this,
					ModifyBindInfoActivity.class);
			intent.putExtra("is_info_imei", true);
			break;
		}
		// All six ids registered in setup have a case, so every click reaches here with a target
		// class set.
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Saving happens once, when the screen is destroyed, after child screens may have updated
		// the cached user.
		userManager.saveUser();
	}

}
