/*
 * Lets a signed-in user change either the bound phone number or the bound device identifier,
 * chosen by a boolean intent extra. Each step is a layout inflated into one frame, replacing the
 * step before it: a first screen with the current value, a screen that sends and checks a code for
 * the current phone, and, for phone changes only, a screen that does the same for the new number.
 * Sending and checking go through AuthCodeSender, whose verifier callback picks the next step from
 * the isChangingPhone and isInfoImei flags. On success the cached user in UserManager is updated
 * and the screen finishes.
 */
package net.evnotec.tback.activity.UserSystem;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.tback.R;

import net.evnotec.authentication.AuthInfo;
import net.evnotec.authentication.AuthUtils;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.http.HttpCallback;
import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.util.ResendCountDownTimer;
import net.evnotec.tback.util.ToastUtils;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.UserSystemBasicActivity;
import net.evnotec.tback.user.auth.AuthCodeVerifier;
import net.evnotec.tback.user.auth.AuthCodeSender;
import net.evnotec.tback.user.util.InputValidator;
import net.evnotec.tback.user.util.StringUtil;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.view.DisplayTextView;

public class ModifyBindInfoActivity extends UserSystemBasicActivity implements View.OnClickListener {

    /**
     * Intent extra that picks the flow; onCreate reads it with a default of true, so an intent
     * without it opens the device identifier flow.
     */
    public static final String EXTRA_IS_INFO_IMEI = "is_info_imei";
    private static final int MSG_ERROR = 0;
    /**
     * Message codes are chained from MSG_ERROR, giving 0, 1 and 2, so each case in messageHandler
     * gets its own value.
     */
    private static final int MSG_SHOW_NEW_PHONE = MSG_ERROR + 1;
    private static final int MSG_VERIFY_IMEI = MSG_SHOW_NEW_PHONE + 1;
    /**
     * Minimum gap between two accepted code submissions in validateCodeInput: 1000 * 5 = 5000 ms.
     */
    private static final long SEND_INTERVAL_MS = 1000 * 5;

    private EditText newPhoneEdit;
    private EditText newCodeEdit;
    private EditText oldCodeEdit;
    private View firstStepView;
    private View verifyStepView;
    private View newPhoneStepView;
    private FrameLayout contentFrame;

    private boolean isInfoImei;
    /**
     * Becomes true only in showNewPhoneStep, and from then on a successful check submits the new
     * phone instead of moving to another step.
     */
    private boolean isChangingPhone;
    /**
     * Set when the verifier reports result 3 and cleared on entering the new phone step;
     * validateCodeInput refuses every code while it is false.
     */
    private boolean codeVerified;
    /**
     * Starts at 0, so the first submission always passes the interval check.
     */
    private long lastSubmitTime;

    private ResendCountDownTimer codeTimer;
    private UserManager userManager;

    /**
     * Created while the activity is constructed, so the steps queued from the verifier callback
     * run on that thread's looper, the main thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ERROR:
                    ToastUtils.show(getApplicationContext(), R.string.wd);
                break;
                case MSG_SHOW_NEW_PHONE:
                    showNewPhoneStep();
                break;
                case MSG_VERIFY_IMEI:
                    verifyImeiBinding();
                break;
            }
        }
    };

    /**
     * Registered in onCreate and cleared in onDestroy; the result code decides the next step.
     */
    private AuthCodeVerifier userEventListener = new AuthCodeVerifier() {

        @Override
        public void onResult(int resultCode) {
            switch (resultCode) {
                case 2:
                    ToastUtils.show(context, R.string.wd);
                break;
                case 1:
                    // Result 1 after the current-phone check has isChangingPhone false; for a
                    // phone change it then opens the new phone step, and the next result 1, now
                    // with the flag set, submits the new number directly rather than through the
                    // handler.
                    if (isChangingPhone) {
                        submitPhoneChange();
                    } else if (isInfoImei) {
                        messageHandler.sendEmptyMessage(MSG_VERIFY_IMEI);
                    } else {
                        messageHandler.sendEmptyMessage(MSG_SHOW_NEW_PHONE);
                    }
                break;
                case 3:
                    ToastUtils.show(context, R.string.vc);
                    codeVerified = true;
                break;
                case 5:
                    ToastUtils.show(context, R.string.a23);
                break;
                default:
                break;
            }
        }

    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac);

        // The flow flag is fixed for the life of the screen; setup, onClick and the verifier all
        // branch on it.
        isInfoImei = getIntent().getBooleanExtra(EXTRA_IS_INFO_IMEI, true);
        userManager = UserManager.getInstance();
        // Must be set before any code is sent, since every step advance arrives through this
        // verifier.
        AuthCodeSender.setVerifier(userEventListener);

        setup();
    }

    @Override
    protected void setup() {
        contentFrame = findViewById(R.id.e_);
        firstStepView = View.inflate(this, R.layout.dc, null);
        contentFrame.addView(firstStepView);

        final String fieldType;
        final String fieldValue;
        if (isInfoImei) {
            fieldType = getString(R.string.ab5);
            String enimei = UserManager.getUserInfo().getEnimei();
            // The identifier is stored encrypted and only decrypted for display; when none is
            // stored, the fallback text below is shown instead.
            fieldValue = enimei == null ? null : AuthUtils.decryptImei(enimei);
        } else {
            fieldType = getString(R.string.ab6);
            fieldValue = StringUtil.maskPhone(UserManager.getUserInfo().getPhone());
        }
        String infoText = fieldValue != null ? fieldValue : getString(R.string.ac_);
        DisplayTextView displayText = firstStepView.findViewById(R.id.m5);
        displayText.showLabeledText(fieldType, infoText);

        // The one button on the first step; its click is handled under R.id.m6 in onClick.
        Button modifyButton = firstStepView.findViewById(R.id.m6);
        modifyButton.setText(isInfoImei ? R.string.a_8 : R.string.a_9);
        modifyButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // lt and lv send and check a code for the current phone, lq and ls do the same for the
        // number typed on the new phone step, and m6 starts the flow.
        switch (view.getId()) {
            case R.id.lt:
                sendVerifyCode((TextView) view, UserManager.getUserInfo().getPhone());
            break;
            case R.id.lv:
                validateCodeInput(false);
            break;
            case R.id.lq:
                final String newPhone = newPhoneEdit.getText().toString();
                sendVerifyCode((TextView) view, newPhone);
            break;
            case R.id.ls:
                validateCodeInput(true);
            break;
            case R.id.m6:
                // The identifier flow passes four gates in order, speaking or showing why it
                // stops: VIP status, available device auth info, a different identifier from the
                // bound one, and a bind count above zero. The phone flow skips them.
                if (isInfoImei) {
                    if (!UserManager.isVip()) {
                        TalkBackBridge.speak(getString(R.string.vn));
                        break;
                    }
                    AuthInfo authInfo = AuthUtils.getAuthInfo(this);
                    if (authInfo == null) {
                        TalkBackBridge.speakWithMode(getString(R.string.a24), 1);
                        break;
                    }
                    UserInfo userInfo = UserManager.getUserInfo();
                    // TextUtils.equals is also true when both values are null, so a user with no
                    // stored identifier and auth info with none is treated as already bound.
                    if (TextUtils.equals(userInfo.getEnimei(), authInfo.getEnimei())) {
                        TalkBackBridge.speakWithMode(getString(R.string.a_i), 1);
                        break;
                    }
                    // With no binds left the payment notice is shown instead of the verify step.
                    if (userInfo.getBingCount() == 0) {
                        showPaymentDialog();
                        break;
                    }
                }
                showVerifyStep();
            break;
            default:
            break;
        }
    }

    /** 支付购买须知 */
    private void showPaymentDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.a1l);
        dialog.setMessage(R.string.a1i);
        dialog.setNegativeButton(R.string.a1j, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.setPositiveButton(R.string.a1k, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the payment screen with combo_type set to 1; the notice is dismissed
                // either way.
                Intent intent = new Intent(ModifyBindInfoActivity.this, PaymentActivity.class);
                intent.putExtra("combo_type", 1);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void submitPhoneChange() {
        final String newPhone = newPhoneEdit.getText().toString();
        // The request is built from a copy, so the cached user keeps the old phone until the
        // server confirms.
        UserInfo userInfo = UserManager.getUserInfo().copy();
        userInfo.setPhone(newPhone);
        UserApi.changePhone(userInfo, new HttpCallback() {
            @Override
            public void onSuccess(ResponseResult result) {
                // Only a success code replaces the cached user with the parsed one and closes the
                // screen; other codes end here with no message.
                if (result.isCode()) {
                    UserInfo newUserInfo = UserApi.parseUserInfo(result.getResult());
                    // The parsed user carries no login flag; the user stays logged in.
                    newUserInfo.setLogin(true);
                    userManager.updateUser(newUserInfo);
                    ToastUtils.show(context, R.string.vj);
                    finish();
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

    private void showVerifyStep() {
        // The new step is added before the old one is removed, so the frame holds exactly one step
        // afterwards.
        verifyStepView = View.inflate(this, R.layout.d8, null);
        contentFrame.addView(verifyStepView);
        contentFrame.removeView(firstStepView);
        initVerifyViews();
    }

    private void initVerifyViews() {
        oldCodeEdit = verifyStepView.findViewById(R.id.lu);
        verifyStepView.findViewById(R.id.lt).setOnClickListener(this);
        Button verifyButton = verifyStepView.findViewById(R.id.lv);
        verifyButton.setOnClickListener(this);
        verifyButton.setText(isInfoImei ? R.string.vv : R.string.a1g);
    }

    private void showNewPhoneStep() {
        newPhoneStepView = View.inflate(this, R.layout.d7, null);
        contentFrame.addView(newPhoneStepView);
        contentFrame.removeView(verifyStepView);
        // The timer is tied to the previous step's send button; dropping it makes the next send
        // build a fresh timer on the new step's button.
        if (codeTimer != null) {
            codeTimer.cancel();
            codeTimer = null;
        }
        // A new code must be sent to the new number before a code from this step is accepted.
        codeVerified = false;
        isChangingPhone = true;
        initNewPhoneViews();
    }

    private void initNewPhoneViews() {
        newPhoneEdit = newPhoneStepView.findViewById(R.id.lp);
        newCodeEdit = newPhoneStepView.findViewById(R.id.lr);
        newPhoneStepView.findViewById(R.id.lq).setOnClickListener(this);
        newPhoneStepView.findViewById(R.id.ls).setOnClickListener(this);
    }

    /** 发送验证码 */
    private void sendVerifyCode(TextView buttonView, final String phone) {
        // The number must pass both the validator and the mobile number check, otherwise nothing
        // is sent and the timer does not start.
        if (new InputValidator(getApplicationContext()).validatePhoneNumber(phone)
                && StringUtil.isMobileNumber(phone)) {
            if (codeTimer == null) {
                // Counts down 120000 ms, which is 120 s, in 1 s ticks. It is created once per step,
                // on that step's send button.
                codeTimer = new ResendCountDownTimer(buttonView, 120000L, 1000L);
            }
            if (!isChangingPhone) { // 变更绑定手机时要检查新手机是否已被绑定
                codeTimer.start();
                codeTimer.setCounting(true);
                AuthCodeSender.sendAuthCode(phone, "T150606060604");
            } else {
                // On the new phone step the server is asked first; if its reply text contains the
                // R.string.vz text, that message is shown and no code is sent or timed.
                UserApi.requestPhoneCode(phone, new HttpCallback() {
                    @Override
                    public void onSuccess(ResponseResult result) {
                        if (result.getStr().contains(getString(R.string.vz))) {
                            ToastUtils.show(context, R.string.vz);
                        } else {
                            codeTimer.start();
                            codeTimer.setCounting(true);
                            AuthCodeSender.sendAuthCode(phone, "T150606060603");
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
        }
    }

    private boolean validateCodeInput(boolean isNewCode) {
        // Checks run in this order: code sent, field not empty, format, then the submit interval;
        // the first to fail stops the method.
        if (!codeVerified) {
            ToastUtils.show(getApplicationContext(), R.string.wy);
            return false;
        }
        final String code = isNewCode ? newCodeEdit.getText().toString() : oldCodeEdit.getText().toString();
        if (TextUtils.isEmpty(code)) {
            ToastUtils.show(getApplicationContext(), R.string.wh);
            return false;
        }
        // The whole string must be exactly six ASCII digits, so "12345", "1234567" and "12a456"
        // all fail.
        if (!code.matches("[0-9]{6}")) {
            ToastUtils.show(getApplicationContext(), R.string.wm);
            return false;
        }
        long currTime = System.currentTimeMillis();
        // The gap must be strictly greater than 5000 ms; after a submit at 10000 ms, one at 15000
        // ms is dropped silently and one at 15001 ms is sent.
        if ((currTime - lastSubmitTime) > SEND_INTERVAL_MS) {
            AuthCodeSender.verifyCode(code);
            lastSubmitTime = currTime;
        } else {
            return false;
        }
        return true;
    }

    /** 支持imei的手机需要验证解绑 */
    private void verifyImeiBinding() {
        // Without device auth info nothing is sent and a message is shown.
        final AuthInfo authInfo = AuthUtils.getAuthInfo(this);
        if (authInfo == null) {
            ToastUtils.show(this, R.string.vd);
        } else {
            // The plain identifier is registered first; only on a success code is the encrypted
            // identifier bound to the account, and a null result is ignored.
            UserApi.registerImei(authInfo.getImei(), new HttpCallback() {
                @Override
                public void onSuccess(ResponseResult result) {
                    if (result != null) {
                        if (result.isCode()) {
                            submitImeiBind(authInfo.getEnimei());
                        } else {
                            ToastUtils.show(context, result.getStr());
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
    }

    /**
     * Sends a copy of the cached user with the new encrypted identifier, so the cached user keeps
     * its old value unless the server reports success.
     */
    private void submitImeiBind(final String imei) {
        UserInfo userInfo = UserManager.getUserInfo().copy();
        userInfo.setEnimei(imei);
        UserApi.changeImei(userInfo, new HttpCallback() {
            @Override
            public void onSuccess(ResponseResult result) {
                if (result.isCode()) {
                    // Unlike the request copy, the cached user itself is edited here, so it is
                    // saved directly. The bind count drops by one, for example from 2 to 1.
                    UserInfo newUserInfo = UserManager.getUserInfo();
                    newUserInfo.setEnimei(imei);
                    newUserInfo.setBingCount(newUserInfo.getBingCount() - 1);
                    userManager.saveUser();
                    ToastUtils.show(context, R.string.vi);
                    finish();
                } else {
                    ToastUtils.show(context, result.getStr());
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
    protected void onDestroy() {
        super.onDestroy();
        // The timer is cancelled only while it is still counting; the verifier is cleared in every
        // case, pairing with setVerifier in onCreate.
        if (codeTimer != null && codeTimer.getCounting()) {
            codeTimer.cancel();
            codeTimer = null;
        }
        AuthCodeSender.clearVerifier();
    }

}
