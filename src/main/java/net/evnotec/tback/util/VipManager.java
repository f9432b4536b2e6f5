/*
 * A process-wide singleton that answers the paid-feature check from UserManager and, when asked,
 * speaks a notice through TalkBackBridge as reading pauses or resumes.
 */
package net.evnotec.tback.util;

import android.content.Context;

import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.user.UserManager;

/**
 * The paid features' gate, and the notices when the screen reader's own reading pauses for a
 * screen that reads by itself.
 */
public class VipManager {

    private static VipManager instance;

    /**
     * Synchronized so two threads cannot create two instances; the context argument is not used.
     */
    public static synchronized VipManager getInstance(Context context) {
        if (instance == null) {
            instance = new VipManager();
        }
        return instance;
    }

    /** Only a logged-in VIP user is authorized. */
    public boolean isAuthorized() {
        return UserManager.isVip();
    }

    public void onTalkBackPaused(boolean announce) {
        // With announce false nothing is spoken; nothing here changes the reading state itself.
        if (announce) {
            TalkBackBridge.speak("读屏已暂停");
        }
    }

    public void onTalkBackResumed(boolean announce) {
        if (announce) {
            TalkBackBridge.speak("读屏已恢复");
        }
    }
}
