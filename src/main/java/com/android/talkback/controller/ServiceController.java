/*
 * Drives the service's suspended and active states. setState writes the switch preference, tells
 * the service its state, and starts or stops waiting for resume. Waiting registers a receiver for
 * screen-on and the resume broadcast and, under restart type 2, posts an ongoing notification
 * whose tap sends that broadcast. A shake on the accelerometer reads the whole active window
 * aloud. Navigation flattens the active window into a depth-first node list with a parallel list
 * of item flags built by collect for the browse mode. move then walks that list from the focused
 * node, scrolling or wrapping at the ends, and every node list is recycled before return.
 */
package com.android.talkback.controller;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.widget.AbsListView;

import com.android.talkback.SpeechController;
import com.android.tback.R;
import com.android.utils.ClassUtils;
import com.android.utils.NodeUtils;
import com.android.utils.RootNodeProvider;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.Agency;
import net.evnotec.tback.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Suspends and resumes the screen reader. A suspended service stays connected but reads nothing;
 * it resumes as 暂停与恢复 ("sp_key_restart_type") says: 0 when the screen turns on, 1 when the
 * lock screen shows, 2 only from the notification it posts. The switch preference (key
 * R.string.a3e) follows the state. It also moves the accessibility focus through the active window.
 */
public class ServiceController {

    /** The broadcast of the suspended notification's tap. */
    public static final String ACTION_RESUME = "com.android.tback.RESUME";
    /**
     * The same id is used to post and to cancel, so at most one suspended notification exists.
     */
    private static final int NOTIFICATION_ID = 14;

    private final TalkBackService service;
    /**
     * Mirrors whether resumeReceiver is registered, so waitForResume can skip a repeated register
     * or unregister.
     */
    private boolean waitingForResume;
    /** The uptime before which a shake is not taken (one read each two seconds). */
    private long nextShake;

    /**
     * 摇一摇 ("sp_key_shake_speaking_type" 1 to 5, 0 is off): a shake of at least 1.4 g to 3.0 g,
     * by level, reads the screen.
     */
    private final SensorEventListener shakeListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            // Readings are divided by gravity, so a phone at rest gives a total of about 1.
            float x = event.values[0] / SensorManager.GRAVITY_EARTH;
            float y = event.values[1] / SensorManager.GRAVITY_EARTH;
            float z = event.values[2] / SensorManager.GRAVITY_EARTH;
            int level = PreferenceHelper.getInt(service, "sp_key_shake_speaking_type", 0);
            long now = SystemClock.uptimeMillis();
            // For example, level 1 needs 1.4 g, level 3 needs 2.2 g and level 5 needs 3.0 g. The
            // uptime check drops shakes within two seconds of the last one taken.
            if (level > 0 && Math.sqrt(x * x + y * y + z * z) >= 1 + 0.4 * level && now >= nextShake) {
                // The two seconds count from the shake that was taken, not from the latest
                // reading.
                nextShake = now + 2000;
                readScreen();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private final BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int type = PreferenceHelper.getInt(service, "sp_key_restart_type", 0);
            boolean locked = ((KeyguardManager) service.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
            // The notification tap always resumes. Screen-on resumes under type 0, and under type
            // 1 only if the keyguard is locked at that moment; type 2 ignores screen-on.
            if (ACTION_RESUME.equals(intent.getAction()) || type == 0 || type == 1 && locked) {
                resumeService();
            }
        }
    };

    public ServiceController(TalkBackService service) {
        this.service = service;
    }

    public void resumeService() {
        setState(true, TalkBackService.SERVICE_STATE_ACTIVE);
    }

    public void suspendService() {
        // Speech and vibration stop before the state changes, so nothing keeps talking once
        // suspended.
        service.getFeedbackController().interrupt();
        setState(false, TalkBackService.SERVICE_STATE_SUSPENDED);
    }

    private void setState(boolean enabled, int state) {
        SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(service);
        if (enabled) {
            // Unset, the switch shows its default (R.bool.n, on) and the navigation menu's OCR
            // check its own (R.bool.u, off).
            prefs.edit().remove(service.getString(R.string.a3e)).apply();
        } else {
            // enabled is false on this branch, so false is stored explicitly.
            SharedPrefUtils.putBooleanPref(prefs, service.getResources(), R.string.a3e, enabled);
        }
        // The service learns its new state before resume waiting changes.
        service.setServiceState(state);
        // Suspending starts waiting and resuming stops it.
        waitForResume(!enabled);
    }

    /** While suspended, listens for the screen and the notification's tap, and posts the notification. */
    public void waitForResume(boolean wait) {
        // Keeps registration and unregistration paired. Without this check a second suspend would
        // register twice, and resuming while not waiting would unregister a receiver that is not
        // registered, which throws.
        if (wait == waitingForResume) {
            return;
        }
        waitingForResume = wait;
        NotificationManager notifications = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!wait) {
            service.unregisterReceiver(resumeReceiver);
            // Cancelled whatever the restart type; this does nothing when no notification was
            // posted.
            notifications.cancel(NOTIFICATION_ID);
            return;
        }
        // Screen-on is registered under every type, and the receiver decides whether it resumes.
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(ACTION_RESUME);
        service.registerReceiver(resumeReceiver, filter);
        // The type is read at suspend time, so changing it later does not post or remove the
        // notification until the next suspend.
        if (PreferenceHelper.getInt(service, "sp_key_restart_type", 0) == 2) {
            // setPackage limits the broadcast to this app's own receivers.
            Intent tap = new Intent(ACTION_RESUME).setPackage(service.getPackageName());
            notifications.notify(NOTIFICATION_ID, new Notification.Builder(service)
                    .setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle(service.getString(R.string.suspended_title))
                    .setContentText(service.getString(R.string.suspended_text))
                    .setContentIntent(PendingIntent.getBroadcast(service, 0, tap, 0))
                    .setOngoing(true)
                    .build());
        }
    }

    /** Listens to the accelerometer while 摇一摇 is on and the service runs (on is false when it stops). */
    public void updateShakeSensor(boolean on) {
        SensorManager sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Unregistering first avoids double registration when the setting is applied again, and
        // stops listening when on is false.
        sensors.unregisterListener(shakeListener);
        // Registration needs on, an accelerometer and a level above 0.
        if (on && accelerometer != null && PreferenceHelper.getInt(service, "sp_key_shake_speaking_type", 0) > 0) {
            sensors.registerListener(shakeListener, accelerometer, SensorManager.SENSOR_DELAY_UI);
        }
    }

    /** Reads the active window aloud from its first item, in the order vertical browse moves. */
    public void readScreen() {
        // Does nothing while suspended, so a shake then is ignored.
        if (!TalkBackService.isServiceActive()) {
            return;
        }
        List<AccessibilityNodeInfoCompat> nodes = new ArrayList<>();
        List<Boolean> items = new ArrayList<>();
        // Always uses default browse, whatever browse mode navigation is in.
        collect(RootNodeProvider.getRootNode(service), false, false, Agency.BROWSE_DEFAULT, nodes, items);
        boolean first = true;
        for (int i = 0; i < nodes.size(); i++) {
            CharSequence text = NodeUtils.getNodeText(nodes.get(i));
            // Only items with text are read. Other nodes stay in the list only so they can be
            // recycled.
            if (!items.get(i) || text == null) {
                continue;
            }
            if (first) {
                // The first text flushes whatever is speaking, and the rest queue after it.
                service.getFeedbackController().speak(text, SpeechController.QUEUE_MODE_INTERRUPT, 0, null);
                first = false;
            } else {
                service.getFeedbackController().speakSequence(text);
            }
        }
        // Recycles every collected node, the root included.
        NodeUtils.recycleNodes(nodes);
    }

    /** The node that has accessibility focus, or null. The caller recycles it. */
    public AccessibilityNodeInfoCompat getCurrentNode() {
        return service.getController().getFocusedNode();
    }

    /** Performs the action on the node, or else (searchAncestors) on the nearest ancestor that takes it. */
    public boolean performNodeAction(AccessibilityNodeInfoCompat node, int action, boolean searchAncestors) {
        if (node == null) {
            return false;
        }
        // The node itself is tried first. It is never recycled here, because it belongs to the
        // caller.
        if (node.performAction(action)) {
            return true;
        }
        AccessibilityNodeInfoCompat current = searchAncestors ? node.getParent() : null;
        while (current != null) {
            if (current.performAction(action)) {
                // Each ancestor from getParent is recycled once it has been tried, whether or not
                // it took the action.
                current.recycle();
                return true;
            }
            AccessibilityNodeInfoCompat parent = current.getParent();
            current.recycle();
            current = parent;
        }
        return false;
    }

    public boolean navigateForward(boolean shouldWrap, boolean shouldScroll, boolean useInputFocusAsPivot, int inputMode) {
        return move(shouldWrap, shouldScroll, useInputFocusAsPivot, true);
    }

    public boolean navigateBackward(boolean shouldWrap, boolean shouldScroll, boolean useInputFocusAsPivot, int inputMode) {
        return move(shouldWrap, shouldScroll, useInputFocusAsPivot, false);
    }

    /** Moves to the previous item (ClipboardHelper's split and list browse step back with it). */
    public boolean navigate(boolean shouldWrap, boolean shouldScroll, boolean useInputFocusAsPivot, int inputMode) {
        // Always moves backward, unlike the five-argument form.
        return move(shouldWrap, shouldScroll, useInputFocusAsPivot, false);
    }

    /** Moves to the previous item, or with {@code backward} false to the next one. */
    public boolean navigate(boolean shouldWrap, boolean shouldScroll, boolean useInputFocusAsPivot, int inputMode,
                            boolean backward) {
        // backward true becomes forward false for move.
        return move(shouldWrap, shouldScroll, useInputFocusAsPivot, !backward);
    }

    /**
     * Moves accessibility focus to the next (forward) or previous item of the active window, in
     * reading order from the focused node (or, with useInputFocusAsPivot and no accessibility
     * focus, from the input-focused one). What counts as an item follows Agency's browse mode:
     * split browse stops at every node with text of its own, list browse at the items of lists,
     * otherwise at each node that takes focus and at text outside such nodes. At the end it
     * scrolls (shouldScroll) or else starts over from the other end (shouldWrap). The input mode
     * (how the move was asked for) does not change the move.
     */
    private boolean move(boolean shouldWrap, boolean shouldScroll, boolean useInputFocusAsPivot, boolean forward) {
        AccessibilityNodeInfoCompat root = RootNodeProvider.getRootNode(service);
        List<AccessibilityNodeInfoCompat> nodes = new ArrayList<>();
        List<Boolean> items = new ArrayList<>();
        Agency agency = Agency.getInstance();
        // Split browse wins when split and list browse are both on.
        collect(root, false, false, agency.isSplitBrowse() ? Agency.BROWSE_SPLIT
                : agency.isListBrowse() ? Agency.BROWSE_LIST : Agency.BROWSE_DEFAULT, nodes, items);
        try {
            int pivot = -1;
            for (int i = 0; i < nodes.size(); i++) {
                // The pivot is the first accessibility-focused node in reading order, or -1 when
                // there is none.
                if (nodes.get(i).isAccessibilityFocused()) {
                    pivot = i;
                    break;
                }
            }
            // Input focus is used only when no node holds accessibility focus.
            if (pivot < 0 && useInputFocusAsPivot) {
                for (int i = 0; i < nodes.size(); i++) {
                    if (nodes.get(i).isFocused()) {
                        pivot = i;
                        break;
                    }
                }
            }
            int step = forward ? 1 : -1;
            // For example, moving forward from pivot 4 starts at 5. With no pivot, forward starts
            // at 0 and backward at the last index.
            int start = pivot >= 0 ? pivot + step : (forward ? 0 : nodes.size() - 1);
            // At most two passes; the second one runs only after wrapping has moved start to the
            // other end.
            for (int pass = 0; pass < 2; pass++) {
                for (int i = start; i >= 0 && i < nodes.size(); i += step) {
                    // The pivot is skipped, so wrapping round the list never lands on the node
                    // that already has focus.
                    if (items.get(i) && i != pivot) {
                        // Stops at the first item found and returns whether that item accepted
                        // focus.
                        return nodes.get(i).performAction(AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS);
                    }
                }
                // Scrolling is tried only on the first pass. The first scrollable node in reading
                // order that scrolls ends the move with true, and focus does not move then.
                if (pass == 0 && shouldScroll) {
                    for (int i = 0; i < nodes.size(); i++) {
                        if (nodes.get(i).isScrollable() && nodes.get(i).performAction(forward
                                ? AccessibilityNodeInfoCompat.ACTION_SCROLL_FORWARD : AccessibilityNodeInfoCompat.ACTION_SCROLL_BACKWARD)) {
                            return true;
                        }
                    }
                }
                // Without wrap, the search ends after the first pass.
                if (!shouldWrap) {
                    break;
                }
                // For example, moving forward over 6 nodes from pivot 4 with no item after it,
                // pass two starts at 0 and can reach the items before the pivot.
                start = forward ? 0 : nodes.size() - 1;
            }
            return false;
        } finally {
            // Runs after performAction, so the chosen node is still usable when it is acted on.
            NodeUtils.recycleNodes(nodes);
        }
    }

    /** Lists the visible nodes under node in reading order, each with whether it is an item. */
    private static void collect(AccessibilityNodeInfoCompat node, boolean inTarget, boolean inList, int browseMode,
                                List<AccessibilityNodeInfoCompat> nodes, List<Boolean> items) {
        // A null child from getChild is skipped.
        if (node == null) {
            return;
        }
        // Invisible nodes are still listed, so their children are walked, but they are never
        // marked as items.
        boolean visible = node.isVisibleToUser();
        boolean hasText = NodeUtils.getNodeText(node) != null;
        // A node counts as a list when it has collection info or its class is an AbsListView.
        boolean list = node.getCollectionInfo() != null || ClassUtils.isInstanceOf(node.getClassName(), AbsListView.class);
        // A list that takes focus is no item of its own: its rows are.
        boolean target = NodeUtils.isTargetable(node) && !(list && node.getChildCount() > 0);
        boolean item;
        if (browseMode == Agency.BROWSE_SPLIT) {
            // Split browse: every node with text of its own, nested or not.
            item = hasText;
        } else if (browseMode == Agency.BROWSE_LIST) {
            // List browse: only the direct children of a list, because inList carries the parent's
            // own list flag and nothing further down.
            item = inList;
        } else {
            // Default browse: the outermost targetable node, or text not inside any targetable
            // node. For example, a button holding a label yields the button only.
            item = target ? !inTarget : hasText && !inTarget;
        }
        // Each parent is added before its children, which gives depth-first pre-order, the reading
        // order.
        nodes.add(node);
        items.add(visible && item);
        for (int i = 0; i < node.getChildCount(); i++) {
            // inTarget stays true for every descendant of a targetable node, while inList reaches
            // only the direct children.
            collect(node.getChild(i), inTarget || target, list, browseMode, nodes, items);
        }
    }
}
