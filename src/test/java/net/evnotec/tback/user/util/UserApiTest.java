package net.evnotec.tback.user.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import net.evnotec.authentication.AuthUtils;
import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;
import net.evnotec.tback.user.UserCallback;
import net.evnotec.tback.user.auth.AuthCodeSender;
import net.evnotec.tback.user.auth.AuthCodeVerifier;
import net.evnotec.tback.user.bean.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The account calls as the user screens make them, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserApiTest {
    @Rule
    public ServerRule server = new ServerRule();

    private final List<Object> answers = new ArrayList<>();

    private final UserCallback userCallback = new UserCallback() {
        @Override
        public void onMessage(String message) {
            answers.add(message);
        }

        @Override
        public void onUserInfo(UserInfo info) {
            answers.add(info);
        }
    };

    private Object next() {
        ServerRule.await(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    @Test
    public void registerWithSmsCodeThenLogin() {
        AuthCodeSender.setVerifier(new AuthCodeVerifier() {
            @Override
            public void onResult(int result) {
                answers.add(result);
            }
        });
        AuthCodeSender.sendAuthCode("13800138000", "T150606060601");
        assertEquals(AuthCodeVerifier.RESULT_SUCCESS, next());
        Matcher m = Pattern.compile("\"code\":(\\d{6})").matcher(StubServer.outbox.get(0).content);
        assertTrue(m.find());
        AuthCodeSender.verifyCode(m.group(1));
        assertEquals(AuthCodeVerifier.RESULT_MATCH, next());

        String md5 = AuthUtils.md5Hex("abc123".getBytes());
        UserApi.loginOrRegister(new UserInfo("13800138000", md5), false, userCallback);
        UserInfo registered = (UserInfo) next();
        assertEquals(md5, registered.getEnpassword());
        assertEquals(md5, StubServer.users.get("13800138000").passwordMd5);

        UserApi.loginOrRegister(new UserInfo("13800138000", AuthUtils.md5Hex("wrong1".getBytes())), true, userCallback);
        assertEquals("密码错误", next());
        UserApi.loginOrRegister(new UserInfo("13800138000", md5), true, userCallback);
        assertEquals(registered.getUserId(), ((UserInfo) next()).getUserId());
    }

    @Test
    public void activationCodeRefused() {
        StubServer.User u = new StubServer.User();
        u.userId = 7;
        u.phone = "13900139000";
        StubServer.users.put(u.phone, u);
        UserInfo info = new UserInfo(7, u.phone, null, null, null, 0);
        HttpCallback callback = new HttpCallback() {
            @Override
            public void onSuccess(ResponseResult r) {
                answers.add(r);
            }

            @Override
            public void onError(ErrorInfo e) {
                answers.add(e.getMessage());
            }
        };
        UserApi.activateCode(info, "123456789012345", "TATANS0123456789ABCDEF0123456789ABCDEF", callback);
        ResponseResult r = (ResponseResult) next();
        assertEquals(false, r.isCode());
        assertEquals("激活码无效", r.getStr());
    }
}
