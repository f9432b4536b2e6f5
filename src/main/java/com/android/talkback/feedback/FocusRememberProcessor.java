/*
 * Remembers, for each window, the node that last took accessibility focus during touch exploration
 * or after a gesture, and moves the cursor when a window's state changes. Every event is first
 * passed to the dispatcher. Focus events then update a window-id history and a node cache.
 * Window-state events cancel pending work and schedule one of three delayed focus actions on a
 * handler. These actions either restore the cached node for a window already in the history, or
 * search from the root for a node to focus, waiting longest for dialogs. Two preferences, read at
 * construction and refreshed by a listener, turn the feature on or off and choose the search
 * strategy.
 */
package com.android.talkback.feedback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.android.tback.R;
import com.android.talkback.controller.CursorController;
import com.android.utils.AccessibilityEventListener;
import com.android.utils.BuildVersionUtils;
import com.android.utils.ClassUtils;
import com.android.utils.NodeFilter;
import com.android.utils.NodeUtils;
import com.android.utils.SharedPrefUtils;
import com.android.utils.WindowTracker;
import com.android.utils.traversal.ActionUtils;
import com.android.utils.traversal.NodeRecycler;
import com.android.utils.traversal.OrderedTraversalStrategy;
import com.android.utils.RootNodeProvider;
import com.google.android.marvin.talkback.TalkBackService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import net.evnotec.tback.Agency;
import net.evnotec.tback.util.WeChatUtils;
import net.evnotec.tback.wakelock.ForegroudService;

public class FocusRememberProcessor implements AccessibilityEventListener {
    private static final String TAG = "ProcessorFocusRemeber";

    /**
     * Cap on remembered windows; trimWindowHistory drops the oldest ids beyond this count together
     * with their cached nodes.
     */
    private static final int MAX_WINDOW_HISTORY = 7;
    /**
     * Minimum gap in event time, in milliseconds, between two history trims.
     */
    private static final int IDLE_RESET_INTERVAL_MS = 180000;

    /**
     * Message codes for DelayHandler: 0 restores a cached node, 1 searches for a visible node to
     * focus, 2 searches without the visibility filter.
     */
    private static final int MSG_FOCUS_WINDOW = 0;
    private static final int MSG_FOCUS_NODE = 1;
    private static final int MSG_FOCUS_FALLBACK = 2;

    /**
     * Dialogs wait longest (500 ms), an ordinary search waits 250 ms, and restoring a cached node
     * waits 200 ms.
     */
    private static final int DELAY_WINDOW_MS = 200;
    private static final int DELAY_FOCUS_MS = 250;
    private static final int DELAY_FALLBACK_MS = 500;
    private static final int INVALID_WINDOW_ID = -1;

    /**
     * Keyed by window id. It holds this class's own node copies, which must be recycled whenever
     * they are replaced or removed.
     */
    private final SparseArray<AccessibilityNodeInfoCompat> nodeCache = new SparseArray();
    /**
     * Window ids, oldest first; ids are added and trimmed together with their nodeCache entries.
     */
    private final LinkedList<Integer> windowIdHistory = new LinkedList();
    private AudioManager.AudioRecordingCallback recordingCallback;
    // 功能开关
    private boolean focusRememberEnabled;

    /**
     * Set while touch exploration runs. It blocks focus moves on window changes, and its start
     * cancels pending ones.
     */
    private boolean touchExploring = false;
    /**
     * Set when gesture detection starts and cleared once a focus event after it has been cached.
     */
    private boolean gestureDetected = false;
    /**
     * Set by setFocusRequested and reset at each gesture start; while a gesture is detected,
     * window changes move focus only if this is set.
     */
    private boolean focusRequested = false;

    private TalkBackService service;
    private CursorController controller;
    private DelayHandler handler;
    /**
     * True selects a breadth-first search with the focusable filter; false selects an ordered
     * traversal with the should-focus filter.
     */
    private boolean preferLastFocus = false;
    /**
     * Filled only before Lollipop, where shouldSkipEvent compares event packages against it
     * instead of reading the window list.
     */
    private final List<String> enabledInputMethodPackages = new ArrayList();
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Event time of the last trim. Starting at 0 means the first qualifying event whose time
     * exceeds 180000 triggers a trim.
     */
    private long lastIdleCheckTime = 0;
    private Agency eventDispatcher;

    /**
     * Used on Lollipop and later to tell whether an input-method window is on screen.
     */
    WindowTracker windowHelper;

    /**
     * Registered in the constructor and unregistered in release().
     */
    private final ForegroundReceiver foregroundReceiver = new ForegroundReceiver();

    /**
     * Each registration made here is undone by release(), so release() should be called once when
     * the processor is discarded.
     */
    public FocusRememberProcessor(
            final TalkBackService service, CursorController controller, SharedPreferences prefs, Agency eventDispatcher) {
        this.service = service;
        this.controller = controller;
        this.handler = new DelayHandler(this);
        focusRememberEnabled = SharedPrefUtils.getBooleanPref(prefs, service.getResources(), R.string.a7q, R.bool.l);
        preferLastFocus = SharedPrefUtils.getBooleanPref(prefs, service.getResources(), R.string.a8t, R.bool.i);
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
                onPreferenceChanged(prefs, key);
            }
        };
        // The listener is kept in a field so release() can unregister the same instance;
        // SharedPreferences holds listeners weakly, so the field also keeps it alive.
        prefs.registerOnSharedPreferenceChangeListener(preferenceListener);
        service.registerReceiver(foregroundReceiver,
                new IntentFilter(ForegroundReceiver.ACTION_FOREGROUND));
        this.eventDispatcher = eventDispatcher;
        windowHelper = new WindowTracker(false);
        // Captured once, so an input method enabled later is not seen by shouldSkipEvent.
        if (!BuildVersionUtils.isAtLeastLollipop()) {
            collectInputMethodPackages(service);
        }
    }

    private void collectInputMethodPackages(Context context) {
        List<InputMethodInfo> inputMethods =
                ((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).getEnabledInputMethodList();
        for (InputMethodInfo inputMethodInfo : inputMethods) {
            enabledInputMethodPackages.add(inputMethodInfo.getPackageName());
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        if (event == null) {
            return;
        }

        // Every non-null event reaches the dispatcher before the handling below, including event
        // types this class ignores.
        eventDispatcher.onAccessibilityEvent(event);

        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_START: {
                touchExploring = true;
                // Cancels any scheduled focus move so it cannot override where the user's finger
                // is exploring.
                removePendingMessages();
            }
            break;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START: {
                gestureDetected = true;
                focusRequested = false;
            }
            break;
            case AccessibilityEvent.TYPE_TOUCH_EXPLORATION_GESTURE_END: {
                touchExploring = false;
            }
            break;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED: {
                // Example: with the last trim at 1000 and an event at 181500, the gap is 180500,
                // which exceeds 180000, so the history is trimmed and 181500 becomes the new
                // reference time.
                if (event.getEventTime() - lastIdleCheckTime > IDLE_RESET_INTERVAL_MS) {
                    trimWindowHistory();
                    lastIdleCheckTime = event.getEventTime();
                }
                AccessibilityNodeInfo node = event.getSource();
                // Events without a source are dropped here, after the dispatcher call and the idle
                // trim.
                if (node == null) {
                    return;
                }
                final int sourceWindowId = node.getWindowId();
                boolean accessibilityFocus = event.getEventType() == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED;
                // 焦点记忆
                if (focusRememberEnabled && accessibilityFocus) {
                    // Only focus that arrives during touch exploration or after a detected gesture
                    // is remembered; clearing gestureDetected means one gesture caches at most one
                    // focus event.
                    if (touchExploring || gestureDetected) {
                        gestureDetected = false;
                        AccessibilityNodeInfoCompat sourceCompat = null;
                        try {
                            // A copy: the source node itself is recycled after this case.
                            sourceCompat = AccessibilityNodeInfoCompat.wrap(AccessibilityNodeInfo.obtain(node));
                            // Cache any node focused in the most recent windows so we can
                            // restore accessibility focus if the user switches back to those
                            // windows.
                            if (windowIdHistory.contains(sourceWindowId)) {
                                // Put this window id at the end of the list to avoid it be cleared later.
                                windowIdHistory.remove((Integer) sourceWindowId);
                                // The (Integer) cast above makes remove take the id by value
                                // rather than as a list index, and re-adding it at the end keeps a
                                // recently used window away from the front, where trimming removes
                                // entries.
                                windowIdHistory.addLast(sourceWindowId);
                                // Replacing recycles the old copy before storing the new one; a
                                // plain put would drop the old copy without recycling it.
                                replaceCachedNode(sourceWindowId, sourceCompat);
                            } else {
                                windowIdHistory.addLast(sourceWindowId);
                                cacheNode(sourceWindowId, sourceCompat);
                            }
                        } finally {
                            // The cache stores its own obtained copy, so recycling sourceCompat
                            // here leaves the cached node intact.
                            NodeUtils.recycleNodes(sourceCompat);
                        }
                    }
                } else if (event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                        && !shouldSkipEvent(event)) {
                    // Only the latest window change acts, because earlier scheduled moves are
                    // cancelled first.
                    removePendingMessages();
                    // Try to restore accessibility focus to the last focused node
                    // in this window.
                    if (windowIdHistory.contains(sourceWindowId)) {
                        // A window seen before restores its cached node after 200 ms, a dialog
                        // gets a 500 ms search without the visibility filter, and any other window
                        // gets a 250 ms search for a visible node.
                        handler.scheduleNodeFocus(sourceWindowId);
                    } else if (ClassUtils.isInstanceOf(event.getClassName(), DialogInterface.class)) {
                        handler.scheduleFallbackFocus();
                    } else {
                        handler.scheduleFocus();
                    }
                }
                // Reached on every path where the source was non-null, so the source is always
                // recycled.
                node.recycle();
            }
            break;
            default:
                break;
        }
    }

    /**
     * Cancels all three kinds of delayed focus message; a message already being handled is not
     * affected.
     */
    private void removePendingMessages() {
        if (handler.hasMessages(MSG_FOCUS_WINDOW)) {
            handler.removeMessages(MSG_FOCUS_WINDOW);
        }
        if (handler.hasMessages(MSG_FOCUS_NODE)) {
            handler.removeMessages(MSG_FOCUS_NODE);
        }
        if (handler.hasMessages(MSG_FOCUS_FALLBACK)) {
            handler.removeMessages(MSG_FOCUS_FALLBACK);
        }
    }

    /**
     * Since && binds tighter than ||, the gesture test blocks focus only when a gesture was
     * detected and no focus was requested. Cheap flag checks come first, then the input-method
     * check, then the cursor test.
     */
    private boolean shouldSkipEvent(AccessibilityEvent event) {
        // Returns true if focus should not be moved after this window change.
        if (!focusRememberEnabled || // Focus remembering is disabled.
                touchExploring ||
                gestureDetected && !focusRequested ||
                Agency.isSystemUiEvent(event)) {
            return true;
        }
        // On Lollipop and later, the live window list decides whether a keyboard is showing;
        // earlier versions match the event package against the input methods captured at
        // construction.
        if (BuildVersionUtils.isAtLeastLollipop()) {
            windowHelper.setWindows(service.getWindows());
            if (windowHelper.isInputWindowOnScreen()) {
                return true;
            }
        } else {
            if (enabledInputMethodPackages.contains(event.getPackageName())) {
                return true;
            }
        }
        AccessibilityNodeInfoCompat node = null;
        try {
            // The cursor node is recycled in finally, whatever the check returns.
            node = controller.getCursor();
            return WeChatUtils.isChatInput(node);
        } finally {
            NodeUtils.recycleNodes(node);
        }
    }

    public void release() {
        // Unregister the preference listener.
        SharedPrefUtils.getSharedPreferences(service)
                .unregisterOnSharedPreferenceChangeListener(preferenceListener);
        // unregisterReceiver throws if the receiver is no longer registered, so a second call to
        // release() fails here.
        service.unregisterReceiver(foregroundReceiver);
    }

    /**
     * Sets the flag that indicates focus has been requested.
     */
    public void setFocusRequested(int windowId) {
        // Lets the next window change move focus even after a detected gesture; the flag is
        // cleared again when the next gesture starts.
        focusRequested = true;
    }

    /**
     * Returns the source's window id when the source is visible to the user, otherwise -1.
     */
    private int getVisibleWindowId(AccessibilityEvent event) {
        AccessibilityNodeInfo source = event.getSource();
        if (source != null && source.isVisibleToUser()) {
            int windowId = source.getWindowId();
            source.recycle();
            return windowId;
        }

        return INVALID_WINDOW_ID;
    }

    /**
     * Uses the cached copy directly; the cache keeps ownership, so the node is not recycled here.
     */
    private void restoreFocusedNode(int windowId) {
        AccessibilityNodeInfoCompat node = nodeCache.get(windowId);
        controller.setCursor(node);
    }

    /**
     * Returns a fresh copy that the caller must recycle. The root and the raw result are recycled
     * in finally, which is why the result is copied before it is returned.
     */
    private AccessibilityNodeInfoCompat findNodeToFocus(boolean firstFocusable) {
        AccessibilityNodeInfoCompat root = null, result = null;
        try {
            NodeFilter visibleFilter = new NodeFilter() {
                @Override
                public boolean accept(AccessibilityNodeInfoCompat node) {
                    return NodeUtils.isVisible(node);
                }
            };
            if (preferLastFocus) {
                root = RootNodeProvider.getRootNode(service);
            } else {
                root = RootNodeProvider.getRootNode(service);
            }
            if (root == null) {
                return null;
            }
            if (preferLastFocus) {
                // Searches forward, breadth first, from the root; with firstFocusable, a match
                // must also be visible.
                result = NodeUtils.searchFromBfs(root, ActionUtils.SEARCH_FOCUS_FORWARD,
                        firstFocusable ? NodeUtils.FILTER_FOCUSABLE.and(visibleFilter) : NodeUtils.FILTER_FOCUSABLE);
            } else {
                NodeFilter filter;
                if (firstFocusable) {
                    filter = NodeUtils.FILTER_SHOULD_FOCUS.and(visibleFilter);
                } else {
                    filter = NodeUtils.FILTER_SHOULD_FOCUS;
                }
                // The traversal strategy holds nodes of its own and is recycled in the inner
                // finally once the search returns.
                NodeRecycler nodeRecycler = new OrderedTraversalStrategy(root);
                try {
                    result = NodeUtils.searchFocus(nodeRecycler, root, ActionUtils.SEARCH_FOCUS_FORWARD, filter);
                } finally {
                    nodeRecycler.recycle();
                }
            }
            if (result == null) {
                return null;
            }
            return AccessibilityNodeInfoCompat.obtain(result);
        } finally {
            NodeUtils.recycleNodes(root, result);
        }
    }

    /**
     * Moves the cursor only when a node is found; otherwise the cursor stays where it was.
     */
    private void focusFoundNode(boolean firstFocusable) {
        AccessibilityNodeInfoCompat foundNode = null;

        try {
            foundNode = findNodeToFocus(firstFocusable);
            if (foundNode != null) {
                controller.setCursor(foundNode);
            }
        } finally {
            NodeUtils.recycleNodes(foundNode);
        }
    }

    /**
     * Example: with 9 ids in the history, the two oldest are removed, leaving 7, and their cached
     * nodes are recycled.
     */
    private void trimWindowHistory() {
        while (windowIdHistory.size() > MAX_WINDOW_HISTORY) {
            removeCachedNode(windowIdHistory.removeFirst());
        }
    }

    /**
     * Stores a copy, so the caller still owns and recycles its own node.
     */
    private void cacheNode(int windowId, AccessibilityNodeInfoCompat node) {
        nodeCache.put(windowId, AccessibilityNodeInfoCompat.obtain(node));
    }

    private void replaceCachedNode(int windowId, AccessibilityNodeInfoCompat node) {
        removeCachedNode(windowId);
        nodeCache.put(windowId, AccessibilityNodeInfoCompat.obtain(node));
    }

    /**
     * An empty cache returns at once; for a missing key, SparseArray.get returns null and remove
     * does nothing.
     */
    private void removeCachedNode(int windowId) {
        if (nodeCache.size() == 0) {
            return;
        }

        NodeUtils.recycleNodes(nodeCache.get(windowId));
        nodeCache.remove(windowId);
    }

    /**
     * Only the two feature keys are handled, using the same defaults as the constructor; other
     * keys are ignored.
     */
    private void onPreferenceChanged(SharedPreferences prefs, String key) {
        if (TextUtils.equals(key,
                service.getString(R.string.a7q))) {
            focusRememberEnabled = SharedPrefUtils.getBooleanPref(prefs, service.getResources(), R.string.a7q, R.bool.l);
        } else if (TextUtils.equals(key,
                service.getString(R.string.a8t))) {
            preferLastFocus = SharedPrefUtils.getBooleanPref(prefs, service.getResources(), R.string.a8t, R.bool.i);
        }
    }

    private class ForegroundReceiver extends BroadcastReceiver {
        public static final String ACTION_FOREGROUND = "net.evnotec.tback.ACTION_FOREGROUND";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only on the foreground action and starts the foreground service class.
            if (TextUtils.equals(intent.getAction(), ACTION_FOREGROUND)) {
                context.startService(new Intent(context, ForegroudService.class));
            }
        }
    }

    /**
     * Queued messages keep the handler alive but reach the processor only through a weak
     * reference, so pending focus work does not keep a discarded processor alive. The no-argument
     * Handler binds to the looper of the thread that creates it.
     */
    private static class DelayHandler extends Handler {
        private WeakReference<FocusRememberProcessor> outerRef;

        public DelayHandler(FocusRememberProcessor outer) {
            outerRef = new WeakReference<>(outer);
        }

        @Override
        public void handleMessage(Message msg) {
            FocusRememberProcessor outer = outerRef.get();
            // If the processor has been collected, the message is dropped.
            if (outer == null) {
                return;
            }
            switch (msg.what) {
                case MSG_FOCUS_WINDOW:
                    // arg1 carries the window id set by scheduleNodeFocus.
                    outer.restoreFocusedNode(msg.arg1);
                    break;
                case MSG_FOCUS_NODE:
                    outer.focusFoundNode(true);
                    break;
                case MSG_FOCUS_FALLBACK:
                    outer.focusFoundNode(false);
                    break;

            }
        }

        public void scheduleNodeFocus(int windowId) {
            // Message.obtain takes a message from the shared pool rather than allocating a new
            // one.
            Message msg = Message.obtain();
            msg.arg1 = windowId;
            msg.what = MSG_FOCUS_WINDOW;
            sendMessageDelayed(msg, DELAY_WINDOW_MS);
        }

        public void scheduleFocus() {
            Message msg = Message.obtain();
            msg.what = MSG_FOCUS_NODE;
            sendMessageDelayed(msg, DELAY_FOCUS_MS);
        }

        public void scheduleFallbackFocus() {
            Message msg = Message.obtain();
            msg.what = MSG_FOCUS_FALLBACK;
            sendMessageDelayed(msg, DELAY_FALLBACK_MS);
        }
    }

}
