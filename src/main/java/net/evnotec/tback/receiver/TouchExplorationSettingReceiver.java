/*
 * Lets a fixed set of packages switch touch exploration on or off by broadcast and marks Agency
 * active or inactive to match. The sender's package is read from the EXTRA_PACKAGE_NAME extra in
 * the intent; the system does not fill it in. Broadcasts naming any other package, or none, are
 * ignored.
 */
package net.evnotec.tback.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.Agency;

import java.util.ArrayList;
import java.util.List;

public class TouchExplorationSettingReceiver extends BroadcastReceiver {

    public static final String ACTION_TOUCH_EXPLORATION_START = "net.evnotec.talkback.action_touch_exploration_start";
    public static final String ACTION_TOUCH_EXPLORATION_STOP = "net.evnotec.talkback.action_touch_exploration_stop";

    private TalkBackService talkbackService;
    private Agency agency;

    /**
     * Exact string matches; filled once when the class loads.
     */
    private static final List<String> ALLOWED_PACKAGES = new ArrayList<>();

    static {
        ALLOWED_PACKAGES.add("com.czy.ui");
        ALLOWED_PACKAGES.add("com.amone.legend");
        ALLOWED_PACKAGES.add("net.evnotec.fruitfest");
        ALLOWED_PACKAGES.add("com.shouchuang.pyqp");
        ALLOWED_PACKAGES.add("com.shouchuang.fairyland");
    }

    public TouchExplorationSettingReceiver(TalkBackService talkbackService) {
        this.talkbackService = talkbackService;
        this.agency = Agency.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
        // A null or unlisted package ends handling before the action is looked at.
        if (packageName == null || !ALLOWED_PACKAGES.contains(packageName)) {
            return;
        }
        String action = intent.getAction();
        // TextUtils.equals tolerates a null action, which matches neither constant and changes
        // nothing.
        if (TextUtils.equals(action, ACTION_TOUCH_EXPLORATION_START)) {
            talkbackService.enableTouchExploration();
            agency.setActive(true);
        } else if (TextUtils.equals(action, ACTION_TOUCH_EXPLORATION_STOP)) {
            talkbackService.disableTouchExploration();
            agency.setActive(false);
        }
    }
}
