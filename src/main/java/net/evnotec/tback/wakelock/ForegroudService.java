/*
 * Runs a started, unbound service that puts itself in the foreground with an ongoing notification
 * as soon as it is created. It removes that notification when destroyed. START_STICKY asks the
 * system to recreate the service after its process is killed, and onCreate then repeats the
 * foreground setup.
 */
package net.evnotec.tback.wakelock;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.android.tback.R;

/**
 * Keeps the app's process in the foreground with an ongoing notification while it runs.
 */
public class ForegroudService extends Service {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "foreground";

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Notification.Builder builder;
        // Notification channels exist from API 26. There the channel must be created before
        // building with its id, and creating it again with the same id only updates it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.app_name))
                .setOngoing(true);
        // Done in onCreate, so it runs once per instance, before any onStartCommand.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // true removes the notification together with the foreground state.
        stopForeground(true);
        super.onDestroy();
    }
}
