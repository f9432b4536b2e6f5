/*
 * Plays delayed haptic and sound feedback for touch gestures. When gesture detection starts, a
 * runnable is posted to play a haptic pattern and then a sound after a short wait. When detection
 * ends, the pending runnable is cancelled and any playing feedback is interrupted. As a result,
 * feedback plays only for gestures that last past the delay.
 */
package com.android.talkback.feedback;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;

import com.android.tback.R;
import com.android.talkback.FeedbackController;
import com.android.utils.AccessibilityEventListener;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class DelayedFeedbackProcessor implements AccessibilityEventListener {

    public static final int MIN_API_LEVEL = Build.VERSION_CODES.JELLY_BEAN_MR1;

    /**
     * Wait in milliseconds between gesture start and feedback; a gesture ending sooner produces no
     * feedback.
     */
    private static final int DELAY_MS = 100;

    private final Handler handler = new Handler();
    private final Runnable feedbackRunnable = new Runnable() {
        @Override
        public void run() {
            feedbackController.playHaptic(R.array.l);
            feedbackController.playAuditory(R.raw.s, 1.0f, 0.5f);
        }
    };

    private final FeedbackController feedbackController;

    public DelayedFeedbackProcessor(FeedbackController feedbackController) {
        if (feedbackController == null) {
            // A null controller is rejected here, so the runnable never has to check for null.
            throw new IllegalStateException();
        }
        this.feedbackController = feedbackController;
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START: {
                // 延迟消息
                handler.postDelayed(feedbackRunnable, DELAY_MS);
            }
            break;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END: {
                //取消延迟消息
                handler.removeCallbacks(feedbackRunnable);
                // Stops feedback that has already started, in case the gesture ended after the
                // delay.
                feedbackController.interrupt();
            }
            break;
        }
    }

}
