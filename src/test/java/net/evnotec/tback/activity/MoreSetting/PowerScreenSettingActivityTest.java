/*
 * Checks that two taps on the screen's step control store an engine alpha value of 10 and that the
 * connected service applies it as the alpha of its accessibility overlay window. The overlay is
 * looked for among the views of the service's window manager, not the activity's, so the service
 * is connected before the screen opens.
 */
package net.evnotec.tback.activity.MoreSetting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import net.evnotec.tback.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PowerScreenSettingActivityTest {

    @Test
    public void brightnessStepDimsTheScreenThroughTheService() {
        TalkBackService service =
                TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        Activity activity = Robolectric.setupActivity(PowerScreenSettingActivity.class);
        // Each tap moves one step. After the second tap the stored value is 10 and the overlay
        // alpha is 0.1, which is the stored value divided by 100.
        activity.findViewById(R.id.el).performClick();
        activity.findViewById(R.id.el).performClick();

        assertEquals(10, PreferenceHelper.getInt(activity, "sp_key_engine_alpha_type", 0));
        ShadowWindowManagerImpl windowManager = Shadow.extract(
                service.getSystemService(Context.WINDOW_SERVICE));
        View overlay = null;
        // The loop keeps the last view whose window type is the accessibility overlay and skips
        // any other window the service has added.
        for (View view : windowManager.getViews()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) {
                overlay = view;
            }
        }
        assertEquals(0.1f, overlay.getAlpha(), 0.001f);
    }
}
