/*
 * Stores the last authorization time in a private preferences file through a process-wide
 * singleton. updateTimestamp writes it, and clearAuthorization wipes the file.
 */
package net.evnotec.authentication;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the time of the last VIP authorization (a payment) on the device; logout clears it.
 */
public class AuthManager {
    private static final String PREFS = "authorization";
    private static final String KEY_TIMESTAMP = "timestamp";
    /**
     * Built on first getInstance; later calls ignore their context argument.
     */
    private static AuthManager instance;

    private final SharedPreferences prefs;

    private AuthManager(Context context) {
        // The application context is kept, so the singleton does not hold an Activity that is
        // passed in.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthManager(context);
        }
        return instance;
    }

    public void updateTimestamp(long timestamp) {
        prefs.edit().putLong(KEY_TIMESTAMP, timestamp).apply();
    }

    public void clearAuthorization() {
        // Clears every key in the "authorization" file, not only the timestamp; apply writes to
        // disk asynchronously.
        prefs.edit().clear().apply();
    }
}
