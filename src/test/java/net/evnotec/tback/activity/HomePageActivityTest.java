/*
 * Exercises HomePageActivity with ServerRule in place. It covers tab switching and the
 * announcement that follows, the settings tab's list of screens, first start with the
 * accessibility service off, and refreshing a logged-in user's profile from StubServer. open
 * builds the activity through setup and drains the main looper, so posted work has run before a
 * test looks at the views.
 */
package net.evnotec.tback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Color;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.ListView;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import net.evnotec.server.ServerRule;
import net.evnotec.server.StubServer;
import net.evnotec.tback.fragments.MainSettingFragment;
import net.evnotec.tback.tutorial.SavePictureListenerService;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.bean.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTextToSpeech;


@RunWith(RobolectricTestRunner.class)
public class HomePageActivityTest {

    @Rule
    public ServerRule server = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private HomePageActivity open() {
        HomePageActivity activity = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void tabsSwitchPagesAndTheSelectedTabIsAnnounced() {
        TalkBackServiceTest.connect(Robolectric.buildService(TalkBackService.class));
        AccessibilityManager manager =
                (AccessibilityManager) context.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Accessibility events are only dispatched while the manager reports itself enabled, so
        // the announcement would not be recorded without this.
        shadowOf(manager).setEnabled(true);
        HomePageActivity activity = open();
        Button settings = activity.findViewById(R.id.dv);
        Button forum = activity.findViewById(R.id.dw);
        // The selected tab's text is blue and the others white; the settings tab is selected at
        // start.
        assertEquals(Color.BLUE, settings.getCurrentTextColor());

        forum.performClick();
        // The forum tab is page 1 of the ViewPager.
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.du)).getCurrentItem());
        assertEquals(Color.BLUE, forum.getCurrentTextColor());
        assertEquals(Color.WHITE, settings.getCurrentTextColor());
        String announced = null;
        // The loop keeps the last announcement seen, so the assertion checks the most recent one
        // against the forum tab's label.
        for (AccessibilityEvent event : shadowOf(manager).getSentAccessibilityEvents()) {
            if (event.getEventType() == AccessibilityEvent.TYPE_ANNOUNCEMENT) {
                announced = event.getText().get(0).toString();
            }
        }
        assertEquals(forum.getText().toString(), announced);
    }

    @Test
    public void settingsTabOpensEachListedScreen() {
        HomePageActivity activity = open();
        Fragment tab = activity.getSupportFragmentManager().getFragments().get(0);
        // The list is laid out first because getChildAt(i) below must return real rows.
        ListView list = SettingScreensTest.layout((ListView) tab.getView());
        // Order matters: clicking position i must start screens[i].
        String[] screens = {AnnounceSettingActivity.class.getName(),
                PersonalizationActivity.class.getName(), EffectsSettingActivity.class.getName(),
                "net.evnotec.tback.activity.SpeechEngineSetting.SpeechEngineSettingActivity",
                "net.evnotec.tback.activity.GestureManageSetting.GestureManageActivity",
                SpeechOrderSettingActivity.class.getName(),
                "net.evnotec.tback.activity.MoreSetting.MoreSettingActivity",
                BackupAndRecoverActivity.class.getName(),
                "net.evnotec.tback.activity.MoreSetting.AboutUsActivity",
                "net.evnotec.tback.activity.MoreSetting.UpdateLogActivity"};
        assertTrue(tab instanceof MainSettingFragment);
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            list.performItemClick(list.getChildAt(i), i, i);
            // Each started intent is taken off the queue, so every click is checked against its
            // own intent.
            assertEquals(screens[i],
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void withTheServiceOffTheTipsAreSpokenAndThePictureListenerStarts() {
        // The service is switched off before open, so the activity starts with it inactive.
        TalkBackServiceTest.serviceOff();
        HomePageActivity activity = open();
        // Firing onInit with SUCCESS by hand lets the activity speak its tips; the looper is
        // drained afterwards so they are queued.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(SavePictureListenerService.class.getName(), shadowOf(activity)
                .getNextStartedService().getComponent().getClassName());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The texts are joined with | and spaces are dropped, so the contains checks do not depend
        // on how the tips were split or spaced.
        String spoken = String.join("|", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
                .getSpokenTextList()).replace(" ", "");
        assertTrue(spoken, spoken.contains(context.getString(R.string.ac8)));
        assertTrue(spoken, spoken.contains(context.getString(R.string.ac6)));
    }

    @Test
    public void loggedInUserWithoutDataIsRefreshedFromTheServer() {
        // The server account gets a nickname that the device copy below lacks.
        StubServer.User user = ServerRule.loggedIn(2001, "13800138000");
        user.nickName = "读屏用户";
        // Logged in, but only the phone and password are kept on the phone.
        UserManager.getInstance().updateUser(new UserInfo(0, user.phone, user.passwordMd5,
                null, null, null, null, null, true));
        open();
        // The refresh must replace the local UserInfo with the server's copy, nickname included,
        // and the user stays logged in.
        ServerRule.await(() -> "读屏用户".equals(UserManager.getUserInfo().getNickName()));
        assertTrue(UserManager.isLogin());
    }
}
