/*
 * JUnit rule that, around each test, starts StubServer on a free port, publishes its address in
 * the evnotec.server system property, initialises EvnotecHttpClient and clears the static login
 * flag. After the test it stops the server and removes the property. Tests call the static helpers
 * from inside the test body. loggedIn puts an account in StubServer.users and mirrors it into
 * UserManager. await pumps the main looper until a condition, usually one set by a server reply,
 * becomes true.
 */
package net.evnotec.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.evnotec.authentication.AuthUtils;
import net.evnotec.http.EvnotecHttpClient;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.bean.UserInfo;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts the server stand-in for a test and points the app at it, as HomePageActivity's start does. */
public class ServerRule extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        // start(0) returns the address string that goes into the property, and the property is set
        // before EvnotecHttpClient.init runs.
        System.setProperty("evnotec.server", StubServer.start(0));
        EvnotecHttpClient.init(RuntimeEnvironment.getApplication());
        UserManager.setLogin(false); // the user is static state: each test starts logged out
    }

    @Override
    protected void after() {
        StubServer.stop();
        System.clearProperty("evnotec.server");
    }

    /** An account (password abc123) on the server, logged in on the device as LoginActivity leaves it. */
    public static StubServer.User loggedIn(int userId, String phone) {
        StubServer.User u = new StubServer.User();
        u.userId = userId;
        u.phone = phone;
        // Only the MD5 hex of the password is kept, and the same value goes into the device's
        // UserInfo, so both sides hold the same password hash.
        u.passwordMd5 = AuthUtils.md5Hex("abc123".getBytes());
        // Accounts are keyed by phone, so a second call with the same phone replaces the earlier
        // account.
        StubServer.users.put(phone, u);
        UserManager.getInstance().init(RuntimeEnvironment.getApplication());
        UserManager.getInstance().updateUser(
                new UserInfo(userId, phone, u.passwordMd5, null, null, null, null, null, true));
        UserManager.setLogin(true);
        return u;
    }

    /** Runs the main looper until the condition holds (answers arrive from a worker thread). */
    public static void await(BooleanSupplier condition) {
        // At most 250 rounds with a 20 ms sleep each, about five seconds in all. Every round idles
        // the main looper so callbacks posted there by the worker thread get to run.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One last idle and check catches a reply that landed during the final sleep, before the
        // timeout is reported.
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
