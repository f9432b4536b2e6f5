/*
 * Drives the screen that changes the phone or the device identifier bound to an account, against
 * the stub server. Each flow sends an SMS code, reads it from the stub outbox, types it back and
 * confirms. Results are checked on the stub user, on the user manager and on the user file read
 * back from disk.
 */
package net.evnotec.tback.activity.UserSystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import net.evnotec.authentication.AuthUtils;
import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.bean.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.time.Duration;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ModifyBindInfoActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    /**
     * The boolean extra selects the identifier flow when true and the phone flow when false.
     */
    private ModifyBindInfoActivity open(boolean imei) {
        return Robolectric.buildActivity(ModifyBindInfoActivity.class,
                new Intent().putExtra(ModifyBindInfoActivity.EXTRA_IS_INFO_IMEI, imei)).setup().get();
    }

    /** Waits for the n-th text message and the screen's "sent" toast, and gives its code. */
    private String code(int n) {
        // Waits for both the n-th message in the outbox and a toast count above n, so the screen
        // has reacted to the send before its code field is filled. The code is the six digits
        // after "code": in the message body.
        ServerRule.await(() -> StubServer.outbox.size() > n && ShadowToast.shownToastCount() > n);
        Matcher m = Pattern.compile("\"code\":(\\d{6})").matcher(StubServer.outbox.get(n).content);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void changesThePhoneAfterCodesToTheOldAndTheNewPhone() throws Exception {
        StubServer.User u = ServerRule.loggedIn(41, "13400134000");
        ModifyBindInfoActivity a = open(false);
        // m6 starts the change, and lt sends a code to the current phone.
        a.findViewById(R.id.m6).performClick();
        a.findViewById(R.id.lt).performClick();
        ((EditText) a.findViewById(R.id.lu)).setText(code(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121)); // the first countdown ends
        a.findViewById(R.id.lv).performClick();
        // The new-phone field is awaited because it only appears after the tap on lv, once the
        // first code has been entered.
        ServerRule.await(() -> a.findViewById(R.id.lp) != null);
        ((EditText) a.findViewById(R.id.lp)).setText("13300133000");
        a.findViewById(R.id.lq).performClick();
        ((EditText) a.findViewById(R.id.lr)).setText(code(1));
        assertFalse(a.findViewById(R.id.lq).isClickable()); // the new phone's send button counts down
        assertEquals("13300133000", StubServer.outbox.get(1).mobile);
        Thread.sleep(5100); // the screen takes one code every five seconds
        a.findViewById(R.id.ls).performClick();
        ServerRule.await(a::isFinishing);
        // The change must reach the server's user, the in-memory user and the saved file, and the
        // session must stay logged in.
        assertEquals("13300133000", u.phone);
        assertEquals("13300133000", UserManager.getUserInfo().getPhone());
        assertTrue(UserManager.isLogin());
        assertTrue(saved().isLogin());
    }

    /** The user as its file holds it. */
    private static UserInfo saved() throws Exception {
        // The file location comes from the user manager's private userFile field. The stored
        // object is deserialised and then passed through decryptUser.
        File file = ReflectionHelpers.getField(UserManager.getInstance(), "userFile");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return UserManager.getInstance().decryptUser((UserInfo) in.readObject());
        }
    }

    @Test
    public void vipRebindIsSavedAndShown() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permission and device id let the screen read "861234567890123" as the identifier to
        // bind.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        StubServer.User u = ServerRule.loggedIn(43, "13400134002");
        // An end time one day ahead (86400000 ms) is set on the stub user, and the local user is
        // updated with the same end time before the screen opens.
        u.endTime = System.currentTimeMillis() + 86400000L;
        UserManager.getInstance().updateUser(new UserInfo(43, u.phone, u.passwordMd5, null, null,
                new Date(u.endTime), null, null, true, 1));
        ModifyBindInfoActivity a = open(true);
        a.findViewById(R.id.m6).performClick();
        a.findViewById(R.id.lt).performClick();
        ((EditText) a.findViewById(R.id.lu)).setText(code(0));
        a.findViewById(R.id.lv).performClick();
        ServerRule.await(a::isFinishing);
        assertEquals(0, u.bingCount);
        // The saved identifier is stored encrypted, so it is decrypted before comparing. The bind
        // count stays 0 on both the server and the file.
        assertEquals("861234567890123", AuthUtils.decryptImei(saved().getEnimei()));
        assertEquals(0, saved().getBingCount());

        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Both the user info screen and a reopened bind screen show the new identifier.
        assertEquals("861234567890123", text(info.findViewById(R.id.fk)));
        assertEquals("861234567890123", text(open(true).findViewById(R.id.m5)));
    }

    /** A labelled text's value. */
    private static String text(TextView view) {
        // Takes the part after the full-width colon. A text without that colon makes index 1
        // throw.
        return view.getText().toString().split("：")[1];
    }

    @Test
    public void imeiRebindRefusedWithoutVip() {
        // The service is connected so that the refusal is spoken and can be read back from the
        // speech shadow.
        TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        ServerRule.loggedIn(42, "13400134001");
        ModifyBindInfoActivity a = open(true);
        a.findViewById(R.id.m6).performClick();
        assertEquals(a.getString(R.string.vn),
                shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // This user has no end time set, and after the tap on m6 the lt view is absent, so no code
        // can be sent.
        assertNull(a.findViewById(R.id.lt));
    }
}
