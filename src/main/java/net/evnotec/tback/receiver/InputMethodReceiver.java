/*
 * Pauses and resumes TalkBack in response to broadcasts. A stop marks Agency and StateController
 * inactive, turns off touch exploration 250 ms later and broadcasts a verify action carrying this
 * app's package name. A start undoes this at once and, on Android N and later, briefly holds off
 * speech. Two more actions switch speech feedback on or off. InputMethodHandler runs the delayed
 * steps on the looper of the thread that created the receiver.
 */
package net.evnotec.tback.receiver;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.view.accessibility.AccessibilityNodeInfoCompat;
import android.view.WindowManager;

import com.android.talkback.controller.StateController;
import com.android.talkback.FeedbackController;
import com.android.utils.AccessibilityNodeUtils;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.Agency;
import net.evnotec.tback.fragments.TouchExplorationFragment;

public class InputMethodReceiver extends BroadcastReceiver {

    public static final String ACTION_START = "net.evnotec.tback.start";
    public static final String ACTION_STOP = "net.evnotec.tback.stop";
    public static final String ACTION_START_SPEECH = "net.evnotec.tback.start_speech";
    public static final String ACTION_STOP_SPEECH = "net.evnotec.tback.stop_speech";
    private static final String ACTION_VERIFY_EVNOTEC_WHEN_STOPPED = "android.intent.action.VERIFY_EVNOTEC_WHEN_STOPPED";
    /**
     * Events closer than this are dropped unless currently stopped; for example, a start 50 ms
     * after a stop still passes because stopped is true.
     */
    private static final int DEBOUNCE_INTERVAL_MS = 100;

    /**
     * Static flags shared with other classes; they reset only when the process restarts.
     */
    public static boolean stopped = false;
    public static boolean allowSpeech = true;

    private TalkBackService talkbackService;
    private FeedbackController feedbackController;
    private StateController controller;
    private InputMethodHandler handler;
    private long lastEventTime;
    private Agency agency;
    /**
     * Set during each stop on Android N and later and read at the next start; true before any
     * stop.
     */
    private boolean rootMatched = true;

    public InputMethodReceiver(TalkBackService talkbackService) {
        this.talkbackService = talkbackService;
        this.feedbackController = talkbackService.getFeedbackController();
        this.controller = this.talkbackService.getStateController();
        this.handler = new InputMethodHandler(talkbackService);
        this.agency = Agency.getInstance();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // While the service is inactive, every action is ignored, including the speech toggles.
        if(TalkBackService.getServiceState() == TalkBackService.SERVICE_STATE_INACTIVE) return;
        final String action = intent.getAction();
        final long eventTime = SystemClock.uptimeMillis();
        if ((eventTime - lastEventTime) >= DEBOUNCE_INTERVAL_MS || stopped) {
            lastEventTime = eventTime;
            // The stopped checks make repeated starts or stops no-ops.
            if (ACTION_START.equals(action) && stopped) {
                handler.enableTalkback();
                stopped = false;
                agency.setActive(true);
                controller.setActive(true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && rootMatched) {
                    // allowSpeech stays false from now until message 6 runs about 250 ms later;
                    // the overlay dialog is shown at about 10 ms in between.
                    allowSpeech = false;
                    handler.scheduleOverlay();
                    handler.allowSpeechLater();
                }
            } else if (ACTION_STOP.equals(action) && !stopped) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    AccessibilityNodeInfoCompat root = talkbackService.getServiceController().getCurrentNode();
                    // True when there is no current node, when its view id name contains its
                    // package name, or when AccessibilityNodeUtils treats it as special.
                    rootMatched = (root == null) ||
                            (root.getViewIdResourceName() != null
                                    && root.getViewIdResourceName().contains(root.getPackageName()))
                            || AccessibilityNodeUtils.isSpecialNode(root);
                }
                handler.disableTalkback();
                stopped = true;
                agency.setActive(false);
                controller.setActive(false);
                Intent stopIntent = new Intent(ACTION_VERIFY_EVNOTEC_WHEN_STOPPED);
                stopIntent.putExtra(Intent.EXTRA_PACKAGE_NAME, context.getPackageName());
                context.sendBroadcast(stopIntent);
            } else if (ACTION_START_SPEECH.equals(action)) {
                // The speech toggles do not depend on stopped but are still subject to the
                // debounce check.
                feedbackController.setSpeechEnabled(true);
            } else if (ACTION_STOP_SPEECH.equals(action)) {
                feedbackController.setSpeechEnabled(false);
            }
        }
    }

    private void showOverlayDialog(Context context) {
        // Adds an empty TYPE_SYSTEM_ALERT window and removes it at once; nothing is shown to the
        // user.
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
        dialog.dismiss();
    }


    private class InputMethodHandler extends Handler {
        private Context context;

        public InputMethodHandler(Context context) {
            this.context = context;
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    showOverlayDialog(context);
                    break;
                case 2:
                    talkbackService.enableTouchExploration();
                    break;
                case 3:
                    talkbackService.disableTouchExploration();
                    break;
                case 4:
                    if (!TouchExplorationFragment.isTouchExplorationEnabled(context.getContentResolver()) && !stopped) {
                        talkbackService.enableTouchExploration();
                        scheduleSpeech(true);
                    }
                    break;
                case 5:
                    if (TouchExplorationFragment.isTouchExplorationEnabled(context.getContentResolver()) && !stopped) {
                        talkbackService.disableTouchExploration();
                        scheduleSpeech(false);
                    }
                    break;
                case 6:
                    allowSpeech = true;
                    break;
                default:
                    break;
            }
        }

        public void scheduleOverlay() {
            sendEmptyMessageDelayed(1, 10);
        }

        public void enableTalkback() {
            sendEmptyMessage(2);
        }

        public void disableTalkback() {
            // Disabling waits 250 ms while enabling is sent without delay.
            sendEmptyMessageDelayed(3, 250);
        }

        public void allowSpeechLater() {
            sendEmptyMessageDelayed(6, 250);
        }


        private void scheduleSpeech(boolean enabled) {
            sendEmptyMessageDelayed(enabled ? 4 : 5, 500);
        }
    }

}
