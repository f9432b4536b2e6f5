/*
 * Decides whether to offer an update from three values that VersionChecker stored: the release
 * URL, its version code and its name. A dialog appears only when a URL exists and the stored code
 * is above the installed one. Its positive button opens the URL in whichever app handles it.
 * Nothing here fetches data.
 */
package net.evnotec.tback.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.android.utils.SharedPrefUtils;

/** Offers the latest release that VersionChecker found, when it is newer than the installed one. */
public class UpdateManager {

    private final Context context;

    public UpdateManager(Context context) {
        this.context = context;
    }

    /**
     * Shows the offer when a newer release is known; otherwise, unless {@code quiet}, says that
     * the app is up to date.
     */
    public void checkUpdate(boolean quiet) {
        SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(context);
        final String url = prefs.getString(VersionChecker.KEY_URL, null);
        // Example: a stored code of 12 with 12 installed shows no dialog, while 13 shows one. With
        // no stored code, the default 0 never wins; if the installed code cannot be read it counts
        // as 0, so any positive stored code shows the dialog.
        if (url == null || prefs.getInt(VersionChecker.KEY_CODE, 0) <= installedVersionCode()) {
            if (!quiet) {
                ToastUtils.show(context, "已是最新版本");
            }
            return;
        }
        // AlertDialog.Builder needs a context that can host windows, normally an Activity; an
        // application context cannot show it.
        new AlertDialog.Builder(context)
                .setTitle("发现新版本")
                .setMessage("新版本：" + prefs.getString(VersionChecker.KEY_NAME, ""))
                .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a non-Activity
                        // context; url is final so the listener can capture it.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private int installedVersionCode() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
