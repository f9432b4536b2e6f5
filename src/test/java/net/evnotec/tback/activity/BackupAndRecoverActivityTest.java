/*
 * Round-trips one preference through BackupAndRecoverActivity for user 81. R.id.da uploads the
 * settings to StubServer, and the stored content must name the key. R.id.db restores them, once
 * while the server runs and once after it is stopped, when the value has to come back without the
 * server.
 */
package net.evnotec.tback.activity;

import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.android.tback.R;
import com.android.utils.SharedPrefUtils;

import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupAndRecoverActivityTest {
    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void backupThenRestoreThroughTheServerAndOfflineFromTheLocalFile() {
        String key = "sp_key_engine_speed_type";
        ServerRule.loggedIn(81, "12900129000");
        SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(RuntimeEnvironment.getApplication());
        // commit writes synchronously, so the value is stored before the activity reads the
        // settings.
        prefs.edit().putInt(key, 3).commit();
        BackupAndRecoverActivity a = Robolectric.setupActivity(BackupAndRecoverActivity.class);
        a.findViewById(R.id.da).performClick();
        ServerRule.await(() -> StubServer.settings.containsKey(81));
        assertTrue(StubServer.settings.get(81).getString("content").contains(key));

        // Resetting to 0 before each restore means the await can only succeed if the backed-up 3
        // comes back.
        prefs.edit().putInt(key, 0).commit();
        a.findViewById(R.id.db).performClick();
        ServerRule.await(() -> prefs.getInt(key, 0) == 3);

        // With the server gone, the second restore must still return 3 from what the earlier
        // backup left on the device.
        StubServer.stop();
        prefs.edit().putInt(key, 0).commit();
        a.findViewById(R.id.db).performClick();
        ServerRule.await(() -> prefs.getInt(key, 0) == 3);
    }
}
