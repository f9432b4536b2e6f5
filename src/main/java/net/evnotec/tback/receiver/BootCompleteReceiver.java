/*
 * Responds to any broadcast it receives; the action is not checked. If TalkBackService is not
 * running and the auto-start preference is set, it opens HomePageActivity, at most once per
 * process. If the service is running, it opens KeepLiveActivity when both its preference and
 * DeviceUtils.shouldKeepAlive agree. The static launched flag is set on every call, so only the
 * first broadcast in a process can open the home page.
 */
package net.evnotec.tback.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.tback.R;
import com.android.utils.DeviceUtils;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.activity.HomePageActivity;
import net.evnotec.tback.activity.KeepLiveActivity;

public class BootCompleteReceiver extends BroadcastReceiver {

    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    /**
     * Static, so it lives as long as the process and returns to false only when the process
     * restarts.
     */
    public static boolean launched = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        TalkBackService service = TalkBackService.getInstance();
        if (service == null) {
            SharedPreferences sharedPreferences = SharedPrefUtils.getSharedPreferences(context);
            boolean autoStart = SharedPrefUtils.getBooleanPref(sharedPreferences, context.getResources(),
                    R.string.a9_, R.bool.a1);
            if (!launched && autoStart) {
                Intent mainIntent = new Intent(context, HomePageActivity.class);
                // NEW_TASK is required because a receiver's context is not an activity.
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(mainIntent);
            }
        } else {
            SharedPreferences sharedPreferences = SharedPrefUtils.getSharedPreferences(context);
            // Uses a different preference key and default than the branch above.
            boolean autoStart = SharedPrefUtils.getBooleanPref(sharedPreferences, context.getResources(),
                    R.string.a94, R.bool.i)
                    && DeviceUtils.shouldKeepAlive();
            if (autoStart) {
                // Any failure to start the activity is ignored, and launched is still set below.
                try {
                    context.startActivity(new Intent(context, KeepLiveActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (Exception e) {
                }
            }
        }
        launched = true;
    }
}
