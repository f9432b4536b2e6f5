/*
 * Keeps a single shared object that caches feedback settings read from shared preferences when it
 * is built, and keeps them current through a change listener it registers on those preferences. It
 * also holds the browse-mode value, which the next and previous methods step through, and the
 * controllers that other code hands in later through setters. init must run before getInstance.
 * When systemUiKeyEnabled is true, onAccessibilityEvent checks at the end of each
 * touch-exploration gesture whether the cursor rests on a system UI navigation button, and if so
 * passes it to the accessibility controller.
 */
package net.evnotec.tback;

import android.content.SharedPreferences;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityEvent;

import com.android.talkback.ClipboardHelper;
import com.android.talkback.ContextMenuItem;
import com.android.talkback.feedback.GuidePostModeController;
import com.android.talkback.controller.AccessibilityController;
import com.android.talkback.controller.NavigationModeController;
import com.android.tback.R;
import com.android.utils.NodeUtils;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;

import java.util.List;

import net.evnotec.tback.util.PreferenceHelper;

public class Agency {
    /**
     * Set only by the first init call and never cleared, so a later init with a different service
     * has no effect.
     */
    private static Agency instance;

    /**
     * The values are not in declaration order: split is 2 and vertical is 3. The stepping methods
     * rely on 0, 1 and 2 being contiguous. The values match DeviceConfig's MODE_* constants.
     */
    public static final int BROWSE_DEFAULT = 0;
    public static final int BROWSE_LIST = 1;
    public static final int BROWSE_VERTICAL = 3;
    public static final int BROWSE_SPLIT = 2;
    /**
     * BROWSE_NONE shares the value 0 with BROWSE_DEFAULT. TRANSLATE_API_PAID is the stored
     * translation service value (the paid one) that isPaidTranslateApi checks for.
     */
    private static final int BROWSE_NONE = 0;
    private static final int TRANSLATE_API_PAID = 1;

    private TalkBackService talkbackService;


    /**
     * The constructor overwrites these initial values with stored preferences. The defaults that
     * take effect are the resource booleans and the literal defaults passed there.
     */
    private boolean notificationSpeak = false;
    private boolean promptEnabled = true;

    //设置 QQ自动朗读
    private boolean qqAutoSpeak = true;
    //设置 微信自动朗读
    private boolean weChatAutoSpeak = true;
    /**
     * A raw int that is only passed out through its getter; no value is interpreted in this class.
     */
    private int speakingNotificationType;
    /**
     * Has no getter; its only use is to gate onAccessibilityEvent.
     */
    private boolean systemUiKeyEnabled = false;
    private boolean hintEnabled = true;
    /**
     * Only ever compared against TRANSLATE_API_PAID.
     */
    private int translateApi = 0;

    private boolean overlayEnabled = true;

    private boolean ignoreEnabled = false;
    /**
     * Keyed by mode value and filled once in the constructor. SparseArray.get returns null for a
     * value with no entry, such as one outside 0..3 stored through setBrowseMode.
     */
    private final SparseArray<String> browseModeNames = new SparseArray<>();
    /**
     * Changed by the stepping methods and by setBrowseMode. It is independent of the navigation
     * controller's mode, which isBrowsing reads instead.
     */
    private int browseMode = BROWSE_DEFAULT;
    private boolean busy = false;
    private ClipboardHelper clipboardHelper;
    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly. A listener
     * created inline could be garbage-collected and stop receiving changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            onPreferenceChanged(sharedPreferences, key);
        }
    };
    /**
     * These three controllers are null until their setters run. Only setNavigationMode and
     * getNavigationMode check for that.
     */
    private AccessibilityController accessibilityController;
    private boolean active = true;
    private GuidePostModeController guidePostModeController;
    private NavigationModeController navigationModeController;

    /**
     * The listener is registered here and never unregistered, because the field is private and
     * nothing in this class removes it. The singleton therefore follows preference changes for as
     * long as it exists.
     */
    private Agency(TalkBackService service) {
        this.talkbackService = service;
        SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(service);
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        // The defaults read here must stay equal to the ones onPreferenceChanged uses, or a field
        // could take a different fallback after a change than at startup.
        notificationSpeak = SharedPrefUtils.getBooleanPref(prefs, talkbackService.getResources(), R.string.a8t, R.bool.n);
        promptEnabled = SharedPrefUtils.getBooleanPref(prefs, talkbackService.getResources(), R.string.a9d, R.bool.l);
        systemUiKeyEnabled = SharedPrefUtils.getBooleanPref(prefs, talkbackService.getResources(), R.string.a51, R.bool.i);
        // These keys are read through PreferenceHelper with literal names. They are refreshed only
        // when the listener registered on prefs reports a change to the same literal key.
        speakingNotificationType = PreferenceHelper.getInt(service, "sp_key_speaking_notification_speaking_type", 0);
        qqAutoSpeak = PreferenceHelper.getBoolean(service, "sp_key_auto_speaking_qq", true);
        weChatAutoSpeak = PreferenceHelper.getBoolean(talkbackService, "sp_key_auto_speaking_weichat", true);
        overlayEnabled = SharedPrefUtils.getBooleanPref(prefs, service.getResources(), R.string.a6z, R.bool.k);
        // ignoreEnabled falls back to the same default resource, R.bool.k, as overlayEnabled.
        ignoreEnabled = SharedPrefUtils.getBooleanPref(prefs, service.getResources(), R.string.a9l, R.bool.k);
        hintEnabled = SharedPrefUtils.getBooleanPref(prefs, service.getResources(), R.string.a6l, R.bool.j);
        // The translation service key comes from a string resource, not a literal.
        // onPreferenceChanged must compare against the same resource string.
        translateApi = PreferenceHelper.getInt(service, service.getString(R.string.a9f), 0);
        initBrowseModeNames();
    }

    /**
     * Every mode value gets a name, including BROWSE_VERTICAL, which stepping forward or back from
     * 0..2 never reaches.
     */
    private void initBrowseModeNames() {
        browseModeNames.put(BROWSE_DEFAULT, "默认");
        browseModeNames.put(BROWSE_LIST, "列表浏览");
        browseModeNames.put(BROWSE_VERTICAL, "垂直浏览");
        browseModeNames.put(BROWSE_SPLIT, "拆分浏览");
    }

    /**
     * Throws a RuntimeException instead of building the instance, because construction needs the
     * service that only init receives.
     */
    public static Agency getInstance() {
        if (instance == null) {
            throw new RuntimeException("Agency is not initialized,please call init() method first");
        }
        return instance;
    }

    /**
     * Only the first call builds the instance; any later call returns without using its argument.
     */
    public static void init(TalkBackService service) {
        if (instance == null) {
            instance = new Agency(service);
        }
    }

    public void setNavigationModeController(NavigationModeController navigationModeController) {
        this.navigationModeController = navigationModeController;
    }

    public void setAccessibilityController(AccessibilityController controller) {
        this.accessibilityController = controller;
    }

    public void setGuidePostModeController(GuidePostModeController guidePostModeController) {
        this.guidePostModeController = guidePostModeController;
    }

    /**
     * Does nothing until setNavigationModeController has supplied a controller.
     */
    public void setNavigationMode(ContextMenuItem navigationMode) {
        if (navigationModeController != null) {
            navigationModeController.setNavigationMode(navigationMode);
        }
    }

    /**
     * Requires setGuidePostModeController to have been called first.
     */
    public void interruptFeedback() {
        guidePostModeController.resetModeFlags();
    }

    /**
     * Falls back to ContextMenuItem.CHARACTER while no navigation controller has been set.
     */
    public ContextMenuItem getNavigationMode() {
        return navigationModeController != null ? navigationModeController.getNavigationMode() : ContextMenuItem.CHARACTER;
    }

    public void setClipboardHelper(ClipboardHelper clipboardHelper) {
        this.clipboardHelper = clipboardHelper;
    }

    public ClipboardHelper getClipboardHelper() {
        return this.clipboardHelper;
    }

    /**
     * Only stored. Nothing in this class reads it except isActive.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isPromptEnabled() {
        return promptEnabled;
    }

    public boolean isNotificationSpeak() {
        return notificationSpeak;
    }

    public boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    public List<String> getClipboardTexts() {
        // Requires setClipboardHelper to have been called first.
        return clipboardHelper.getClipboardTexts();
    }

    /**
     * Steps forward through the values 0 → 1 → 2 → 0 and returns the new mode's name. For example,
     * from BROWSE_LIST (1) it moves to BROWSE_SPLIT (2) and returns "拆分浏览". BROWSE_VERTICAL (3) is
     * not on this cycle and is set only through setBrowseMode; from it, the next mode is
     * BROWSE_DEFAULT.
     */
    public String nextBrowseModeName() {
        // The >= test also catches BROWSE_VERTICAL and any larger stored value, so the increment
        // below never runs from 2 or above and the result stays within 0..2.
        if (browseMode >= BROWSE_SPLIT) {
            browseMode = BROWSE_DEFAULT;
            return browseModeNames.get(browseMode);
        } else {
            return browseModeNames.get(++browseMode);
        }
    }

    /**
     * Steps backward 2 → 1 → 0 → 2. From BROWSE_VERTICAL (3) it decrements to BROWSE_SPLIT (2) and
     * returns "拆分浏览".
     */
    public String previousBrowseModeName() {
        if (browseMode == BROWSE_DEFAULT) {
            browseMode = BROWSE_SPLIT;
            return browseModeNames.get(browseMode);
        } else {
            return browseModeNames.get(--browseMode);
        }
    }

    /**
     * The value is not range-checked. It is used as given by the is*Browse checks and the stepping
     * methods; for example, storing 3 makes isVerticalBrowse true.
     */
    public void setBrowseMode(int browseMode) {
        this.browseMode = browseMode;
    }


    /**
     * Each of these checks matches exactly one value, so with BROWSE_DEFAULT all three return
     * false.
     */
    public boolean isSplitBrowse() {
        return browseMode == BROWSE_SPLIT;
    }

    public boolean isListBrowse() {
        return browseMode == BROWSE_LIST;
    }

    public boolean isVerticalBrowse() {
        return browseMode == BROWSE_VERTICAL;
    }

    /**
     * Only stored and returned; no code in this class sets or reads it on its own.
     */
    public boolean isBusy() {
        return busy;
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
    }

    /**
     * Unlike getNavigationMode, this has no fallback. It must only be called after
     * setNavigationModeController.
     */
    public boolean isBrowsing() {
        // Reads the controller's ContextMenuItem, not browseMode. The two are set independently
        // here and can disagree.
        ContextMenuItem navigationMode = navigationModeController.getNavigationMode();
        return navigationMode == ContextMenuItem.VERTICAL_BROWSE || navigationMode == ContextMenuItem.LIST_BROWSE || navigationMode == ContextMenuItem.SPLIT_BROWSE;
    }

    public static boolean isSystemUiEvent(AccessibilityEvent event) {
        // TextUtils.equals returns false when the event's package name is null, so such an event
        // does not count as a system UI event.
        return event != null && TextUtils.equals(event.getPackageName(), "com.android.systemui");
    }

    public int getSpeakingNotificationType() {
        return speakingNotificationType;
    }

    public boolean isQqAutoSpeak() {
        return qqAutoSpeak;
    }

    public boolean isWeChatAutoSpeak() {
        return weChatAutoSpeak;
    }

    public boolean isIgnoreEnabled() {
        return ignoreEnabled;
    }

    public boolean isHintEnabled() {
        return hintEnabled;
    }

    public boolean isPaidTranslateApi() {
        // True only when the stored translation service value is exactly 1.
        return translateApi == TRANSLATE_API_PAID;
    }

    /**
     * Compares the key against each watched key in turn, and at most one branch runs. Only the
     * matching field is re-read, and any key not listed is ignored. Resource-based keys are
     * resolved with getString on every call.
     */
    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (TextUtils.equals(key, talkbackService.getString(R.string.a8t))) {
            notificationSpeak = SharedPrefUtils.getBooleanPref(sharedPreferences, talkbackService.getResources(), R.string.a8t, R.bool.n);
        } else if (TextUtils.equals(key, talkbackService.getString(R.string.a9d))) {
            promptEnabled = SharedPrefUtils.getBooleanPref(sharedPreferences, talkbackService.getResources(), R.string.a9d, R.bool.l);
        } else if (TextUtils.equals(key, "sp_key_speaking_notification_speaking_type")) {
            // Literal keys are re-read through PreferenceHelper from the service, not from the
            // sharedPreferences argument.
            speakingNotificationType = PreferenceHelper.getInt(talkbackService, "sp_key_speaking_notification_speaking_type", 0);
        } else if (TextUtils.equals(key, "sp_key_auto_speaking_qq")) {
            qqAutoSpeak = PreferenceHelper.getBoolean(talkbackService, "sp_key_auto_speaking_qq", true);
        } else if (TextUtils.equals(key, "sp_key_auto_speaking_weichat")) {
            weChatAutoSpeak = PreferenceHelper.getBoolean(talkbackService, "sp_key_auto_speaking_weichat", true);
        } else if (TextUtils.equals(key, talkbackService.getString(R.string.a51))) {
            systemUiKeyEnabled = SharedPrefUtils.getBooleanPref(sharedPreferences, talkbackService.getResources(), R.string.a51, R.bool.i);
        } else if (TextUtils.equals(key, talkbackService.getString(R.string.a6z))) {
            overlayEnabled = SharedPrefUtils.getBooleanPref(sharedPreferences, talkbackService.getResources(), R.string.a6z, R.bool.k);
        } else if (TextUtils.equals(key, talkbackService.getString(R.string.a9l))) {
            ignoreEnabled = SharedPrefUtils.getBooleanPref(sharedPreferences, talkbackService.getResources(), R.string.a9l, R.bool.k);
        } else if (TextUtils.equals(key, talkbackService.getString(R.string.a6l))) {
            hintEnabled = SharedPrefUtils.getBooleanPref(sharedPreferences, talkbackService.getResources(), R.string.a6l, R.bool.j);
        } else if (TextUtils.equals(key, talkbackService.getString(R.string.a9f))) {
            translateApi = PreferenceHelper.getInt(talkbackService, talkbackService.getString(R.string.a9f), 0);
        }
    }

    /**
     * Only TYPE_TOUCH_EXPLORATION_GESTURE_END events are used, and only while systemUiKeyEnabled
     * is true. The event's own package is not checked; the cursor node's package is checked
     * instead.
     */
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event != null) {
            if (systemUiKeyEnabled) {
                int eventType = event.getEventType();
                if (eventType == AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END) {
                    AccessibilityNodeInfoCompat nodeInfoCompat = null;
                    try {
                        // accessibilityController must already be set by the time a gesture end
                        // arrives with systemUiKeyEnabled true.
                        nodeInfoCompat = accessibilityController.getCursorNode();
                        if (nodeInfoCompat != null) {
                            if (TextUtils.equals(nodeInfoCompat.getPackageName(), "com.android.systemui")) {
                                String viewId = nodeInfoCompat.getViewIdResourceName();
                                // Only these six system UI button ids trigger handleSystemUiKey. A
                                // node with a null or different id does nothing.
                                if (TextUtils.equals(viewId, "com.android.systemui:id/back") || TextUtils.equals(viewId, "com.android.systemui:id/home") || TextUtils.equals(viewId, "com.android.systemui:id/home_button") || TextUtils.equals(viewId, "com.android.systemui:id/recent_apps") || TextUtils.equals(viewId, "com.android.systemui:id/menu") || TextUtils.equals(viewId, "com.android.systemui:id/ime_switcher")) {
                                    accessibilityController.handleSystemUiKey();
                                }
                            }
                        }
                    } finally {
                        // Runs on every path once getCursorNode has been called, including when no
                        // id matches or handleSystemUiKey throws.
                        NodeUtils.recycleNodes(nodeInfoCompat);
                    }
                }
            }
        }
    }
}
