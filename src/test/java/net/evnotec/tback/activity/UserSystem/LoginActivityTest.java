/*
 * Logs in through the login screen against a stub server supplied by a JUnit rule. Setup registers
 * one stub user with id 11 and the MD5 of the password "abc123", initialises the user manager and
 * opens the screen. The helper fills the phone and password fields and taps the login button.
 */
package net.evnotec.tback.activity.UserSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.android.tback.R;

import net.evnotec.authentication.AuthUtils;
import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;
import net.evnotec.tback.user.UserManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    private LoginActivity activity;

    @Before
    public void setUp() {
        StubServer.User u = new StubServer.User();
        u.userId = 11;
        u.phone = "13800138000";
        u.passwordMd5 = AuthUtils.md5Hex("abc123".getBytes());
        StubServer.users.put(u.phone, u);
        UserManager.getInstance().init(RuntimeEnvironment.getApplication());
        activity = Robolectric.setupActivity(LoginActivity.class);
    }

    private void login(String phone, String password) {
        ((EditText) activity.findViewById(R.id.dz)).setText(phone);
        ((EditText) activity.findViewById(R.id.e0)).setText(password);
        activity.findViewById(R.id.e1).performClick();
    }

    @Test
    public void logsIn() {
        login("13800138000", "abc123");
        // Login completes on a server round trip, so the test polls until the user manager reports
        // a session. It then checks the success toast, the user id taken from the stub and that
        // the screen closes.
        ServerRule.await(() -> UserManager.isLogin());
        assertEquals("登陆成功", ShadowToast.getTextOfLatestToast());
        assertEquals(11, UserManager.getUserId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordAndEmptyPhoneRefused() {
        // An empty phone is refused before any request, so its toast is checked at once. The wrong
        // password is refused by the server, so that toast is awaited.
        login("", "abc123");
        assertEquals(activity.getString(R.string.empty_phone_number), ShadowToast.getTextOfLatestToast());
        login("13800138000", "xyz789");
        ServerRule.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(false, UserManager.isLogin());
    }
}
