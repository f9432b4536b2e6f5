package net.evnotec.server;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.evnotec.http.EvnotecHttpClient;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts the server stand-in for a test and points the app at it, as HomePageActivity's start does. */
public class ServerRule extends ExternalResource {

    @Override
    protected void before() throws Throwable {
        System.setProperty("evnotec.server", StubServer.start(0));
        EvnotecHttpClient.init(RuntimeEnvironment.getApplication());
    }

    @Override
    protected void after() {
        StubServer.stop();
        System.clearProperty("evnotec.server");
    }

    /** Runs the main looper until the condition holds (answers arrive from a worker thread). */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
