/*
 * One text-entry screen that serves three operations, chosen by the OPERATION_TYPE extra: QQ
 * number, nickname, or activation code. onCreate reads the type before setup. setup uses it to
 * pick the title, hint and initial text, speaks the hint through TalkBackBridge and forces the
 * soft keyboard open. The submit button rejects empty input and dispatches by type to a UserApi
 * call. On success, the callbacks replace the cached user through UserManager, show a toast and
 * finish; server refusals are shown or spoken. The activation path also chooses which IMEI to
 * send, depending on whether the user is already VIP.
 */
package net.evnotec.tback.activity.UserSystem;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.tback.R;

import java.util.Map;

import net.evnotec.authentication.AuthInfo;
import net.evnotec.authentication.AuthUtils;
import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.UserSystemBasicActivity;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.util.DateUtils;
import net.evnotec.tback.util.ToastUtils;

public class UserOperationActivity extends UserSystemBasicActivity {

	/**
	 * Callers put one of the TYPE_ constants under this key. A missing extra reads as 0, which
	 * keeps the default hint and makes submit send nothing.
	 */
	public static final String OPERATION_TYPE = "operation_type";

	public static final int TYPE_QQ = 110;

	public static final int TYPE_NICK_NAME = 111;

	public static final int TYPE_ACTIVATION_CODE = 112;

	private int operationType;

	private EditText inputView;

	/**
	 * matches() must cover the whole string: the fixed prefix followed by exactly 32 characters,
	 * each an uppercase letter or a digit. Lowercase letters, or 31 characters, fail.
	 */
	private static final String ACTIVATION_CODE_REGEX = "TATANS([A-Z]|[0-9]){32}";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.aq);
		// Must be read before setup, which switches on it.
		operationType = getIntent().getIntExtra(OPERATION_TYPE, 0);
		setup();
	}

	@Override
	protected void setup() {
		TextView operationView = findViewById(R.id.fo);
		inputView = findViewById(R.id.fp);
		// Default hint, so an unrecognised type still has text to speak and show.
		int hintId = R.string.a1v;
		String initInput = null;
		// The QQ and nickname cases read fields from this cached user directly, so those modes
		// need a user to be cached.
		UserInfo userInfo = UserManager.getUserInfo();
		switch (operationType) {
		case UserOperationActivity.TYPE_QQ:
			operationView.setText(R.string.a1w);
			hintId = R.string.a1v;
			initInput = userInfo.getQq();
			// QQ entry gets a numeric keyboard; the nickname field keeps the layout's input type.
			inputView.setInputType(InputType.TYPE_CLASS_NUMBER);
			break;
		case UserOperationActivity.TYPE_NICK_NAME:
			operationView.setText(R.string.a1y);
			hintId = R.string.a1x;
			initInput = userInfo.getNickName();
			break;
		case UserOperationActivity.TYPE_ACTIVATION_CODE:
			operationView.setVisibility(View.GONE);
			hintId = R.string.a1u;
			// initInput stays null in this case, so the clipboard text pasted here is not
			// overwritten by the initial-text step below.
			pasteActivationCode();
			break;
		}
		// The hint is both spoken and set on the field, so screen-reader users hear the prompt as
		// the screen opens.
		TalkBackBridge.speakWithMode(getString(hintId), 2);
		inputView.setHint(hintId);
		if (initInput != null) {
			inputView.setText(initInput);
		}
		inputView.setFocusable(true);
		inputView.setFocusableInTouchMode(true);
		inputView.requestFocus();
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		findViewById(R.id.fq).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	/**
	 * Only the first clipboard item is checked. Its text is trimmed before matching, but the
	 * untrimmed text is what gets put into the field.
	 */
	private void pasteActivationCode() {
		ClipboardManager clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clipData = clipboardManager.getPrimaryClip();
		if (clipData != null) {
			ClipData.Item item = clipData.getItemAt(0);
			CharSequence code = item.getText();
			if (code != null&& code.toString().trim().matches(UserOperationActivity.ACTIVATION_CODE_REGEX)) {
				inputView.setText(code);
				ToastUtils.show(context, R.string.v8);
			}
		}
	}

	private void submit() {
		// TextUtils.isEmpty checks only for null or zero length, so input made only of spaces is
		// still submitted.
		String input = inputView.getText().toString();
		boolean allowSubmit = true;
		if (TextUtils.isEmpty(input)) {
			allowSubmit = false;
			TalkBackBridge.speak(getString(R.string.wi));
		}
		if (allowSubmit) {
			switch (operationType) {
			case TYPE_QQ:
				updateQq(input);
				break;
			case TYPE_NICK_NAME:
				updateNickName(input);
				break;
			case TYPE_ACTIVATION_CODE:
				final UserInfo user = UserManager.getUserInfo();
				// VIP state is captured before the request, so the callback acts on the state the
				// user had when they submitted.
				final boolean isVip = user.isVip();
				String imei;
				if (!isVip) {
					// A non-VIP user sends the device IMEI from AuthInfo; with no AuthInfo, a
					// message is spoken and the break leaves the switch without sending a request.
					AuthInfo authInfo = AuthUtils.getAuthInfo(context);
					if (authInfo == null) {
						TalkBackBridge.speakWithMode(getString(R.string.a24), 1);
						break;
					}
					imei = authInfo.getImei();
				} else {
					// An existing VIP resends the encrypted IMEI already stored on the user.
					imei = user.getEnimei();
				}
				final String finalImei = imei;
				UserApi.activateCode(user, imei, inputView.getText().toString(),
						new HttpCallback() {
							@Override
							public void onSuccess(ResponseResult rt) {
								// On success, a non-VIP user gets the IMEI and the VIP flag; the
								// end time is always replaced by the server result, parsed as a
								// date.
								if (rt.isCode()) {
									if (!isVip) {
										user.setEnimei(finalImei);
										user.setVip(true);
									}
									user.setEndTime(DateUtils.parseDate(rt
											.getResult()));
									UserManager.getInstance().updateUser(user);
									ToastUtils.show(context, "激活成功");
									finish();
								} else {
									TalkBackBridge.speakWithMode(rt.getStr(), 1);
								}
							}

							@Override
							public void onError(ErrorInfo errorInfo) {

							}
						});
				break;
			}
		}

	}

	/**
	 * The server returns the whole updated user, which replaces the cached one; it is marked
	 * logged in first because it is built fresh from the response.
	 */
	private void updateNickName(final String nickName) {
		final UserManager manager = UserManager.getInstance();
		UserApi.changeNickName(nickName, new HttpCallback() {
			@Override
			public void onSuccess(ResponseResult result) {
				// A null result is ignored, and the screen stays open.
				if (result != null) {
					if (result.isCode()) {
						UserInfo user = UserApi.parseUserInfo(result.getResult());
						user.setLogin(true);
						manager.updateUser(user);
						ToastUtils.show(context, R.string.a1e);
						finish();
					} else {
						ToastUtils.show(context, result.getStr());
					}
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

	/**
	 * Same flow as updateNickName, through the QQ endpoint.
	 */
	private void updateQq(final String qq) {
		final UserManager manager = UserManager.getInstance();
		UserApi.changeQq(qq, new HttpCallback() {
			@Override
			public void onSuccess(ResponseResult result) {
				if (result != null) {
					if (result.isCode()) {
						UserInfo user = UserApi.parseUserInfo(result.getResult());
						user.setLogin(true);
						manager.updateUser(user);
						ToastUtils.show(context, R.string.a1e);
						finish();
					} else {
						ToastUtils.show(context, result.getStr());
					}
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

	/**
	 * Unlike the QQ and nickname paths, this stores the parsed user without setting its login
	 * flag.
	 */
	private void updateUserInfo(Map<String, String> userInfoMap) {
		final UserManager manager = UserManager.getInstance();
		UserApi.updateUser(userInfoMap, new HttpCallback() {
			@Override
			public void onSuccess(ResponseResult result) {
				if (result != null) {
					if (result.isCode()) {
						UserInfo user = UserApi.parseUserInfo(result.getResult());
						manager.updateUser(user);
						ToastUtils.show(context, R.string.a1e);
						finish();
					} else {
						ToastUtils.show(context, result.getStr());
					}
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
