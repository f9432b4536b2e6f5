/*
 * Keeps a process-wide static list of activities that callers add and remove themselves, so the
 * list holds only what was pushed. finishAllActivities finishes and clears the list unless
 * App.keepActivities is set. isAppInBackground uses ActivityManager's process list to check
 * whether this app's process is in the foreground.
 */
package net.evnotec.tback.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import com.android.talkback.App;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用内Activity管理，管理所有的Activity的堆栈调用
 */
public class ActivityStack {
    private static List<Activity> activityStack = new ArrayList<Activity>();
    public static final int LEVEL_1 = 1;
    public static final int LEVEL_2 = 2;
    public static final int LEVEL_3 = 3;
    public static final int LEVEL_4 = 4;
    public static final int LEVEL_5 = 5;
    public static final int LEVEL_6 = 6;
    public static final int LEVEL_7 = 7;

    /**
     * 向堆栈里面添加Activity
     *
     * @param activity activity实例
     */
    public static void pushActivity(Activity activity) {
        // Creates the list again if it is null, so pushing always succeeds; removeActivity and the
        // other methods use the list without this check.
        if (activityStack == null) {
            activityStack = new ArrayList<>();
        }
        activityStack.add(activity);
    }

    /**
     * 将activity从堆栈中移除
     *
     * @param activity activity实例
     */
    public static void removeActivity(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * 堆栈里面是否有Activity
     */
    public static boolean hasActivities() {
        boolean hasActivities;
        if (activityStack.size() > 0) {
            hasActivities = true;
        } else {
            hasActivities = false;
        }
        return hasActivities;
    }


    /**
     * 全部Activity finish，清楚堆栈里面所有的Activity
     */
    public static void finishAllActivities() {
        if (activityStack.isEmpty() || App.keepActivities) {
            return;
        }
        // Runs from the last pushed activity down to index 0, so remove(i) never shifts an entry
        // that is still waiting to be finished.
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            activityStack.get(i).finish();
            activityStack.remove(i);
        }
    }

    /**
     * 判断是否程序在后台
     */
    public static boolean isAppInBackground(Context context) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager
                .getRunningAppProcesses();
        boolean inBackground = false;
        // Only the process named exactly like the package counts. Any importance other than
        // IMPORTANCE_FOREGROUND means background, and if no such process is listed the result
        // stays false.
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    inBackground = true;
                } else {
                    inBackground = false;
                }
                break;
            }
        }
        return inBackground;
    }
}
