/*
 * Login screen. The first button reads the phone and password, hashes the password to MD5 hex and
 * sends it through UserApi.loginOrRegister. The other two buttons open
 * RegisterOrRecoverPsdActivity with REGISTER_EXTRA set to true or false and close this screen. On
 * success the returned user is marked logged in and stored through UserManager, and the activity
 * finishes. It returns RESULT_OK when it was started with the third_part_login extra. Server
 * messages are shown as toasts.
 */
package net.evnotec.tback.activity.UserSystem;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.tback.R;

import net.evnotec.authentication.AuthUtils;
import net.evnotec.tback.util.ToastUtils;
import net.evnotec.tback.user.UserCallback;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.UserSystemBasicActivity;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.user.util.InputValidator;
import net.evnotec.tback.user.util.UserApi;

public class LoginActivity extends UserSystemBasicActivity implements View.OnClickListener {

    /**
     * Boolean extra passed to RegisterOrRecoverPsdActivity; this class sends true from the
     * register button and false from the recover button.
     */
    public static final String REGISTER_EXTRA = "intent_register";
    private EditText phoneInput;
    private EditText passwordInput;
    private InputValidator loginValidator;

    /**
     * Read from the third_part_login intent extra; when true, a successful login sets RESULT_OK
     * for the caller.
     */
    private boolean thirdPartLogin = false;

    private boolean thirdPartLoginDone = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a_);
        setup();
        // Built after setup(), but clicks can only arrive once onCreate has returned, so it is
        // ready before login runs.
        loginValidator = new InputValidator(context);
        if (getIntent() != null) {
            thirdPartLogin = getIntent().getBooleanExtra("third_part_login", false);
        }
    }

    @Override
    protected void setup() {
        TextView textTitle = findViewById(R.id.e4);
        textTitle.setText(R.string.a17);

        phoneInput = findViewById(R.id.dz);
        passwordInput = findViewById(R.id.e0);

        findViewById(R.id.e1).setOnClickListener(this);
        findViewById(R.id.e2).setOnClickListener(this);
        findViewById(R.id.e3).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.e1: {
                login();
                break;
            }
            case R.id.e2: {
                Intent intent = new Intent(context, RegisterOrRecoverPsdActivity.class);
                intent.putExtra(REGISTER_EXTRA, true);
                startActivity(intent);
                // Finishing removes the login screen from the back stack, so leaving the next
                // screen does not return here.
                finish();
                break;
            }
            case R.id.e3: {
                Intent intent = new Intent(context, RegisterOrRecoverPsdActivity.class);
                intent.putExtra(REGISTER_EXTRA, false);
                startActivity(intent);
                finish();
                break;
            }
        }
    }

    private void login() {
        String phone = phoneInput.getText().toString();
        String password = passwordInput.getText().toString();

        if (!loginValidator.validatePhoneNumber(phone) || loginValidator.validatePassword(password)) {
            return;
        }

        // Only the MD5 hex digest of the password bytes, in the platform default charset, is sent
        // and compared.
        String md5Password = AuthUtils.md5Hex(password.getBytes());

        final UserInfo userInfo = new UserInfo(phone, md5Password);
        UserManager.getInstance();
        UserInfo curUser = UserManager.getUserInfo();
        // If a user is already cached under the same phone with a different hash, the attempt
        // stops here with a toast and no request is made. Having no cached user, or a different
        // phone, goes on to the server.
        if (curUser != null && TextUtils.equals(curUser.getPhone(), userInfo.getPhone()) && !userInfo.getEnpassword().equals(curUser.getEnpassword())) {
            ToastUtils.show(context, R.string.a_3);
            return;
        }

        UserApi.loginOrRegister(userInfo, true, new UserCallback() {
            @Override
            public void onUserInfo(UserInfo loggedInUser) {
                UserManager userManager = UserManager.getInstance();
                // The returned user and UserManager's static login flag are both set before
                // updateUser and saveUser, so the saved record is marked logged in.
                loggedInUser.setLogin(true);
                UserManager.setLogin(true);
                userManager.updateUser(loggedInUser);
                userManager.saveUser();

                ToastUtils.show(context, "登陆成功");
                if (thirdPartLogin) {
                    setResult(Activity.RESULT_OK);
                    thirdPartLoginDone = true;
                }
                finish();
            }

            @Override
            public void onMessage(String message) {
                // A null or empty message falls back to a generic error text.
                String msg = TextUtils.isEmpty(message) ? "访问出错" : message;
                ToastUtils.show(context, msg);
            }
        });
    }
}
