/*
 * Runs one text recognition of a bitmap in the background and hands the parsed result to an
 * OcrCallback on the main thread, with a looping sound playing while it works. start launches
 * OcrTask. OcrTask compresses the bitmap to JPEG under a lock on the recognizer and picks
 * recognizeTencent or recognizeBaidu from a stored preference and the service state. The result
 * then goes to deliverResult. Either deliverResult or stop ends the sound, drops the callback and
 * recycles the bitmap. The cancelled flag, set by stop and read on the worker thread after the
 * network call, keeps a late response from being spoken or delivered. recognizeAzure is not
 * reached from start.
 */
package net.evnotec.tback.tutorial;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.evnotec.http.HttpClient;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.SignUtils;
import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.bean.microsoft.OCR;
import net.evnotec.tback.bean.ocr.Ocr;
import net.evnotec.tback.bean.ocr.baidu.BaiduOcr;
import net.evnotec.tback.bean.ocr.tencent.TencentOcr;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.user.util.StringUtil;
import net.evnotec.tback.util.PreferenceHelper;

/**
 * One-shot recognizer. It owns the bitmap and recycles it after the result is delivered or after
 * stop(), so an instance cannot be restarted.
 */
public class OcrRecognizer {

    /**
     * Shared between the main thread and the worker; recognize and stop touch it only while
     * holding the lock on this recognizer, so the worker never compresses a recycled bitmap.
     */
    private Bitmap bitmap;
    private Context context;
    private OcrCallback callback;
    private TutorialSoundPlayer soundPlayer;
    private OcrTask ocrTask;
    /**
     * Set by start and cleared by deliverResult; stop does nothing unless it is true.
     */
    private boolean running;
    /**
     * Volatile because stop sets it on the main thread while recognizeTencent and recognizeBaidu
     * read it on the worker after their network call.
     */
    private volatile boolean cancelled = false;

    public OcrRecognizer(Context context, Bitmap bitmap, OcrCallback callback) {
        this.context = context;
        this.bitmap = bitmap;
        this.callback = callback;

        soundPlayer = new TutorialSoundPlayer(context);
    }

    /**
     * Uses the thread pool rather than the default serial executor, so the request is not queued
     * behind other AsyncTasks. The looping sound plays until deliverResult or stop plays the end
     * sound.
     */
    public void start() {
        ocrTask = new OcrTask();
        ocrTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        soundPlayer.startLoop();

        running = true;
    }

    /**
     * 取消正在进行的识别并释放资源。
     */
    public void stop() {
        if (running) {
            if (soundPlayer != null) {
                soundPlayer.playEndSound();
            }
            if (ocrTask != null) {
                // Once a task is cancelled, AsyncTask calls onCancelled instead of onPostExecute,
                // so deliverResult does not run and stop must release the bitmap itself below.
                ocrTask.cancel(true);
            }
            if (soundPlayer != null) {
                soundPlayer.playEndSound();
                soundPlayer = null;
            }
            callback = null;
            // Holding the lock means the bitmap cannot be recycled while recognize is compressing
            // it.
            synchronized (this) {
                if (bitmap != null) {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            cancelled = true;
        }
    }

    /**
     * start passes no arguments, so params is always empty.
     */
    private class OcrTask extends AsyncTask<String, Void, Ocr> {

        /**
         * An exception is stored here and recognize returns null, so the callback only ever sees a
         * null result for a failure.
         */
        private Exception exception = null;

        @Override
        protected Ocr doInBackground(String... params) {
            return recognize(params);
        }

        protected Ocr recognize(String... params) {
            try {

                Ocr ocr = null;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                synchronized (OcrRecognizer.this) {
                    // A null bitmap means stop has already run, so no upload is attempted.
                    if (bitmap == null) return null;
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 50, byteArrayOutputStream);// 压缩位图
                }
                ByteArrayInputStream inputStream = new ByteArrayInputStream(
                        byteArrayOutputStream.toByteArray());

                // The preference defaults to 0 when never set; with an active service that selects
                // recognizeTencent.
                int selectedVendor = PreferenceHelper.getInt(context, context.getString(R.string.a8h), 0);
                // 未选择1（百度）且TalkBackService.getServiceState()非0时用腾讯识别，否则用百度识别
                if (selectedVendor != 1 && TalkBackService.getServiceState() != TalkBackService.SERVICE_STATE_INACTIVE) {
                    ocr = recognizeTencent(inputStream);
                } else {
                    ocr = recognizeBaidu(inputStream);
                }
                inputStream.close();
                return ocr;
            } catch (Exception e) {
                exception = e;

                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Ocr result) {
            deliverResult(result);
        }

        /**
         * Runs on the main thread. The callback is called at most once and never after stop().
         * The sound and bitmap are released whether or not a result arrived.
         */
        protected void deliverResult(Ocr result) {
            super.onPostExecute(result);

            if (soundPlayer != null) {
                soundPlayer.playEndSound();
                soundPlayer = null;
            }

            if (callback != null && !cancelled) {
                callback.onOcrResult(result);
                callback = null;
            }
            running = false;
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * Only language and detectOrientation reach the query string, because buildUrl runs before the
     * image bytes are added. The whole map, including the raw bytes under "data", is then passed
     * to HttpClient.post. The response is parsed straight into OCR with no empty or error check.
     */
    public OCR recognizeAzure(InputStream image, String language, boolean detectOrientation)
            throws IOException {
        Map<String, Object> params = new HashMap<>();
        /* 指定识别的语言 */
        params.put("language", language);
        /* 是否检测文本方向 */
        params.put("detectOrientation", detectOrientation);
        String baseUrl = "https://api.cognitive.azure.cn/vision/v1.0/ocr";
        String url = ImageUtils.buildUrl(baseUrl, params);
        /* 直接传二进制图片数据 */
        params.put("data", ImageUtils.readBytes(image));
        String response = new HttpClient().post(url, params);
        return JSON.parseObject(response, OCR.class);
    }

    /**
     * Posts the raw JPEG bytes as the request body with the signed random string in the URL. An
     * empty response, or an envelope that parses to null, is spoken as an error and returns null.
     * When isCode is false the server's message is spoken and null is returned. On success the
     * result payload is parsed and tagged with type 0.
     */
    public TencentOcr recognizeTencent(InputStream is) throws IOException {
        Map<String, Object> params = new HashMap<>();
        /* 随机字符串，会参与签名运算 */
        params.put("str", StringUtil.randomString());
        // Signed before anything else is added, so the signature covers only str.
        params.put("tsign", SignUtils.sign(params, 0));
        String url = ImageUtils.buildUrl("https://www.ocr-host.example/app/rest/v1.0/service/api/tencent/ocr.do", params);
        byte[] data = ImageUtils.readBytes(is);
        /* 直接传二进制图片数据 */
        params.put("data", data);
        String response = new HttpClient().post(url, data);
        // Checked right after the blocking post, so a response arriving after stop is neither
        // spoken nor parsed.
        if (cancelled) return null;
        if (TextUtils.isEmpty(response)) {
            TalkBackBridge.speak("访问出错");
            return null;
        } else {
            ResponseResult result = JSON.parseObject(response, ResponseResult.class);
            if (result != null) {
                TencentOcr ocr = null;
                if (result.isCode()) {
                    ocr = JSON.parseObject(result.getResult(), TencentOcr.class);
                } else {
                    TalkBackBridge.speak(result.getStr());
                }
                if (ocr != null) {
                    ocr.setOcrTyepe(0);
                }
                return ocr;
            } else {
                TalkBackBridge.speak("访问出错");
                return null;
            }
        }
    }

    /**
     * When TalkBackService.getInstance() is non-null, a logged-in user is required. Otherwise this returns
     * null without any network call.
     */
    public BaiduOcr recognizeBaidu(InputStream is) throws IOException {
        Map<String, Object> params = new HashMap<>();
        /* 随机字符串，会参与签名运算 */
        params.put("str", StringUtil.randomString());
        UserInfo userInfo = UserManager.getUserInfo();
        String url;
        // Without a service instance the guide endpoint is used and no user id is sent. With one,
        // userId is added before signing, so tsign covers it and it appears in the query string.
        if (TalkBackService.getInstance() == null) {
            url = "https://www.ocr-host.example/app/rest/v1.0/service/api/guide/guide.do";
        } else {
            if (userInfo != null && UserManager.isLogin()) {
                String userId = String.valueOf(userInfo.getUserId());
                params.put("userId", userId);// 实际传入用户的id
                url = "https://www.ocr-host.example/app/rest/v1.0/service/api/ocr/ocr.do";
            } else return null;
        }
        params.put("tsign", SignUtils.sign(params, 0));
        url = ImageUtils.buildUrl(url, params);
        byte[] data = ImageUtils.readBytes(is);
        /* 直接传二进制图片数据 */
        params.put("data", data);
        String response = new HttpClient().post(url, data);
        if (cancelled) return null;
        if (TextUtils.isEmpty(response)) {
            TalkBackBridge.speak("访问出错");
            return null;
        } else {
            ResponseResult result = JSON.parseObject(response, ResponseResult.class);
            if (result != null) {
                BaiduOcr ocr = null;
                if (result.isCode()) {
                    ocr = JSON.parseObject(result.getResult(), BaiduOcr.class);
                } else {
                    TalkBackBridge.speak(result.getStr());
                }
                if (ocr != null) {
                    // Type 1 distinguishes this result from the 0 set by recognizeTencent.
                    ocr.setOcrTyepe(1);
                }
                return ocr;
            } else {
                TalkBackBridge.speak("访问出错");
                return null;
            }
        }
    }
}
