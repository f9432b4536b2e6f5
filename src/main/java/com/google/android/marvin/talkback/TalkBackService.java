package com.google.android.marvin.talkback;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.android.talkback.FeedbackController;
import com.android.talkback.SpeechController;
import com.android.talkback.controller.DimScreenController;
import com.android.talkback.controller.ServiceController;
import com.android.talkback.controller.StateController;
import com.android.talkback.feedback.DelayedFeedbackProcessor;
import com.android.tback.R;
import com.android.utils.LogUtils;
import com.android.utils.SharedPrefUtils;
import com.android.talkback.controller.TalkBackController;
import com.android.talkback.menu.DialogManager;
import com.android.talkback.menu.MenuManager;
import com.android.utils.NodeUtils;
import com.android.utils.WindowTracker;
import com.android.utils.labeling.LabelManager;

import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.guidepost.GuidepostStore;
import net.evnotec.tback.receiver.ProximitySpeakerController;
import net.evnotec.tback.receiver.TimeChangedReceiver;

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

    private static TalkBackService instance;
    private static int serviceState = SERVICE_STATE_INACTIVE;

    private final List<ServiceStateListener> serviceStateListeners = new ArrayList<>();
    private SpeechController speechController;
    private FeedbackController feedbackController;
    private ServiceController serviceController;
    private DimScreenController dimScreenController;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final WindowTracker windowTracker = new WindowTracker();
    private final DialogManager dialogManager = new DialogManager();
    private TalkBackController controller;
    private GuidepostStore guidepostStore;
    private LabelManager labelManager;
    private MenuManager menuManager;
    private final StateController stateController = new StateController();
    private DelayedFeedbackProcessor delayedFeedbackProcessor;
    private TimeChangedReceiver timeChangedReceiver;
    private ProximitySpeakerController proximitySpeakerController;

    public interface ServiceStateListener {
        void onServiceStateChanged(int newState);
    }

    public static TalkBackService getInstance() {
        return instance;
    }

    public static int getServiceState() {
        return serviceState;
    }

    public static boolean isServiceActive() {
        return serviceState == SERVICE_STATE_ACTIVE;
    }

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
        if (serviceState == newState) {
            return;
        }
        serviceState = newState;
        for (ServiceStateListener listener : new ArrayList<>(serviceStateListeners)) {
            listener.onServiceStateChanged(newState);
        }
    }

    @Override
    protected void onServiceConnected() {
        instance = this;
        speechController = new SpeechController(this);
        feedbackController = new FeedbackController(this, speechController);
        TalkBackBridge.init(this, feedbackController);
        controller = new TalkBackController(this);
        guidepostStore = new GuidepostStore(this);
        labelManager = new LabelManager(this);
        menuManager = new MenuManager(this);
        startHandlers();
        setServiceState(SERVICE_STATE_ACTIVE);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event != null) {
            windowTracker.onAccessibilityEvent(event);
        }
        if (serviceState != SERVICE_STATE_ACTIVE || event == null) {
            return;
        }
        delayedFeedbackProcessor.onAccessibilityEvent(event);
        if (!stateController.isActive()) {
            return;
        }
        // The developer settings pick the event types to log, one preference per type.
        if (SharedPrefUtils.getSharedPreferences(this)
                .getBoolean(getString(R.string.a3g, event.getEventType()), false)) {
            LogUtils.log(this, Log.VERBOSE, "%s", event);
        }
        if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
            CharSequence text = getEventText(event);
            if (!TextUtils.isEmpty(text)) {
                feedbackController.speak(text, SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
            }
        }
    }

    /** The focused node's description or text, else the text the event carries. */
    private static CharSequence getEventText(AccessibilityEvent event) {
        AccessibilityNodeInfo source = event.getSource();
        if (source != null) {
            CharSequence text = !TextUtils.isEmpty(source.getContentDescription())
                    ? source.getContentDescription() : source.getText();
            if (!TextUtils.isEmpty(text)) {
                return text;
            }
        }
        if (!TextUtils.isEmpty(event.getContentDescription())) {
            return event.getContentDescription();
        }
        return event.getText().isEmpty() ? null : TextUtils.join(" ", event.getText());
    }

    @Override
    public void onInterrupt() {
        if (feedbackController != null) {
            feedbackController.interrupt();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        shutdown();
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        shutdown();
        super.onDestroy();
    }

    private void shutdown() {
        if (instance != this) {
            return;
        }
        if (speechController != null) {
            speechController.shutdown();
        }
        dialogManager.dismissAll();
        stopHandlers();
        handler.removeCallbacksAndMessages(null);
        instance = null;
        setServiceState(SERVICE_STATE_INACTIVE);
    }

    /** Creates the feedback processors and starts the keep-alive alarm and the call listening. */
    private void startHandlers() {
        delayedFeedbackProcessor = new DelayedFeedbackProcessor(feedbackController);
        timeChangedReceiver = new TimeChangedReceiver(this);
        timeChangedReceiver.startAlarm();
        proximitySpeakerController = new ProximitySpeakerController(this);
        proximitySpeakerController.startCallListening();
    }

    private void stopHandlers() {
        if (timeChangedReceiver != null) {
            timeChangedReceiver.stopAlarm();
            proximitySpeakerController.stopCallListening();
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
        if (serviceController == null) {
            serviceController = new ServiceController(this);
        }
        return serviceController;
    }

    public DimScreenController getDimScreenController() {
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

    public void enableTouchExploration() {
        setTouchExplorationRequested(true);
    }

    public void disableTouchExploration() {
        setTouchExplorationRequested(false);
    }

    private void setTouchExplorationRequested(boolean requested) {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info == null) {
            return;
        }
        if (requested) {
            info.flags |= AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        } else {
            info.flags &= ~AccessibilityServiceInfo.FLAG_REQUEST_TOUCH_EXPLORATION_MODE;
        }
        setServiceInfo(info);
    }
}
