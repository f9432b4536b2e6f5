/*
 * Each resume reads "tid" and "fid" (each -1 if missing) and "title" from the launching intent and
 * queries the post through UserApi.queryBbsPost. A successful reply goes to showAnnouncement, and
 * an error shows its message as a toast. showAnnouncement turns content that starts with "<p>"
 * into plain text, then clears the content area. It either hands an http address to showWebPage or
 * adds one styled TextView per non-empty line. The progressDialog field is shared across page
 * loads by the web view's progress callback.
 */
package net.evnotec.tback.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.tback.R;

import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.util.LogUtils;
import net.evnotec.tback.util.ToastUtils;

/**
 * Shows a forum post picked by the "fid" and "tid" extras as a title followed by one white text
 * row per non-empty line, or a post kept as a web page in a web view under the title.
 */
public class AnnouncementActivity extends Activity {
    private ProgressDialog progressDialog;
    private LinearLayout contentLayout;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a2);
        // Rows and web views are added to this layout; the title has its own view.
        contentLayout = findViewById(R.id.d9);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        // Without a launching intent there is nothing to query, so the screen closes.
        if (intent == null) {
            finish();
            return;
        }
        // Missing extras are sent to the query as -1.
        int tid = intent.getIntExtra("tid", -1);
        int fid = intent.getIntExtra("fid", -1);
        final String title = intent.getStringExtra("title");
        UserApi.queryBbsPost(fid, tid, new HttpCallback() {
            @Override
            public void onSuccess(ResponseResult responseResult) {

                LogUtils.log("tttt", responseResult == null ? "null" : responseResult.toString());
                // Only a response with a success code is shown. Error codes leave the content area
                // as it is; onError also shows why.
                if (responseResult != null && responseResult.isCode()) {
                    showAnnouncement(responseResult, title);
                }
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                ToastUtils.show(AnnouncementActivity.this, errorInfo.getMessage());
            }
        });
    }

    private void showWebPage(String url) {
        // A new WebView is built on each call and added to the content layout that
        // showAnnouncement has just cleared.
        WebView webView = new WebView(this);
        contentLayout.addView(webView);
        webView.loadUrl(url);
        //  这个当使用android系统自带浏览器，点击页面链接的时候不会转跳到另一个activity中，依然在该webview当中显示。
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        // 支持js脚本
        webSettings.setJavaScriptEnabled(true);
        // 优先使用缓存:
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // 即当页面全部加载后才会取消
                if (newProgress == 100) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                } else {
                    // The dialog is created on the first progress below 100 and reused after that.
                    // Setting it to null at 100 lets a later load, such as a followed link, create
                    // a fresh one. Trace: 10 creates it at 10, 60 updates it, and 100 dismisses it
                    // and clears the field.
                    if (progressDialog == null) {
                        progressDialog = new ProgressDialog(AnnouncementActivity.this);
                        progressDialog.setTitle("正在加载");
                        // 这里是水平进度条
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(newProgress);
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                    } else {
                        progressDialog.setProgress(newProgress);
                    }
                }
            }
        });
    }

    private void showAnnouncement(ResponseResult result, String title) {
        String content = result.getResult();
        // Only content that begins exactly with "<p>" is treated as HTML. Html.fromHtml turns
        // paragraphs into line breaks, which the split below turns into separate rows.
        if (content.startsWith("<p>")) {
            Spanned spanned = Html.fromHtml(result.getResult());
            // With no parsed text the method returns before touching the title or rows, so
            // whatever was shown before stays.
            if (spanned == null) {
                return;
            }
            content = spanned.toString();
        }


        TextView titleView = findViewById(R.id.d8);
        // A missing "title" extra gives null, which TextView shows as empty text.
        titleView.setText(title);
        // The post is queried on every resume: its rows replace those shown before.
        contentLayout.removeAllViews();
        // A post kept as a web page comes as its address, shown in a web view under the title.
        if (content.startsWith("http")) {
            showWebPage(content);
            return;
        }
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // Empty pieces are skipped, so "a\n\nb" gives the pieces "a", "" and "b" and produces two
        // rows.
        for (String msg : content.split("\n")) {
            if (TextUtils.isEmpty(msg)) {
                continue;
            }
            TextView textView = new TextView(AnnouncementActivity.this);
            textView.setLayoutParams(param);
            // Two full-width spaces are prefixed as a first-line indent.
            textView.setText("　　" + msg);
            // setTextSize(float) uses sp units; the padding is in pixels.
            textView.setTextSize(22);
            textView.setTextColor(Color.WHITE);
            textView.setPadding(10, 10, 10, 10);
            contentLayout.addView(textView);

        }
    }
}
