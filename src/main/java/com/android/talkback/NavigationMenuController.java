/*
 * Tracks which navigation-menu mode (a ContextMenuItem) is active for the accessibility-focused
 * node, and carries out next and previous gestures for it. prepareNodes caches a copy of the
 * focused node and a flat list of it and its qualifying descendants, then builds availableModes
 * from their combined movement granularities and their web support. cycleMode filters those modes
 * by the user's stored menu values and steps through them. performAction moves by granularity
 * through the cached nodes or HTML elements, and performModeAction hands the other modes to
 * ClipboardHelper and other helpers. start must run before the mode methods; stop releases the
 * cached nodes and unregisters the OCR receiver.
 */
package com.android.talkback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.text.TextUtils;
import android.util.Log;

import com.android.tback.R;
import com.android.utils.NodeActions;
import com.android.utils.NodeClassifier;
import com.android.utils.NodeInfoUtils;
import com.android.utils.LogUtils;
import com.android.utils.NodeUtils;
import com.android.utils.SharedPrefUtils;
import com.google.android.marvin.talkback.TalkBackService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.evnotec.tback.Agency;
import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.util.ActivityStack;
import net.evnotec.tback.util.PreferenceHelper;
import net.evnotec.tback.util.VipManager;
import net.evnotec.tback.guidepost.CallScreenChecker;
import net.evnotec.tback.guidepost.GuidepostManageActivity;
import net.evnotec.tback.ocr.OcrRecognizeActivity;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.bean.UserInfo;

public class NavigationMenuController {
    public static final int MOVE_PREVIOUS = -1;
    public static final int MOVE_NONE = 0;
    public static final int MOVE_NEXT = 1;
    public static final int MOVE_FORWARD = 1;

    /**
     * Result meaning "not handled" returned by performAction and performModeAction, besides 1 for
     * handled and 0 for nothing moved.
     */
    private static final int NO_INDEX = -1;
    public static final String OCR_ACTION = "net.evnotec.tback.broadcast_ocr";
    /**
     * Static and assigned only in start. The static getAvailableModes dereferences it, so some
     * instance must have been started first.
     */
    private static VipManager settingsStore;
    private final Context context;
    /**
     * Holds copies obtained in collectNodes. This class owns them, and reset recycles them.
     */
    private final List<AccessibilityNodeInfoCompat> nodeList = new ArrayList();
    private final ArrayList<ContextMenuItem> availableModes = new ArrayList();
    private boolean extendSelection;
    /**
     * An owned copy of the node the caches were built for. prepareNodes compares each incoming
     * node against it to decide whether the caches are stale.
     */
    private AccessibilityNodeInfoCompat focusedNode;
    /**
     * Position in nodeList where granularity movement resumes. A failed scan can leave it at -1 or
     * at the list size, and performAction steps it back into range.
     */
    private int nodeIndex;
    private ContextMenuItem lastMode = ContextMenuItem.DEFAULT;
    /**
     * Picks the branch taken by performAction and performModeAction.
     */
    private ContextMenuItem currentMode = ContextMenuItem.DEFAULT;
    private OcrBroadcastReceiver ocrReceiver;
    private Agency modeStore;
    private ClipboardHelper actionHandler;
    /**
     * Uptime in milliseconds of the last OCR request that passed the preference check. It drives
     * the five-second throttle.
     */
    private long lastOcrTime;
    /**
     * Set to true when OCR is launched, and set back to false by OcrBroadcastReceiver.
     */
    private boolean ocrInProgress = false;
    public NavigationMenuController(Context context) {
        this.context = context;
    }

    /**
     * Creates the action handler, settings store and mode store that later calls rely on, and
     * registers a receiver for OCR_ACTION broadcasts.
     */
    public void start(TalkBackService service) {
        this.actionHandler = new ClipboardHelper(service);
        settingsStore = VipManager.getInstance(service);
        this.ocrReceiver = new OcrBroadcastReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(OCR_ACTION);
        service.registerReceiver(this.ocrReceiver, intentFilter);
        this.modeStore = Agency.getInstance();
    }

    public void stop() {
        // Recycles the cached node copies before unregistering; calling this without an earlier
        // start would fail at unregisterReceiver.
        reset();
        context.unregisterReceiver(ocrReceiver);
    }

    public boolean isCurrentNode(AccessibilityNodeInfoCompat node) {
        // True only when a non-default, non-global mode is active and node equals the cached
        // focused node.
        return currentMode != ContextMenuItem.DEFAULT && focusedNode != null && focusedNode.equals(node) && !currentMode.isGlobalItem();
    }

    public boolean isModeBlocking() {
        return currentMode.isGlobalItem();
    }

    public ContextMenuItem getCurrentMode() {
        return currentMode;
    }

    /**
     * Rebuilds the caches for node and applies mode if that mode is offered for it. Otherwise it
     * falls back to CHARACTER, returns false and leaves lastMode untouched.
     */
    public boolean updateModeForNode(AccessibilityNodeInfoCompat node, ContextMenuItem mode) {
        prepareNodes(node);
        if (node == null) {
            // With no node, the mode list is rebuilt from zero granularities with no web support.
            clearModes();
        }
        if (!this.availableModes.contains(mode)) {
            currentMode = ContextMenuItem.CHARACTER;
            return false;
        }
        lastMode = mode;
        currentMode = mode;
        return true;
    }

    /**
     * Applies the mode without checking availableModes, unlike updateModeForNode.
     */
    public boolean setMode(ContextMenuItem newMode) {
        lastMode = newMode;
        currentMode = newMode;
        return true;
    }

    private void clearModes() {
        this.availableModes.clear();
        ContextMenuItem.populateList(0, false, null, this.availableModes, true);
    }

    public void setExtendSelection(boolean enabled) {
        extendSelection = enabled;
    }

    public boolean isExtendSelection() {
        return extendSelection;
    }

    /**
     * Returns true only when the chosen mode's index differs from the current one. With an empty
     * mode list, or a list that becomes empty after filtering, nothing changes and false is
     * returned.
     */
    public boolean cycleMode(AccessibilityNodeInfoCompat node, int direction) {
        boolean modeChanged = false;
        prepareNodes(node);
        if (!this.availableModes.isEmpty()) {
            // The stored array needs one value per ContextMenuItem constant in enum order; a
            // shorter array throws when indexed below.
            int[] storedValues = PreferenceHelper.getInts(this.context, "sp_key_navigation_menu_value", this.context.getResources().getIntArray(R.array.r));
            int valueIndex = 0;
            Map<Integer, Integer> storedValueByLabel = new HashMap();
            for (ContextMenuItem cmi : ContextMenuItem.values()) {
                // Values are keyed by label resource, so two constants with the same label would
                // share whichever value comes later.
                storedValueByLabel.put(cmi.labelResId, storedValues[valueIndex]);
                valueIndex++;
            }
            // Filter the modes by the values stored for the navigation menu.
            Iterator<ContextMenuItem> iterator = this.availableModes.iterator();
            while (iterator.hasNext()) {
                ContextMenuItem cmi = iterator.next();
                // A mode is kept only when its stored value's bits are all within its flags.
                // Example: with flags 4, stored values 0 and 4 keep the mode and 8 removes it.
                if ((cmi.flags | storedValueByLabel.get(cmi.labelResId)) != cmi.flags) {
                    iterator.remove();
                }
            }
            int numModes = this.availableModes.size();
            int currentIndex = this.availableModes.indexOf(currentMode);
            int targetIndex;
            try {
                // Wraps around the list. Example with 5 modes: index 4 plus 1 gives 0, and index 0
                // minus 1 gives -1, which becomes 4. If currentMode is absent (index -1), next
                // picks 0 and previous picks the last mode. Zero modes make the modulo throw, and
                // the catch returns false.
                targetIndex = (currentIndex + direction) % numModes;
                if (targetIndex < 0) {
                    targetIndex = numModes - 1;
                }
            } catch (Exception e) {
                return modeChanged;
            }
            currentMode = this.availableModes.get(targetIndex);
            lastMode = currentMode;
            // Stores the mode so restoreMode can reapply it after focus moves within a window.
            this.modeStore.setNavigationMode(currentMode);
            // Leaving TRANSLATE turns automatic translation off.
            if (currentMode != ContextMenuItem.TRANSLATE && ClipboardHelper.isAutoTranslate()) {
                actionHandler.setAutoTranslate(false);
            }
            modeChanged = targetIndex != currentIndex;
        }
        return modeChanged;
    }

    private void reset() {
        // Clearing focusedNode makes the next prepareNodes rebuild nodeList and availableModes
        // from scratch.
        this.nodeIndex = 0;
        this.availableModes.clear();
        NodeUtils.recycleNodes(this.nodeList);
        this.nodeList.clear();
        NodeUtils.recycleNodes(new AccessibilityNodeInfoCompat[]{this.focusedNode});
        this.focusedNode = null;
        setExtendSelection(false);
    }

    private void restoreMode(AccessibilityNodeInfoCompat node) {
        // Read before reset so the stored mode survives the cache being dropped.
        ContextMenuItem restoredMode = modeStore.getNavigationMode();
        reset();
        updateModeForNode(node, restoredMode);
    }

    public void onWindowChanged(AccessibilityNodeInfoCompat node) {
        // Restores only when a different node arrives in the same window as the cached one; a null
        // node, the same node or another window leaves the state as it is.
        if (focusedNode != null && node != null && !focusedNode.equals(node) && focusedNode.getWindowId() == node.getWindowId()) {
            restoreMode(node);
        }
    }

    public void selectLastNode() {
        // Makes the next previous movement start from the end of the list. An empty list gives -1,
        // which a next movement raises to 0.
        this.nodeIndex = this.nodeList.size() - 1;
    }

    /**
     * The direction is the platform's next or previous movement-granularity action. Returns 1
     * when handled, 0 when no node could move, and NO_INDEX for an unsupported case.
     */
    public int performAction(int direction) {
        // Guidepost mode: next goes to the page's first guidepost, previous to its second.
        if (currentMode == ContextMenuItem.GUIDE_POST && (direction == AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
                || direction == AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY)) {
            // Checked before the focused-node test, so guidepost navigation works even without
            // cached nodes.
            return CallScreenChecker.isCallLabelActive((TalkBackService) context, direction == AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY
                    ? CallScreenChecker.MODE_FIRST : CallScreenChecker.MODE_SECOND) ? 1 : 0;
        }
        // The remaining modes need the cached focus that prepareNodes provides.
        if (this.focusedNode == null) {
            return NO_INDEX;
        }
        if (this.currentMode == ContextMenuItem.LINK) {
            switch (direction) {
                case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    // Here next passes true and previous passes false; any other action still
                    // reports handled.
                    if (actionHandler.recognizeFocusedText(true)) {
                        return 1;
                    }
                    return NO_INDEX;
                case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    if (actionHandler.recognizeFocusedText(false)) {
                        return 1;
                    }
                    return NO_INDEX;
                default:
                    return 1;
            }
        }
        if (currentMode == null || currentMode == ContextMenuItem.DEFAULT) {
            return NO_INDEX;
        }
        ContextMenuItem mode = this.currentMode;
        // Web modes move between HTML elements from the focused node instead of walking nodeList.
        if (mode.isWebItem()) {
            return performWebAction(direction, mode);
        }
        Bundle arguments = new Bundle();
        int increment = 0;
        int limit = nodeList.size();
        // Steps nodeIndex back into range after a failed scan. For example, -1 becomes 0 for next,
        // and the list size becomes size minus 1 for previous.
        switch (direction) {
            case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                increment = 1;
                if (this.nodeIndex < 0) {
                    this.nodeIndex++;
                    break;
                }
                break;
            case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                increment = -1;
                if (this.nodeIndex >= limit) {
                    this.nodeIndex--;
                    break;
                }
                break;
            default:
                return NO_INDEX;
        }
        // Tries each node from nodeIndex in the gesture's direction until one accepts the
        // movement. Example with 3 nodes at index 1 and next: nodes 1 and 2 fail, the index
        // reaches 3 and 0 is returned. A later previous then starts from node 2.
        while (this.nodeIndex >= 0 && this.nodeIndex < limit) {
            if (isExtendSelection()) {
                // The same Bundle is reused for every node tried, so the extend-selection flag set
                // once stays in place.
                arguments.putBoolean(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_EXTEND_SELECTION_BOOLEAN, true);
            }
            // The mode's flags value is sent as the movement granularity.
            arguments.putInt(AccessibilityNodeInfoCompat.ACTION_ARGUMENT_MOVEMENT_GRANULARITY_INT, mode.flags);
            if (NodeActions.performAction(this.nodeList.get(this.nodeIndex), direction, arguments)) {
                return 1;
            }
            LogUtils.log(this, Log.VERBOSE, "Failed to move with granularity %s, trying next node", mode.name());
            this.nodeIndex += increment;
        }
        return 0;
    }

    public int performModeAction(int action) {
        // Each mode maps next and previous to a helper call. A helper that reports failure gives
        // NO_INDEX, other actions give 1, and a mode not listed here gives 0.
        if (currentMode == ContextMenuItem.SPEACK_STYLE) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    ((TalkBackService) context).getSpeakStyleController().nextStyle();
                    return 1;
                case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    ((TalkBackService) context).getSpeakStyleController().previousStyle();
                    return 1;
                default:
                    return 1;
            }
        } else if (currentMode == ContextMenuItem.COPY) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.copyAndSpeak()) {
                        return NO_INDEX;
                    }
                    return 1;
                case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.appendAndCopy()) {
                        return NO_INDEX;
                    }
                    return 1;
                default:
                    return 1;
            }
        } else if (currentMode == ContextMenuItem.PROGRESS) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.scrollForward()) {
                        return NO_INDEX;
                    }
                    return 1;
                case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.scrollBackward()) {
                        return NO_INDEX;
                    }
                    return 1;
                default:
                    return 1;
            }
        } else if (currentMode == ContextMenuItem.CLIPBOARD) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    // Next opens the clipboard menu and always reports handled; previous depends
                    // on speakClipboard succeeding.
                    actionHandler.openClipboardMenu();
                    return 1;
                case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.speakClipboard()) {
                        return NO_INDEX;
                    }
                    return 1;
                default:
                    return 1;
            }
        } else if (currentMode == ContextMenuItem.GUIDE_POST) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    // Next opens the guidepost management screen; previous depends on
                    // handleLabelAction.
                    Intent intent = new Intent(context, GuidepostManageActivity.class);
                    // Needed to start an activity from a service context.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                    return 1;
                case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.handleLabelAction()) {
                        return NO_INDEX;
                    }
                    return 1;
                default:
                    return 1;
            }
        } else if (currentMode == ContextMenuItem.OCR) {
            // OCR is refused below API 21.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return NO_INDEX;
            }
            // When the R.string.a3e preference (default R.bool.u) is set, the R.string.wg message
            // is spoken and the request is refused.
            if (SharedPrefUtils.getBooleanPref(SharedPrefUtils.getSharedPreferences(context), context.getResources(), R.string.a3e, R.bool.u)) {
                TalkBackBridge.speak(context.getString(R.string.wg));
                return NO_INDEX;
            } else if (SystemClock.uptimeMillis() - this.lastOcrTime < 5000) {
                // Ignore repeated requests within five seconds.
                return NO_INDEX;
            } else {
                // The time is recorded before the login check, so a request refused for login
                // still starts a new five-second window.
                lastOcrTime = SystemClock.uptimeMillis();
                UserInfo userInfo = UserManager.getUserInfo();
                // Continues when the R.string.a8h preference is anything other than 1, or when
                // user info exists and the user is logged in. Otherwise the R.string.acc message
                // is spoken.
                if (PreferenceHelper.getInt(context, context.getString(R.string.a8h), 0) != 1 || (userInfo != null && UserManager.isLogin())) {
                    // Closes the activities tracked by ActivityStack before the OCR flow starts.
                    ActivityStack.finishAllActivities();
                    switch (action) {
                        case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                            // Next starts recognition through the handler, and previous opens
                            // OcrRecognizeActivity with request_permission set to true.
                            if (!actionHandler.startOcrRecognition()) {
                                return NO_INDEX;
                            }
                            break;
                        case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                            Intent intentOCR = new Intent(context, OcrRecognizeActivity.class);
                            intentOCR.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intentOCR.putExtra("request_permission", true);
                            context.startActivity(intentOCR);
                            break;
                        default:
                            break;
                    }
                    // Cleared again when an OCR_ACTION broadcast reaches OcrBroadcastReceiver.
                    ocrInProgress = true;
                    return 1;
                }
                TalkBackBridge.speak(context.getString(R.string.acc));
                return NO_INDEX;
            }
        } else if (currentMode == ContextMenuItem.TRANSLATE) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.translateFocusedText()) {
                        return NO_INDEX;
                    }
                    return 1;
                case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    // Previous toggles automatic translation, and next translates the focused text
                    // once.
                    actionHandler.switchAutoTranslate(!ClipboardHelper.isAutoTranslate());
                    return 1;
                default:
                    return 1;
            }
        } else if (currentMode == ContextMenuItem.VERTICAL_BROWSE) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.browseVertically(true)) {
                        return NO_INDEX;
                    }
                    return 1;
                case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.browseVertically(false)) {
                        return NO_INDEX;
                    }
                    return 1;
                default:
                    return 1;
            }
        } else if (currentMode == ContextMenuItem.SPLIT_BROWSE) {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.browseSplit(true)) {
                        return NO_INDEX;
                    }
                    return 1;
                case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.browseSplit(false)) {
                        return NO_INDEX;
                    }
                    return 1;
                default:
                    return 1;
            }
        } else if (currentMode != ContextMenuItem.LIST_BROWSE) {
            return 0;
        } else {
            switch (action) {
                case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.browseList(true)) {
                        return NO_INDEX;
                    }
                    return 1;
                case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                    if (!actionHandler.browseList(false)) {
                        return NO_INDEX;
                    }
                    return 1;
                default:
                    return 1;
            }
        }
    }

    /**
     * Maps the web mode to an HTML element name and moves from the focused node by plus or minus
     * one. It returns 1 on success, 0 when the move fails and NO_INDEX for other actions or modes.
     */
    private int performWebAction(int direction, ContextMenuItem mode) {
        int increment;
        switch (direction) {
            case AccessibilityNodeInfoCompat.ACTION_NEXT_AT_MOVEMENT_GRANULARITY:
                increment = 1;
                break;
            case AccessibilityNodeInfoCompat.ACTION_PREVIOUS_AT_MOVEMENT_GRANULARITY:
                increment = -1;
                break;
            default:
                return NO_INDEX;
        }
        String htmlElement;
        switch (mode) {
            case WEB_LIST:
                htmlElement = "LIST";
                break;
            case WEB_CONTROL:
                htmlElement = "CONTROL";
                break;
            case WEB_LINK:
                htmlElement = "LINK";
                break;
            case WEB_SECTION:
                htmlElement = "SECTION";
                break;
            default:
                return NO_INDEX;
        }
        return !NodeInfoUtils.navigateToHtmlElement(this.focusedNode, increment, htmlElement) ? 0 : 1;
    }

    /**
     * When node equals the cached focus, nothing is rebuilt, so availableModes and nodeIndex stay
     * stable across repeated cycleMode and performAction calls.
     */
    private void prepareNodes(AccessibilityNodeInfoCompat node) {
        // A different node, or null, makes the cached copies stale, so they are recycled first.
        if (this.focusedNode != null && !this.focusedNode.equals(node)) {
            reset();
        }
        if (node == null) {
            reset();
            // With no node, only the modes that populateList offers for zero granularities and no
            // web support remain.
            ContextMenuItem.populateList(0, false, null, this.availableModes, true);
        } else if (this.focusedNode == null) {
            this.focusedNode = AccessibilityNodeInfoCompat.obtain(node);
            // isValidNode rules out edit-text nodes, so their selection is not touched here.
            if (isValidNode(this.focusedNode)) {
                // Sent without selection arguments.
                NodeActions.performAction(this.focusedNode, AccessibilityNodeInfoCompat.ACTION_SET_SELECTION);
            }
            Set<AccessibilityNodeInfoCompat> visitedNodes = new HashSet();
            int availableGranularities = collectNodes(this.focusedNode, this.nodeList, visitedNodes);
            // visitedNodes holds separate copies used only to detect duplicates, so they can be
            // recycled while nodeList keeps its own.
            NodeUtils.recycleNodes(visitedNodes);
            ContextMenuItem.populateList(availableGranularities, NodeInfoUtils.supportsWebActions(this.context, this.focusedNode), NodeInfoUtils.getSupportedHtmlElements(this.focusedNode), this.availableModes, true);
        }
    }

    private boolean isValidNode(AccessibilityNodeInfoCompat node) {
        return NodeClassifier.getRole(node) != NodeClassifier.ROLE_EDIT_TEXT;
    }

    /**
     * Works on its own temporary set and passes no list, so it keeps no node copies and leaves
     * instance state untouched. Its last populateList argument comes from the settings store
     * instead of being fixed at true.
     */
    public static List<ContextMenuItem> getAvailableModes(Context context, AccessibilityNodeInfoCompat node) {
        List<ContextMenuItem> allModes = new LinkedList();
        Set<AccessibilityNodeInfoCompat> visitedNodes = new HashSet();
        int availableGranularities = collectNodes(node, null, visitedNodes);
        NodeUtils.recycleNodes(visitedNodes);
        ContextMenuItem.populateList(availableGranularities, NodeInfoUtils.supportsWebActions(context, node), NodeInfoUtils.getSupportedHtmlElements(node), allModes, settingsStore.isAuthorized());
        return allModes;
    }

    // Collects the node and its descendants, returning the union of their movement granularities.
    private static int collectNodes(AccessibilityNodeInfoCompat node, List<AccessibilityNodeInfoCompat> nodeList, Set<AccessibilityNodeInfoCompat> visitedNodes) {
        if (node == null) {
            return 0;
        }
        // The copy goes into visitedNodes to detect nodes reached twice. A duplicate is recycled
        // at once and adds nothing.
        AccessibilityNodeInfoCompat clone = AccessibilityNodeInfoCompat.obtain(node);
        if (!visitedNodes.add(clone)) {
            clone.recycle();
            return 0;
        }
        if (nodeList != null) {
            // nodeList gets a second, separate copy, so recycling visitedNodes later does not
            // affect it.
            nodeList.add(AccessibilityNodeInfoCompat.obtain(node));
        }
        int granularities = node.getMovementGranularities();
        // The walk stops at a node that has a content description or is a web container, and
        // returns only that node's granularities. It goes down into children only when the node
        // has no description and is not a web container.
        if (!(TextUtils.isEmpty(node.getContentDescription()) && !NodeInfoUtils.isWebContainer(node))) {
            return granularities;
        }

        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            AccessibilityNodeInfoCompat child = node.getChild(i);
            if (child != null) {
                // Selection is sent to every non-null child, including children that
                // shouldSkipChild excludes from the walk.
                NodeActions.performAction(child, AccessibilityNodeInfoCompat.ACTION_SET_SELECTION, null);
                if (!NodeUtils.shouldSkipChild(child)) {
                    granularities |= collectNodes(child, nodeList, visitedNodes);
                }
                // Safe to recycle here because the recursive call stores its own copies.
                child.recycle();
            }
        }
        return granularities;
    }

    /**
     * Any OCR_ACTION broadcast marks OCR as finished.
     */
    private class OcrBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ocrInProgress = false;
        }
    }
}
