/*
 * Receives every accessibility event and keeps the window tracker current. While the static state
 * is SERVICE_STATE_ACTIVE and the StateController is active, it routes events through the feedback
 * processors and speaks focused text, traversed text, range values and notifications.
 * onServiceConnected builds the controllers in dependency order and publishes the instance through
 * getInstance. shutdown, reached from onUnbind or onDestroy, tears them down once and sets the
 * state back to inactive. Gestures reach navigation steps, global actions or menus through the
 * gesture settings, and other classes get at the controllers through the getters.
 */
package com.google.android.marvin.talkback;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.android.talkback.ClipboardHelper;
import com.android.talkback.FeedbackController;
import com.android.talkback.NavigationMenuController;
import com.android.talkback.controller.AccessibilityController;
import com.android.talkback.controller.GuidepostController;
import com.android.talkback.controller.NavigationModeController;
import com.android.talkback.controller.SoundController;
import com.android.talkback.controller.SpeakStyleController;
import com.android.talkback.feedback.GuidePostModeController;
import com.android.talkback.SpeechController;
import com.android.talkback.SpeechOrder;
import com.android.talkback.controller.DimScreenController;
import com.android.talkback.controller.ServiceController;
import com.android.talkback.controller.CursorController;
import com.android.talkback.controller.StateController;
import com.android.talkback.feedback.DelayedFeedbackProcessor;
import com.android.talkback.feedback.FocusRememberProcessor;
import com.android.tback.R;
import com.android.utils.LogUtils;
import com.android.utils.SharedPrefUtils;
import com.android.talkback.controller.TalkBackController;
import com.android.talkback.menu.DialogManager;
import com.android.talkback.menu.MenuManager;
import com.android.utils.NodeUtils;
import com.android.utils.RootNodeProvider;
import com.android.utils.WindowTracker;
import com.android.utils.labeling.LabelInfo;
import com.android.utils.labeling.LabelManager;

import net.evnotec.tback.Agency;
import net.evnotec.tback.FeedbackManager;
import net.evnotec.http.EvnotecHttpClient;
import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.activity.GestureManageSetting.GestureManageActivity;
import net.evnotec.tback.activity.SystemNotificationSettingActivity;
import net.evnotec.tback.guidepost.GuidepostStore;
import net.evnotec.tback.receiver.InputMethodReceiver;
import net.evnotec.tback.receiver.ProximitySpeakerController;
import net.evnotec.tback.receiver.TouchExplorationSettingReceiver;
import net.evnotec.tback.receiver.TimeChangedReceiver;
import net.evnotec.tback.util.WeChatUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The screen reader: an accessibility service that speaks what gets accessibility focus. It
 * creates the app's feedback parts when it connects and drops them when it is unbound.
 */
public class TalkBackService extends AccessibilityService {

    /** The service is not connected. */
    public static final int SERVICE_STATE_INACTIVE = 0;
    /** The service is connected and reading. */
    public static final int SERVICE_STATE_ACTIVE = 1;
    /** The service is connected but does not read. */
    public static final int SERVICE_STATE_SUSPENDED = 2;

    /**
     * Set in onServiceConnected and cleared in shutdown; it is null before connection and after
     * teardown.
     */
    private static TalkBackService instance;
    /**
     * Starts inactive; in this class only setServiceState writes it, and onAccessibilityEvent and
     * onGesture do nothing while it is not SERVICE_STATE_ACTIVE.
     */
    private static int serviceState = SERVICE_STATE_INACTIVE;

    /**
     * Duplicates are allowed, so a listener added twice is told twice; remove drops one
     * occurrence.
     */
    private final List<ServiceStateListener> serviceStateListeners = new ArrayList<>();
    private SpeechController speechController;
    private FeedbackController feedbackController;
    private ServiceController serviceController;
    private DimScreenController dimScreenController;
    /**
     * Main-thread handler for delayed speech; shutdown removes everything posted to it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WindowTracker windowTracker = new WindowTracker();
    private final DialogManager dialogManager = new DialogManager();
    private TalkBackController controller;
    private GuidepostStore guidepostStore;
    private LabelManager labelManager;
    private MenuManager menuManager;
    private final StateController stateController = new StateController();
    /**
     * Built in startHandlers. onAccessibilityEvent uses it after the active check without a null
     * test, so it relies on startHandlers having run before the state becomes active.
     */
    private DelayedFeedbackProcessor delayedFeedbackProcessor;
    private FocusRememberProcessor focusRememberProcessor;
    private InputMethodReceiver inputMethodReceiver;
    private TouchExplorationSettingReceiver touchExplorationSettingReceiver;
    /**
     * Also marks whether startHandlers has run: stopHandlers only tears down when this is
     * non-null, and sets it back to null.
     */
    private TimeChangedReceiver timeChangedReceiver;
    private ProximitySpeakerController proximitySpeakerController;
    private SoundController soundController;
    private SpeakStyleController speakStyleController;
    private final GuidepostController guidepostController = new GuidepostController();
    private NavigationMenuController navigationMenuController;
    private FeedbackManager feedbackManager;

    /** Starts and stops the proximity and shake sensors as their settings change. */
    private final SharedPreferences.OnSharedPreferenceChangeListener sensorSettingsListener =
            new SharedPreferences.OnSharedPreferenceChangeListener() {
                @Override
                public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                    // Passing true starts or updates the sensor for the new setting; this runs on
                    // every change of the key, including a change to off.
                    if (getString(R.string.a50).equals(key)) {
                        getDimScreenController().updateProximitySensor(true);
                    }
                    if ("sp_key_shake_speaking_type".equals(key)) {
                        getServiceController().updateShakeSensor(true);
                    }
                }
            };

    /** The gestures of R.array.m's rows, in order (GestureManageActivity.GESTURE_KEY_RES_IDS). */
    private static final int[] GESTURE_IDS = {
            GESTURE_SWIPE_UP_AND_DOWN, GESTURE_SWIPE_DOWN_AND_UP, GESTURE_SWIPE_UP_AND_LEFT,
            GESTURE_SWIPE_UP_AND_RIGHT, GESTURE_SWIPE_DOWN_AND_LEFT, GESTURE_SWIPE_DOWN_AND_RIGHT,
            GESTURE_SWIPE_LEFT_AND_UP, GESTURE_SWIPE_LEFT_AND_DOWN, GESTURE_SWIPE_RIGHT_AND_UP,
            GESTURE_SWIPE_RIGHT_AND_DOWN
    };

    /**
     * Called synchronously, on the thread that calls setServiceState, and only when the state
     * really changes.
     */
    public interface ServiceStateListener {
        void onServiceStateChanged(int newState);
    }

    /**
     * Null before onServiceConnected and after shutdown, so callers must test it.
     */
    public static TalkBackService getInstance() {
        return instance;
    }

    public static int getServiceState() {
        return serviceState;
    }

    public static boolean isServiceActive() {
        return serviceState == SERVICE_STATE_ACTIVE;
    }

    /**
     * A null listener is ignored.
     */
    public void addServiceStateListener(ServiceStateListener listener) {
        if (listener != null) {
            serviceStateListeners.add(listener);
        }
    }

    public void removeServiceStateListener(ServiceStateListener listener) {
        serviceStateListeners.remove(listener);
    }

    /** Sets the state and tells the listeners; ServiceController suspends and resumes through it. */
    public void setServiceState(int newState) {
        // Setting the current state again notifies no one.
        if (serviceState == newState) {
            return;
        }
        serviceState = newState;
        // Iterates over a copy, so a listener may add or remove listeners inside its callback
        // without a ConcurrentModificationException.
        for (ServiceStateListener listener : new ArrayList<>(serviceStateListeners)) {
            listener.onServiceStateChanged(newState);
        }
    }

    @Override
    protected void onServiceConnected() {
        // Published before any controller is built, so getInstance already returns this service
        // while they are constructed.
        instance = this;
        speechController = new SpeechController(this);
        // The developer settings' log level (LogLevelSettingActivity) applies to every message.
        LogUtils.setPreferences(SharedPrefUtils.getSharedPreferences(this));
        // The speech controller must exist first; the feedback controller wraps it, and the
        // bridge, the sound controller and startHandlers all take the feedback controller.
        feedbackController = new FeedbackController(this, speechController);
        TalkBackBridge.init(this, feedbackController);
        controller = new TalkBackController(this);
        guidepostStore = new GuidepostStore(this);
        labelManager = new LabelManager(this);
        menuManager = new MenuManager(this);
        soundController = new SoundController(feedbackController);
        speakStyleController = new SpeakStyleController(this);
        // Agency.init must come before getInstance; the Agency controllers are then set before
        // startHandlers passes the same Agency to FocusRememberProcessor.
        Agency.init(this);
        Agency agency = Agency.getInstance();
        agency.setNavigationModeController(new NavigationModeController());
        agency.setAccessibilityController(new AccessibilityController(this));
        navigationMenuController = new NavigationMenuController(this);
        navigationMenuController.start(this);
        // The navigation menu is built and started before the feedback manager that takes it.
        feedbackManager = new FeedbackManager(navigationMenuController);
        GuidePostModeController guidePostModeController = new GuidePostModeController(this, feedbackManager);
        guidePostModeController.setGuidePost(guidepostStore);
        agency.setGuidePostModeController(guidePostModeController);
        // WeChat's widget ids (for WeChatUtils.isChatInput) come from the server.
        EvnotecHttpClient.init(this);
        WeChatUtils.loadResourceIds();
        startHandlers();
        // 更多设置's explore-by-touch choice (MoreSettingActivity writes R.string.a3h).
        setTouchExplorationRequested(SharedPrefUtils.getSharedPreferences(this).getBoolean(getString(R.string.a3h), true));
        // Comes after startHandlers, so the processors that onAccessibilityEvent uses exist by the
        // time the service can read.
        getServiceController().resumeService();
        // 电源键与屏幕设置's dim level, the proximity and the shake settings.
        getDimScreenController().updateProximitySensor(true);
        getServiceController().updateShakeSensor(true);
        // Registered last, so a preference change during setup cannot reach controllers that are
        // not built yet; shutdown unregisters it.
        SharedPrefUtils.getSharedPreferences(this).registerOnSharedPreferenceChangeListener(sensorSettingsListener);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event != null) {
            // The tracker sees every event, even while suspended or inactive, so its window state
            // is current when reading resumes.
            windowTracker.onAccessibilityEvent(event);
        }
        if (serviceState != SERVICE_STATE_ACTIVE || event == null) {
            return;
        }
        // The delayed-feedback processor gets events even when the StateController is inactive;
        // everything below needs both checks.
        delayedFeedbackProcessor.onAccessibilityEvent(event);
        if (!stateController.isActive()) {
            return;
        }
        // The developer settings pick the event types to log, one preference per type.
        if (SharedPrefUtils.getSharedPreferences(this)
                .getBoolean(getString(R.string.a3g, event.getEventType()), false)) {
            LogUtils.log(this, Log.VERBOSE, "%s", event);
        }
        guidepostController.onAccessibilityEvent(event);
        // Hands the event on to Agency too.
        focusRememberProcessor.onAccessibilityEvent(event);
        // Only a focus event that still has a source is passed on; the wrapped node is handed over
        // and not recycled here.
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED && event.getSource() != null) {
            // Focus moved in the same window: the navigation menu takes it with the chosen mode.
            navigationMenuController.onWindowChanged(AccessibilityNodeInfoCompat.wrap(event.getSource()));
        }
        feedbackManager.onAccessibilityEvent(event);
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            // Spoken with QUEUE_MODE_INTERRUPT, so a new focus cuts off what was being said.
            CharSequence text = getEventText(event);
            if (!TextUtils.isEmpty(text)) {
                feedbackController.speak(text, SpeechOrder.apply(this, text, event),
                        SpeechController.QUEUE_MODE_INTERRUPT);
            }
            if (!TextUtils.isEmpty(text) && ClipboardHelper.isAutoTranslate()) {
                // The translation comes back later through the callback and is spoken as a
                // sequence after the original text.
                ClipboardHelper.translateText(text, new ClipboardHelper.ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        feedbackController.speakSequence(result);
                    }
                });
            }
        }
        int type = event.getEventType();
        // A progress bar reports a new value as its state description (before API 30: selected).
        boolean rangeChanged = type == AccessibilityEvent.TYPE_VIEW_SELECTED
                || type == AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED && (event.getContentChangeTypes()
                & AccessibilityEvent.CONTENT_CHANGE_TYPE_STATE_DESCRIPTION) != 0;
        // getSource is fetched only for range changes and hover enters, the two cases below that
        // need it.
        AccessibilityNodeInfo source = rangeChanged || type == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER
                ? event.getSource() : null;
        // Touch exploration: the node under the finger takes the accessibility focus.
        if (type == AccessibilityEvent.TYPE_VIEW_HOVER_ENTER && source != null
                && !source.isAccessibilityFocused()) {
            // A source that already has accessibility focus is left alone, so a repeated hover
            // over the same node sends no new focus action.
            source.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
        }
        // A move by character, word, line or paragraph: the text moved over.
        if (type == AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY && !event.getText().isEmpty()) {
            CharSequence text = event.getText().get(0);
            // The indices are clamped into the first text: for "hello world" with from 6 and to
            // 20, to becomes 11 and "world" is spoken; when from is not below to, nothing is said.
            int from = Math.max(0, event.getFromIndex());
            int to = Math.min(text.length(), event.getToIndex());
            if (from < to) {
                feedbackController.speak(text.subSequence(from, to), SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
            }
        }
        // A focused seek bar (or other range) that changed its value: the new value.
        if (rangeChanged && source != null && source.isAccessibilityFocused() && source.getRangeInfo() != null) {
            // The current value is cut to an int, so 42.7 is spoken as "42".
            feedbackController.speak(String.valueOf((int) source.getRangeInfo().getCurrent()),
                    SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
        }
        // getEventText can return null here when the event carries no text.
        if (event.getEventType() == AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED && isNotificationSpoken(event)) {
            // Queued after what is being said.
            feedbackController.speak(getEventText(event), 1, 0, null);
        }
    }

    /**
     * QQ and WeChat messages are read when their auto-speak switch is on; other notifications
     * when the notification mode allows it for the screen's state (on and unlocked, or not).
     */
    private boolean isNotificationSpoken(AccessibilityEvent event) {
        Agency agency = Agency.getInstance();
        if (TextUtils.equals(event.getPackageName(), WeChatUtils.QQ_PACKAGE_NAME)) {
            return agency.isQqAutoSpeak();
        }
        if (TextUtils.equals(event.getPackageName(), WeChatUtils.WECHAT_PACKAGE_NAME)) {
            return agency.isWeChatAutoSpeak();
        }
        boolean locked = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE)).isKeyguardLocked()
                || !((PowerManager) getSystemService(POWER_SERVICE)).isScreenOn();
        int type = agency.getSpeakingNotificationType();
        return type == SystemNotificationSettingActivity.MODE_FULL_DARK || type == (locked
                ? SystemNotificationSettingActivity.MODE_SCREEN_LOCKED : SystemNotificationSettingActivity.MODE_SCREEN_ON);
    }

    /** The focused node's description or text, else its custom label, else the text the event carries. */
    private CharSequence getEventText(AccessibilityEvent event) {
        AccessibilityNodeInfo source = event.getSource();
        if (source != null) {
            CharSequence text = !TextUtils.isEmpty(source.getContentDescription())
                    ? source.getContentDescription() : source.getText();
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
            LabelInfo label = labelManager.getLabel(source.getViewIdResourceName());
            if (label != null) {
                return label.getLabelText();
            }
        }
        if (!TextUtils.isEmpty(event.getContentDescription())) {
            return event.getContentDescription();
        }
        return event.getText().isEmpty() ? null : TextUtils.join(" ", event.getText());
    }

    @Override
    public void onInterrupt() {
        // May be called before onServiceConnected has built the feedback controller.
        if (feedbackController != null) {
            feedbackController.interrupt();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Both onUnbind and onDestroy lead here; the instance check in shutdown makes the second
        // call do nothing.
        shutdown();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    /**
     * Runs only for the connected instance, so it tears down once. Speech stops first and pending
     * handler posts are dropped, so a queued onDialogDismissed runnable cannot speak. The
     * controller fields are read directly rather than through the lazy getters, so teardown
     * creates no controller only to stop it.
     */
    private void shutdown() {
        if (instance != this) {
            return;
        }
        if (speechController != null) {
            speechController.shutdown();
        }
        dialogManager.dismissAll();
        stopHandlers();
        if (navigationMenuController != null) {
            navigationMenuController.stop();
        }
        handler.removeCallbacksAndMessages(null);
        if (serviceController != null) {
            serviceController.waitForResume(false);
            // False turns the sensor off, matching the true passed at connection.
            serviceController.updateShakeSensor(false);
        }
        if (dimScreenController != null) {
            dimScreenController.updateProximitySensor(false);
            dimScreenController.setBrightness(0);
        }
        SharedPrefUtils.getSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(sensorSettingsListener);
        // Cleared before the state change, so listeners told of the inactive state already see
        // getInstance return null; setServiceState notifies no one if the state was already
        // inactive.
        instance = null;
        setServiceState(SERVICE_STATE_INACTIVE);
    }

    /**
     * Creates the feedback processors, registers the receivers of the input methods' broadcasts,
     * and starts the keep-alive alarm and the call listening.
     */
    private void startHandlers() {
        delayedFeedbackProcessor = new DelayedFeedbackProcessor(feedbackController);
        focusRememberProcessor = new FocusRememberProcessor(this, new CursorController(this),
                SharedPrefUtils.getSharedPreferences(this), Agency.getInstance());
        inputMethodReceiver = new InputMethodReceiver(this);
        // One receiver takes the input methods' four actions: start, stop, start speech and stop
        // speech.
        IntentFilter filter = new IntentFilter(InputMethodReceiver.ACTION_START);
        filter.addAction(InputMethodReceiver.ACTION_STOP);
        filter.addAction(InputMethodReceiver.ACTION_START_SPEECH);
        filter.addAction(InputMethodReceiver.ACTION_STOP_SPEECH);
        registerExportedReceiver(inputMethodReceiver, filter);
        touchExplorationSettingReceiver = new TouchExplorationSettingReceiver(this);
        filter = new IntentFilter(TouchExplorationSettingReceiver.ACTION_TOUCH_EXPLORATION_START);
        filter.addAction(TouchExplorationSettingReceiver.ACTION_TOUCH_EXPLORATION_STOP);
        registerExportedReceiver(touchExplorationSettingReceiver, filter);
        timeChangedReceiver = new TimeChangedReceiver(this);
        // The alarm and the call listening are stopped again in stopHandlers.
        timeChangedReceiver.startAlarm();
        proximitySpeakerController = new ProximitySpeakerController(this);
        proximitySpeakerController.startCallListening();
    }

    /** Other apps send these broadcasts. */
    private void registerExportedReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * All of these are created together in startHandlers, so one non-null test on
     * timeChangedReceiver stands for all of them.
     */
    private void stopHandlers() {
        if (timeChangedReceiver != null) {
            timeChangedReceiver.stopAlarm();
            proximitySpeakerController.stopCallListening();
            focusRememberProcessor.release();
            unregisterReceiver(inputMethodReceiver);
            unregisterReceiver(touchExplorationSettingReceiver);
            timeChangedReceiver = null;
        }
    }

    public StateController getStateController() {
        return stateController;
    }

    public FeedbackController getFeedbackController() {
        return feedbackController;
    }

    public SpeechController getSpeechController() {
        return speechController;
    }

    public ServiceController getServiceController() {
        // Created on first use, which may happen before onServiceConnected, for example from the
        // preference listener.
        if (serviceController == null) {
            serviceController = new ServiceController(this);
        }
        return serviceController;
    }

    public DimScreenController getDimScreenController() {
        // Created lazily like the service controller; shutdown only stops it when it already
        // exists.
        if (dimScreenController == null) {
            dimScreenController = new DimScreenController(this);
        }
        return dimScreenController;
    }

    public TalkBackController getController() {
        return controller;
    }

    public GuidepostStore getGuidepostStore() {
        return guidepostStore;
    }

    public LabelManager getLabelManager() {
        return labelManager;
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public NavigationMenuController getNavigationMenuController() {
        return navigationMenuController;
    }

    public DialogManager getDialogManager() {
        return dialogManager;
    }

    public WindowTracker getWindowTracker() {
        return windowTracker;
    }

    /** After one of the service's dialogs closes, speaks the focused node again after {@code delay} ms. */
    public void onDialogDismissed(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AccessibilityNodeInfoCompat node = controller == null ? null : controller.getFocusedNode();
                CharSequence text = NodeUtils.getNodeText(node);
                NodeUtils.recycleNodes(node);
                if (!TextUtils.isEmpty(text) && instance == TalkBackService.this) {
                    feedbackController.speak(text, SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
                }
            }
        }, delay);
    }

    /**
     * Runs the action that the gesture's setting (GestureManageActivity's rows, values of
     * R.array.a6) holds: a navigation-menu step or a global action.
     */
    @Override
    protected boolean onGesture(int gestureId) {
        // A single swipe right or down moves to the next item, left or up to the previous one.
        boolean forward = gestureId == GESTURE_SWIPE_RIGHT || gestureId == GESTURE_SWIPE_DOWN;
        if (serviceState == SERVICE_STATE_ACTIVE && (forward || gestureId == GESTURE_SWIPE_LEFT
                || gestureId == GESTURE_SWIPE_UP)) {
            return forward ? getServiceController().navigateForward(true, true, true, 0)
                    : getServiceController().navigateBackward(true, true, true, 0);
        }
        int row = -1;
        for (int i = 0; i < GESTURE_IDS.length; i++) {
            if (GESTURE_IDS[i] == gestureId) {
                row = i;
                break;
            }
        }
        if (row < 0 || serviceState != SERVICE_STATE_ACTIVE) {
            return false;
        }
        // Example: GESTURE_SWIPE_UP_AND_LEFT is row 2; if its stored value equals
        // R.string.gesture_home, the loop below stops at i = 1 and calls performGlobalAction(2).
        String action = SharedPrefUtils.getSharedPreferences(this).getString(
                getString(GestureManageActivity.GESTURE_KEY_RES_IDS[row]),
                getString(GestureManageActivity.GESTURE_DEFAULT_VALUE_RES_IDS[row]));
        int[] globalValues = {R.string.gesture_back, R.string.gesture_home, R.string.gesture_recents,
                R.string.gesture_notifications, R.string.gesture_quick_settings, R.string.gesture_power_dialog};
        for (int i = 0; i < globalValues.length; i++) {
            if (getString(globalValues[i]).equals(action)) {
                // GLOBAL_ACTION_BACK (1) to GLOBAL_ACTION_POWER_DIALOG (6), in this order.
                return performGlobalAction(i + 1);
            }
        }
        if (getString(R.string.gesture_mode_next).equals(action) || getString(R.string.gesture_mode_previous).equals(action)) {
            // The focused node goes to cycleMode and is recycled afterwards; the new mode's label
            // is then spoken.
            AccessibilityNodeInfoCompat node = controller.getFocusedNode();
            navigationMenuController.cycleMode(node, getString(R.string.gesture_mode_next).equals(action)
                    ? NavigationMenuController.MOVE_NEXT : NavigationMenuController.MOVE_PREVIOUS);
            NodeUtils.recycleNodes(node);
            feedbackController.speakMessage(getString(navigationMenuController.getCurrentMode().labelResId),
                    SpeechController.QUEUE_MODE_INTERRUPT);
            return true;
        }
        if (getString(R.string.aah).equals(action)) {
            // 开发者选项's node-tree debugging (R.string.a9r) writes the active window's tree to the log.
            if (!SharedPrefUtils.getSharedPreferences(this).getBoolean(getString(R.string.a9r), false)) {
                // With the debug switch off, the gesture is reported as not handled.
                return false;
            }
            logNodeTree(RootNodeProvider.getRootNode(this), "");
            return true;
        }
        // Any action that is neither "next" variant gets the previous direction; only the two
        // branches below use it.
        int direction = getString(R.string.gesture_action_next).equals(action)
                || getString(R.string.gesture_mode_action_next).equals(action)
                ? AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
                : AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY;
        if (getString(R.string.gesture_action_next).equals(action) || getString(R.string.gesture_action_previous).equals(action)) {
            // The gesture counts as handled only when the controller's result is 1.
            return navigationMenuController.performAction(direction) == 1;
        }
        if (getString(R.string.gesture_mode_action_next).equals(action) || getString(R.string.gesture_mode_action_previous).equals(action)) {
            return navigationMenuController.performModeAction(direction) == 1;
        }
        if (getString(R.string.gesture_shortcut_menu).equals(action)) {
            return menuManager.showShortcutMenu();
        }
        // An unknown stored value leaves the gesture unhandled.
        return false;
    }

    /** Logs the node and the nodes under it, one a line, indented by depth, and recycles them. */
    private void logNodeTree(AccessibilityNodeInfoCompat node, String indent) {
        if (node == null) {
            return;
        }
        LogUtils.log(this, Log.INFO, "%s%s", indent, node.getInfo());
        for (int i = 0; i < node.getChildCount(); i++) {
            logNodeTree(node.getChild(i), indent + "  ");
        }
        node.recycle();
    }

    public SoundController getSoundController() {
        return soundController;
    }

    public SpeakStyleController getSpeakStyleController() {
        return speakStyleController;
    }

    public GuidepostController getGuidepostController() {
        return guidepostController;
    }

    /** Closes the service's open menus and dialogs. */
    public void closeMenus() {
        dialogManager.dismissAll();
    }

    public void enableTouchExploration() {
        setTouchExplorationRequested(true);
    }

    public void disableTouchExploration() {
        setTouchExplorationRequested(false);
    }

    private void setTouchExplorationRequested(boolean requested) {
        // Before connection there is no service info and the request is dropped.
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            return;
        }
        if (requested) {
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        } else {
            info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        }
        // Changing the flags alone has no effect; the system applies them only when the info is
        // written back here.
        setServiceInfo(info);
    }
}
