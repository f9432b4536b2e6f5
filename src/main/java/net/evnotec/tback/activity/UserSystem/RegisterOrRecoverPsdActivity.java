/*
 * Serves both account registration and password recovery, chosen by the "intent_register" extra,
 * which defaults to registration. The user enters a phone number and requests an SMS code. The
 * verifier callback then swaps the phone section for the code section, and submitting a code goes
 * through AuthCodeSender, whose status callbacks set codeVerified. Submit then sends an MD5 hash
 * of the new password to either the register/login API or the change-password API and saves the
 * resulting user through UserManager. The verifier set in onCreate is cleared in onDestroy.
 */
package net.evnotec.tback.activity.UserSystem;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.tback.R;

import net.evnotec.authentication.AuthUtils;
import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.user.UserCallback;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.UserSystemBasicActivity;
import net.evnotec.tback.user.auth.AuthCodeSender;
import net.evnotec.tback.user.auth.AuthCodeVerifier;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.user.util.InputValidator;
import net.evnotec.tback.user.util.StringUtil;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.util.ResendCountDownTimer;
import net.evnotec.tback.util.ToastUtils;

/**
 * 用于用户注册和找回密码
 *
 * @see LoginActivity
 */
public class RegisterOrRecoverPsdActivity extends UserSystemBasicActivity
		implements View.OnClickListener{
	private static final String TAG = "RegisterActivity";

	private static final int TYPE_RECOVER = 0;

	private static final int TYPE_REGISTER = 1;

	/**
	 * Minimum gap between two code submissions; a submit within 5000 ms of the last one is dropped
	 * without a message.
	 */
	private static final long RESEND_INTERVAL_MS = 5000;

	private EditText phoneInput;

	private EditText passwordInput;

	private EditText confirmPasswordInput;

	private Button submitButton;

	private ResendCountDownTimer sendCodeTimer;

	private boolean isRegister;

	private EditText codeInput;

	private View phoneLayout;

	private View codeLayout;

	/**
	 * Set to true only by the verifier callback on status 3; submitVerifyCode stops with a message
	 * until then.
	 */
	private boolean codeVerified;

	// 上次验证码提交的时间
	private long lastSubmitTime;

	private InputValidator inputValidator;

	/**
	 * Maps AuthCodeSender statuses to the UI: 1 replaces the phone section with the code section,
	 * 3 shows a message and marks the code verified, 2 and 5 only show messages, and any other
	 * status is ignored.
	 */
	private AuthCodeVerifier smsStepListener = new AuthCodeVerifier() {
		@Override
		public void onResult(int status) {
			switch (status) {
			case 1:
				phoneLayout.setVisibility(View.GONE);
				codeLayout.setVisibility(View.VISIBLE);
				break;
			case 3:
				showMessage(R.string.vc);
				codeVerified = true;
				break;
			case 2:
				showMessage(R.string.wd);
				break;
			case 5:
				showMessage(R.string.a23);
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ah);
		isRegister = getIntent().getBooleanExtra("intent_register",
				true);
		setup();
		// Registered after setup because the callback uses phoneLayout and codeLayout, which setup
		// assigns.
		AuthCodeSender.setVerifier(smsStepListener);
		inputValidator = new InputValidator(getApplicationContext());
	}

	@Override
	protected void setup() {
		// Only the title and the two password hints differ between the modes; the rest of the
		// layout is shared.
		int titleId;
		int psdHintId;
		int confirmHintId;
		if (isRegister) {
			titleId = R.string.a__;
			psdHintId = R.string.y3;
			confirmHintId = R.string.y4;
		} else {
			titleId = R.string.vv;
			psdHintId = R.string.y0;
			confirmHintId = R.string.y1;
		}
		phoneInput = findViewById(R.id.eq);
		codeInput = findViewById(R.id.es);
		passwordInput = findViewById(R.id.ev);
		confirmPasswordInput = findViewById(R.id.ew);
		findViewById(R.id.er).setOnClickListener(this);
		findViewById(R.id.et).setOnClickListener(this);
		submitButton = findViewById(R.id.ex);
		phoneLayout = findViewById(R.id.ep);
		codeLayout = findViewById(R.id.eu);
		phoneInput.setInputType(InputType.TYPE_CLASS_NUMBER);
		passwordInput.setHint(psdHintId);
		confirmPasswordInput.setHint(confirmHintId);
		submitButton.setText(titleId);
		submitButton.setOnClickListener(this);
		phoneLayout.setVisibility(View.VISIBLE);
		// INVISIBLE, unlike GONE, keeps the code section's space in the layout while it is hidden.
		codeLayout.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The phone number is validated only while the phone section is visible; after the swap,
		// clicks use whatever text phoneInput holds without checking it.
		String phoneNumber = phoneInput.getText().toString();
		// 手机号输入界面可见时，需要先验证手机号码
		if (phoneLayout.getVisibility() == View.VISIBLE
				&& !inputValidator.validatePhoneNumber(phoneNumber)) {
			return;
		}
		switch (id) {
		case R.id.er:
			sendVerifyCode((TextView) v, phoneNumber);
			break;
		case R.id.ex:
			if (isRegister) {
				registerAccount(phoneNumber);
			} else {
				recoverPassword(phoneNumber);
			}
			break;
		case R.id.et:
			submitVerifyCode(phoneNumber);
			break;
		default:
			break;
		}
	}

	/**
	 * Decides from the server reply whether the number is already registered: if the reply
	 * contains the vz text, registration stops with that text while recovery goes on, and
	 * otherwise the reverse. Going on starts the 120-second countdown on the tapped button,
	 * ticking each second, and asks AuthCodeSender for a code of the matching type. The timer is
	 * created once and reused.
	 */
	private void sendVerifyCode(TextView view, final String phoneNumber) {
		if (!StringUtil.isMobileNumber(phoneNumber)) {
			return;
		}
		if (sendCodeTimer == null) {
			sendCodeTimer = new ResendCountDownTimer(view, 120 * 1000, 1000);
		}
		UserApi.requestPhoneCode(phoneNumber, new HttpCallback() {
			@Override
			public void onSuccess(ResponseResult result) {
				String messageActived = getString(R.string.vz);
				if (result.getStr().contains(messageActived)) {
					if (isRegister) {
						ToastUtils.show(context, messageActived);
					} else {
						sendCodeTimer.start();
						sendCodeTimer.setCounting(true);
						AuthCodeSender.sendAuthCode(phoneNumber,
								AuthCodeSender.TYPE_CHANGE_PASSWORD);
					}
				} else {
					if (isRegister) {
						sendCodeTimer.start();
						sendCodeTimer.setCounting(true);
						AuthCodeSender.sendAuthCode(phoneNumber,
								AuthCodeSender.TYPE_REGISTER);
					} else {
						ToastUtils.show(context, R.string.vy);
					}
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

	private void submitVerifyCode(String phoneNumber) {
		if (!codeVerified) {
			showMessage(R.string.wy);
			return;
		}
		String code = codeInput.getText().toString();
		if (TextUtils.isEmpty(code)) {
			showMessage(R.string.wh);
			return;
		} else if (!code.matches("[0-9]{6}")) {
			showMessage(R.string.wm);
			return;
		}
		// lastSubmitTime starts at 0, so the first submit always passes; with submits at 0, 3000
		// and 6000 ms, the second is dropped and the third goes through.
		long currentTime = System.currentTimeMillis();
		// 防止频繁提交短信验证码
		if (currentTime - lastSubmitTime > RESEND_INTERVAL_MS) {
			AuthCodeSender.verifyCode(code);
			lastSubmitTime = currentTime;
		}
	}

	private void recoverPassword(final String phoneNumber) {
		String password = passwordInput.getText().toString();
		String confirm = confirmPasswordInput.getText().toString();
		if (inputValidator.validatePasswordMatch(password, confirm)) {
			return;
		}

		// The server and the local user only ever get the MD5 hex of the password.
		final String md5 = AuthUtils.md5Hex(password.getBytes());
		UserApi.changePassword(phoneNumber, md5,
				new HttpCallback() {
					@Override
					public void onSuccess(ResponseResult result) {
						if (result.isCode()) {
							// 成功后更新本地用户信息密码
							UserInfo userInfo = UserManager
									.getUserInfo().copy();
							userInfo.setEnpassword(md5);
							UserManager userManager = UserManager
									.getInstance();
							userManager.updateUser(userInfo);
							Intent intent = new Intent(RegisterOrRecoverPsdActivity.this,
									LoginActivity.class);
							startActivity(intent);
							finish();
						} else {
							ToastUtils
									.show(context,
											result.getStr());
						}
					}

					@Override
					public void onError(ErrorInfo error) {
						ToastUtils.show(context, error.getMessage());
					}
				});
	}

	private void registerAccount(final String phoneNumber) {
		String password = passwordInput.getText().toString();
		String confirm = confirmPasswordInput.getText().toString();
		if (inputValidator.validatePasswordMatch(
				password, confirm)) {
			return;
		}
		final String md5 = AuthUtils.md5Hex(password.getBytes());
		UserInfo userInfo = new UserInfo(phoneNumber, md5);
		// Sends the phone number and hash with false. A returned user is marked as logged in,
		// saved and the screen closed; server messages are only toasted.
		UserApi.loginOrRegister(userInfo, false,
		        new UserCallback() {
			        @Override
			        public void onUserInfo(UserInfo registeredUser) {
			        	UserManager userManager = UserManager.getInstance();
				        registeredUser.setLogin(true);
				        userManager.updateUser(registeredUser);
				        finish();
			        }

			        @Override
			        public void onMessage(String message) {
			        	ToastUtils.show(context, message);
			        }
		        });
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the countdown if it is still running, so it stops updating a button on a
		// destroyed screen.
		if (sendCodeTimer != null && sendCodeTimer.getCounting()) {
			sendCodeTimer.cancel();
		}
		// 销毁事件监听
		AuthCodeSender.clearVerifier();
	}

	private void showMessage(int messageId) {
		Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT)
				.show();
	}

}
