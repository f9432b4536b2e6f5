/*
 * Hosts AnnouncementFragment in a plain FragmentActivity and waits for the three posts it loads
 * from the stub server. It then clicks the second post and checks the intent that opens
 * AnnouncementActivity. Finally it builds that activity from the recorded intent and waits for the
 * post body to be laid out as text views.
 */
package net.evnotec.tback.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.tback.R;

import net.evnotec.server.ServerRule;
import net.evnotec.tback.activity.AnnouncementActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnnouncementFragmentTest {

    @Rule
    public ServerRule server = new ServerRule();

    @Test
    public void listsTheServersPostsAndOpensOne() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AnnouncementFragment fragment = new AnnouncementFragment();
        // commitNow attaches the fragment synchronously, so getView below already returns its
        // view.
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
        // The fragment's root view is itself the ListView, so it is cast directly.
        final ListView list = (ListView) fragment.getView();
        ServerRule.await(() -> list.getAdapter().getCount() == 3);

        // Clicks position 1 with id 1 and no row view, meaning the second of the three posts.
        list.performItemClick(null, 1, 1);
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(AnnouncementActivity.class.getName(), open.getComponent().getClassName());
        // The second post carries fid 1, tid 2 and its title into the extras read by
        // AnnouncementActivity.
        assertEquals(1, open.getIntExtra("fid", -1));
        assertEquals(2, open.getIntExtra("tid", -1));
        assertEquals("使用帮助", open.getStringExtra("title"));

        AnnouncementActivity post = Robolectric.buildActivity(AnnouncementActivity.class, open).setup().get();
        LinearLayout content = post.findViewById(R.id.d9);
        ServerRule.await(() -> content.getChildCount() > 0);
        // The expected text starts with two ideographic spaces, so the paragraph indent added by
        // the activity is part of the check.
        assertEquals("　　双指下滑打开菜单。", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
