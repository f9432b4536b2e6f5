/*
 * Wraps one speech synthesizer proxy as a shared instance that tracks the last spoken text and
 * whether speech is in progress. speak hands text to the proxy and marks it pending and speaking.
 * The listener's callback records the reported id as the last text, clears speaking and notes the
 * time, which repeatLast uses to keep a one-second gap. Construction saves the value from
 * SynthProxy.i() and replaces it; restoreSetting and release pass the saved value back.
 */
package net.evnotec.tback.tutorial;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import com.android.tback.R;
import com.android.utils.SynthProxyFactory;
import com.belsalor.tts.SynthProxy;

/**
 * 负责与合成器交互及管理消息状态等。
 */
public class TtsManager {

    private static TtsManager instance;

    private Context context;
    private SynthProxy synthProxy;
    private String lastText = "";
    private String pendingText = "";
    private boolean speaking;// 正在说
    private int originalSetting;
    private long lastSpeakTime;// 上次说话时间
    /**
     * Bound to the looper of the thread that first builds the instance, so the delayed screenshot
     * runnable runs there.
     */
    private Handler handler = new Handler();
    private static final long DELAY_MS = 1000;// 重复播报的最小间隔
    /**
     * Does nothing if no ScreenShotService instance exists when the delay expires.
     */
    private Runnable screenshotRunnable = new Runnable() {
        @Override
        public void run() {
            if(ScreenShotService.getInstance() != null)
                ScreenShotService.getInstance().requestScreenshot();
        }
    };

    private SynthProxy.b listener = new SynthProxy.b() {
        @Override
        public void a(String utteranceId, String error) {
            // This id becomes lastText, which repeatLast later speaks again.
            lastText = utteranceId;
            pendingText = "";
            speaking = false;
            lastSpeakTime = SystemClock.uptimeMillis();
            if(TextUtils.equals(utteranceId, context.getString(R.string.abq))){
                // 播报完该条文案后延时截屏
                handler.postDelayed(screenshotRunnable, 200 *15);
            }
        }
    };

    private TtsManager(Context context) {
        this.context = context;

        synthProxy = SynthProxyFactory.create(context);
        synthProxy.a(listener);
        originalSetting = SynthProxy.i();
        // 保存原有设置后替换为新值
        SynthProxy.i(-26214);
    }

    /**
     * Later calls ignore the new context; release resets the instance to null so the next call
     * builds a fresh one.
     */
    public static TtsManager getInstance(Context context){
        if(instance == null){
            instance = new TtsManager(context);
        }
        return instance;
    }

    /**
     * Returns null before the first getInstance(Context) or after release.
     */
    public static TtsManager getInstance(){
        return instance;
    }

    public void speak(CharSequence text){
        try {
            // If the proxy throws, speaking and pendingText keep their old values, because both
            // are set only after this call returns.
            synthProxy.b(text.toString(), "");
            speaking = true;
            pendingText = text.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void speakNew(CharSequence text){
        if(speaking){
            stop();
        }
        speak(text);
    }

    public void stop(){
        synthProxy.k();
    }

    public boolean isSpeaking() {
        return speaking;
    }

    // 恢复原有设置
    public void restoreSetting(){
        SynthProxy.i(originalSetting);
    }
    /**
     * 重复播放上一条
     */
    public void repeatLast(){
        // 正在播报或距上次播报结束不足1秒时，不再次播放
        if (!speaking && SystemClock.uptimeMillis() - lastSpeakTime >= DELAY_MS) {
            // For example, with lastSpeakTime at 5000 ms and now at 5800 ms, 800 < 1000 and
            // nothing is spoken.
            speak(lastText);
        }
    }

    /**
     * Restores the saved setting and detaches the listener, then clears the singleton so
     * getInstance() returns null.
     */
    public void release(){
        if(speaking)
            stop();
        SynthProxy.i(originalSetting);
        reset();
        synthProxy.b(listener);
        instance = null;
    }

    // 清空文案和播报状态
    public void reset(){
        lastText = "";
        pendingText = "";
        speaking = false;
    }
}
