/*
 * Checks that a forum post fetched from StubServer by fid and tid appears in AnnouncementActivity.
 * For fid 1 it shows as one TextView per paragraph; for fid 2 it shows as a WebView opened on the
 * post page. FuromWebSourceActivity must load that same page. Replies arrive off the main thread,
 * so every check waits through ServerRule.await.
 */
package net.evnotec.tback.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tback.R;

import net.evnotec.server.ServerRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A forum post from the server, in the text screen and in the web screen. */
@RunWith(RobolectricTestRunner.class)
public class ForumPostScreensTest {
    @Rule
    public ServerRule server = new ServerRule();

    private static Intent post(int fid, int tid) {
        return new Intent().putExtra("fid", fid).putExtra("tid", tid).putExtra("title", "新版本发布说明");
    }

    @Test
    public void announcementShowsThePostLineByLine() {
        AnnouncementActivity a = Robolectric.buildActivity(AnnouncementActivity.class, post(1, 1)).setup().get();
        LinearLayout content = a.findViewById(R.id.d9);
        // Waits until the content layout has at least two children.
        ServerRule.await(() -> content.getChildCount() > 1);
        assertEquals("新版本发布说明", ((TextView) a.findViewById(R.id.d8)).getText().toString());
        // The post's paragraphs are the last two children, each indented with two full-width
        // spaces.
        assertEquals("　　新版本已经发布。", ((TextView) content.getChildAt(content.getChildCount() - 2)).getText().toString());
        assertEquals("　　修复了若干问题。", ((TextView) content.getChildAt(content.getChildCount() - 1)).getText().toString());
        // onResume fetches the post again. The view at index 1 is replaced by a new one, and that
        // replacement is how the refresh is detected.
        Object r = content.getChildAt(1);
        a.onResume();
        ServerRule.await(() -> content.getChildAt(1) != r);
    }

    @Test
    public void announcementShowsAWebPostInAWebView() {
        AnnouncementActivity a = Robolectric.buildActivity(AnnouncementActivity.class, post(2, 1)).setup().get();
        LinearLayout content = a.findViewById(R.id.d9);
        ServerRule.await(() -> content.getChildCount() > 0);
        WebView web = (WebView) content.getChildAt(content.getChildCount() - 1);
        // Only the end of the URL is checked, because the host part carries the server's randomly
        // chosen port.
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/service/bbs/page.do?fid=2&tid=1"));
    }

    @Test
    public void webSourceLoadsThePostPage() {
        FuromWebSourceActivity a = Robolectric.buildActivity(FuromWebSourceActivity.class, post(2, 1)).setup().get();
        WebView web = a.findViewById(R.id.fv);
        ServerRule.await(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/service/bbs/page.do?fid=2&tid=1"));
    }
}
