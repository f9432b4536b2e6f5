/*
 * Runs OcrRecognizer on OcrFixture's text image and checks which result it hands back. With no
 * service connected it is a BaiduOcr. With the service connected and the a8h preference at 0 it is
 * a TencentOcr. With the preference at 1 and a logged-in user it is null, and the error message is
 * spoken. The recognizer answers through a callback, so recognize collects results in a list and
 * waits until one arrives.
 */
package net.evnotec.tback.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;
import com.google.android.marvin.talkback.TalkBackServiceTest;

import net.evnotec.tback.bean.ocr.Ocr;
import net.evnotec.tback.bean.ocr.baidu.BaiduOcr;
import net.evnotec.tback.bean.ocr.baidu.Word;
import net.evnotec.tback.bean.ocr.tencent.TencentOcr;
import net.evnotec.tback.bean.ocr.tencent.TencetWord;
import net.evnotec.tback.ocr.OcrFixture;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrRecognizerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceController<TalkBackService> service;
    /**
     * Filled by the callback; recognize returns its first entry, so each test calls recognize only
     * once.
     */
    private final List<Ocr> results = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        OcrFixture.setUp();
    }

    @After
    public void tearDown() {
        // service stays null in the test that never connects one.
        if (service != null) {
            service.destroy();
        }
        // Login is static and is reset so the next test starts logged out.
        UserManager.setLogin(false);
        OcrFixture.tearDown();
    }

    private Ocr recognize() throws Exception {
        new OcrRecognizer(context, OcrFixture.textImage(), new OcrCallback() {
            @Override
            public void onOcrResult(Ocr ocr) {
                results.add(ocr);
            }
        }).start();
        // The callback may come after start returns, so the test waits; a null result still makes
        // the list non-empty, which errorReplyIsSpoken relies on.
        OcrFixture.waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    private void connectService(int vendor) {
        // Written before the service connects; 0 leads to the TencentOcr shape and 1 leads here to
        // the error reply.
        PreferenceHelper.setInt(context, context.getString(R.string.a8h), vendor);
        service = Robolectric.buildService(TalkBackService.class);
        TalkBackServiceTest.connect(service);
    }

    @Test
    public void serviceOffUsesTheGuideEndpointAndGetsBaiduWords() throws Exception {
        // Baidu's shape without a login: the guide endpoint (ocr/ocr.do would ask for one).
        BaiduOcr ocr = (BaiduOcr) recognize();
        assertEquals(1, ocr.getOcrTyepe());
        List<String> texts = new ArrayList<>();
        for (Word word : ocr.getWords_result()) {
            texts.add(word.getWords());
        }
        assertEquals("[HELLO, WORLD, OPEN, 42]", texts.toString());
        Word hello = ocr.getWords_result().get(0);
        // Every word carries its own characters, so HELLO's list has five entries, the first being
        // H.
        assertEquals(5, hello.getChars().size());
        assertEquals("H", hello.getChars().get(0).getChar());
    }

    @Test
    public void serviceOnUsesTencentByDefault() throws Exception {
        connectService(0);
        TencentOcr ocr = (TencentOcr) recognize();
        assertEquals(0, ocr.getOcrTyepe());
        TencetWord open = ocr.getItems().get(2);
        assertEquals("OPEN", open.getItemstring());
        assertEquals("O", open.getWords().get(0).getCharacter());
    }

    @Test
    public void errorReplyIsSpoken() throws Exception {
        UserManager.setLogin(true);
        // Even with this user logged in, the reply is an error: recognize gets null and the
        // reply's message must be spoken.
        UserManager.getUserInfo().setUserId(2002);
        connectService(1);
        assertNull(recognize());
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Waited for rather than checked once, since the speech may come after the null result.
        OcrFixture.waitFor(() -> org.robolectric.Shadows.shadowOf(tts).getSpokenTextList().contains("请先登录"));
    }
}
