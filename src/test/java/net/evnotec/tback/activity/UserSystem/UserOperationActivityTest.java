/*
 * Runs UserOperationActivity against the stub server held by the ServerRule field. Each case
 * builds the activity with an operation type in its intent, types into one field, clicks the
 * submit view, then waits, because the answer arrives asynchronously. An accepted change is
 * checked twice: on the server's user record and in UserManager's cached info. A refused
 * activation code leaves the activity open and is only announced by speech, so that case connects
 * a TalkBackService first and reads the last spoken text.
 */
package net.evnotec.tback.activity.UserSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;
import net.evnotec.tback.user.UserManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class UserOperationActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * setup() runs the activity through create, start and resume, so both views exist before the
     * text is set. The click is what sends the request, and returning the activity lets the caller
     * wait on it.
     */
    private UserOperationActivity submit(int type, String input) {
        UserOperationActivity a = Robolectric.buildActivity(UserOperationActivity.class,
                new Intent().putExtra(UserOperationActivity.OPERATION_TYPE, type)).setup().get();
        ((EditText) a.findViewById(R.id.fp)).setText(input);
        a.findViewById(R.id.fq).performClick();
        return a;
    }

    @Test
    public void changesNickNameAndQq() {
        StubServer.User u = ServerRule.loggedIn(31, "13500135000");
        UserOperationActivity a = submit(UserOperationActivity.TYPE_NICK_NAME, "小明");
        // Asserting straight after the click would race the request; isFinishing turning true
        // marks the point where the change has been applied.
        ServerRule.await(a::isFinishing);
        assertEquals("小明", u.nickName);
        assertEquals("小明", UserManager.getUserInfo().getNickName());

        // A fresh activity is built for the second operation. It acts on the same logged-in user
        // u, so both fields are read back from one record.
        a = submit(UserOperationActivity.TYPE_QQ, "12345678");
        ServerRule.await(a::isFinishing);
        assertEquals("12345678", u.qq);
        assertEquals("12345678", UserManager.getUserInfo().getQq());
    }

    @Test
    public void activationCodeRefused() {
        // Connecting the service first gives the refusal message a speech engine, which
        // getLastTextToSpeechInstance below depends on.
        TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        // Grants the phone-state permission and gives the shadow TelephonyManager a device id, so
        // the activation request can read an id on this path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        ServerRule.loggedIn(32, "13500135001");
        UserOperationActivity a = submit(UserOperationActivity.TYPE_ACTIVATION_CODE,
                "TATANS0123456789ABCDEF0123456789ABCDEF");
        // Waits for the exact refusal text to be spoken. The asserts below then show that nothing
        // else changed: the user is not VIP and the activity stays open.
        ServerRule.await(() -> "激活码无效".equals(
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText()));
        assertFalse(UserManager.isVip());
        assertFalse(a.isFinishing());
    }
}
