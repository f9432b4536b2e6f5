/*
 * Shows a forum post in a WebView. Each time the screen resumes, it reads fid and tid from the
 * launching intent and asks UserApi for the post. On success it loads the returned string as a
 * URL. Loading progress is shown in a horizontal ProgressDialog held in a field. The dialog is
 * created on the first update, updated on later ones and dismissed at 100.
 */
package net.evnotec.tback.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.tback.R;

import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.util.ToastUtils;

public class FuromWebSourceActivity extends Activity {
    private WebView webView;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.at);
        this.webView = findViewById(R.id.fv);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // Missing extras arrive as -1 and are passed to the query unchanged.
        int tid = intent.getIntExtra("tid", -1);
        // Because this runs in onResume, the query and the page load repeat every time the screen
        // returns to the front.
        UserApi.queryBbsPost(intent.getIntExtra("fid", -1), tid, new HttpCallback() {
            @Override
            public void onSuccess(ResponseResult response) {
                // Only a successful response loads anything. A failed or empty result leaves the
                // WebView blank; a failed request also shows why.
                if (response != null && response.isCode()) {
                    FuromWebSourceActivity.this.loadPage(response.getResult());
                }
            }

            @Override
            public void onError(ErrorInfo error) {
                // The error's message is shown to the user as a toast.
                ToastUtils.show(FuromWebSourceActivity.this, error.getMessage());
            }
        });
    }

    /**
     * The URL is loaded first and the clients and settings are applied after it. Each later resume
     * installs them again.
     */
    private void loadPage(String url) {
        this.webView.loadUrl(url);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the link here and returning true keeps navigation inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings settings = this.webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // Cached copies are used even when stale, and the network is used only when nothing is
        // cached.
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any value below 100 opens or updates the dialog. For example, 30 then 70 then
                // 100 shows one dialog that moves to 70 and then closes.
                if (newProgress == 100) {
                    dismissProgress();
                } else {
                    showProgress(newProgress);
                }
            }

            private void showProgress(int progress) {
                if (FuromWebSourceActivity.this.progressDialog == null) {
                    // The first update creates the dialog with its starting progress and shows it.
                    // It is cancelable, so the user can close it with back.
                    FuromWebSourceActivity.this.progressDialog = new ProgressDialog(FuromWebSourceActivity.this);
                    FuromWebSourceActivity.this.progressDialog.setTitle("正在加载");
                    FuromWebSourceActivity.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    FuromWebSourceActivity.this.progressDialog.setProgress(progress);
                    FuromWebSourceActivity.this.progressDialog.setCancelable(true);
                    FuromWebSourceActivity.this.progressDialog.show();
                    return;
                }
                FuromWebSourceActivity.this.progressDialog.setProgress(progress);
            }

            private void dismissProgress() {
                if (FuromWebSourceActivity.this.progressDialog != null && FuromWebSourceActivity.this.progressDialog.isShowing()) {
                    try {
                        FuromWebSourceActivity.this.progressDialog.dismiss();
                        // The field is cleared whether dismiss succeeds or throws, so the next
                        // load creates a fresh dialog.
                        FuromWebSourceActivity.this.progressDialog = null;
                    } catch (Exception e) {
                        FuromWebSourceActivity.this.progressDialog = null;
                    }
                }
            }
        });
    }
}
