/*
 * Runs the registration and password recovery screen end to end against the stub server, and
 * checks that a failed code send reaches the verifier. The helper walks the screen's three steps
 * and reads the SMS code from the stub outbox. Each test then awaits the screen closing and checks
 * the stub user and the user manager.
 */
package net.evnotec.tback.activity.UserSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.android.tback.R;

import net.evnotec.authentication.AuthUtils;
import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.auth.AuthCodeSender;
import net.evnotec.tback.user.auth.AuthCodeVerifier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class RegisterOrRecoverPsdActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /** Phone, SMS code from the outbox, then the password twice: the screen's three steps. */
    private RegisterOrRecoverPsdActivity fillIn(boolean register, String phone, String password) {
        // The user manager is initialised before the screen opens, so the registration test can
        // check the logged-in user afterwards.
        UserManager.getInstance().init(RuntimeEnvironment.getApplication());
        RegisterOrRecoverPsdActivity a = Robolectric.buildActivity(RegisterOrRecoverPsdActivity.class,
                new Intent().putExtra(LoginActivity.REGISTER_EXTRA, register)).setup().get();
        ((EditText) a.findViewById(R.id.eq)).setText(phone);
        a.findViewById(R.id.er).performClick();
        ServerRule.await(() -> !StubServer.outbox.isEmpty());
        StubServer.Sms sms = StubServer.outbox.get(0);
        assertEquals(phone, sms.mobile);
        // The SMS template number depends on the flow, with one value for registration and another
        // for recovery.
        assertEquals(register ? "T150606060601" : "T150606060604", sms.tNum);
        Matcher m = Pattern.compile("\"code\":(\\d{6})").matcher(sms.content);
        assertTrue(m.find());
        // The code field is filled only after the "code sent" toast ("验证码已发送"), so the screen has
        // finished its send step.
        ServerRule.await(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        ((EditText) a.findViewById(R.id.es)).setText(m.group(1));
        a.findViewById(R.id.et).performClick();
        // Verifying the code reveals the password step, eu.
        assertEquals(View.VISIBLE, a.findViewById(R.id.eu).getVisibility());
        ((EditText) a.findViewById(R.id.ev)).setText(password);
        ((EditText) a.findViewById(R.id.ew)).setText(password);
        a.findViewById(R.id.ex).performClick();
        return a;
    }

    @Test
    public void failedSendReachesTheVerifier() {
        // A one-element array lets the anonymous verifier write a result that the test can poll.
        int[] result = {0};
        AuthCodeSender.setVerifier(new AuthCodeVerifier() {
            @Override
            public void onResult(int r) {
                result[0] = r;
            }
        });
        // Stopping the stub server makes the send fail, so the verifier must receive
        // RESULT_FAILURE.
        StubServer.stop();
        AuthCodeSender.sendAuthCode("13700137000", "T150606060601");
        ServerRule.await(() -> result[0] == AuthCodeVerifier.RESULT_FAILURE);
    }

    @Test
    public void registersWithTheSmsCode() {
        RegisterOrRecoverPsdActivity a = fillIn(true, "13700137000", "abc123");
        ServerRule.await(a::isFinishing);
        StubServer.User u = StubServer.users.get("13700137000");
        // Registration stores the MD5 of the password on the new stub user and logs that user in.
        assertEquals(AuthUtils.md5Hex("abc123".getBytes()), u.passwordMd5);
        assertEquals(u.userId, UserManager.getUserId());
        assertTrue(UserManager.isLogin());
    }

    @Test
    public void recoversThePassword() {
        StubServer.User u = ServerRule.loggedIn(21, "13600136000");
        RegisterOrRecoverPsdActivity a = fillIn(false, u.phone, "xyz789");
        ServerRule.await(a::isFinishing);
        // Recovery replaces the stored hash and then sends the user to the login screen.
        assertEquals(AuthUtils.md5Hex("xyz789".getBytes()), u.passwordMd5);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}
