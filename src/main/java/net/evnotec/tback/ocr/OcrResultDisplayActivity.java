/*
 * Shows the OCR text passed in the "ocr_result" extra and offers three actions: copy it to the
 * clipboard, save it through TalkBackService's label manager, or close. An empty result shows a
 * toast and closes at once. Every pause sends the "net.evnotec.tback.broadcast_ocr" broadcast with
 * result true.
 */
package net.evnotec.tback.ocr;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.android.tback.R;
import com.google.android.marvin.talkback.TalkBackService;

import net.evnotec.tback.TalkBackBridge;
import net.evnotec.tback.util.ToastUtils;

/**
 * OCR识别结果显示
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class OcrResultDisplayActivity extends Activity implements View.OnClickListener {

    /**
     * Null or empty hides the save button, so the save click path only runs with a non-empty
     * value.
     */
    private String supportAddLabel;
    private String ocrResult;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ae);
        initViews();
    }

    private void initViews() {
        // The copy listener is set before the intent check, so it is attached even when the
        // activity is about to finish.
        findViewById(R.id.ec).setOnClickListener(this);
        TextView ocrResultTextView = findViewById(R.id.eb);
        Intent intent = getIntent();
        if (intent == null) {
            finish();
        } else {
            ocrResult = intent.getStringExtra("ocr_result");
            // TextUtils.isEmpty covers both a missing extra and an empty string, such as the one
            // OcrRecognizePartActivity builds for an unknown OCR type.
            if (TextUtils.isEmpty(ocrResult)) {
                ToastUtils.show(this, "未识别到文字");
                finish();
            } else {
                ocrResultTextView.setText(ocrResult);
                supportAddLabel = intent.getStringExtra(OcrRecognizePartActivity.EXTRA_SUPPORT_ADD_LABEL);
                TextView saveResultTextView = findViewById(R.id.ed);
                if (!TextUtils.isEmpty(supportAddLabel)) {
                    saveResultTextView.setOnClickListener(this);
                } else {
                    saveResultTextView.setVisibility(View.GONE);
                }
                (findViewById(R.id.ee)).setOnClickListener(this);
            }
        }
    }

    private void sendResultBroadcast(boolean result) {
        Intent intent = new Intent("net.evnotec.tback.broadcast_ocr");
        intent.putExtra("result", result);
        sendBroadcast(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onPause also runs when the activity finishes or is covered, so listeners get true for
        // every exit, whichever button was used.
        sendResultBroadcast(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ec:
                copyToClipboard(ocrResult);
                break;
            case R.id.ed:
                TalkBackService service = TalkBackService.getInstance();
                // Without a running service the click does nothing and the activity stays open.
                if (service != null) {
                    service.getLabelManager().addLabel(supportAddLabel, ocrResult);
                    TalkBackBridge.speak("添加成功");
                    finish();
                }
                break;
            case R.id.ee:
                finish();
                break;
            default:
                break;
        }
    }

    private void copyToClipboard(String text) {
        ClipboardManager manager = (ClipboardManager) getSystemService(Activity.CLIPBOARD_SERVICE);
        manager.setPrimaryClip(ClipData.newPlainText("", text));
        ToastUtils.show(this, R.string.vx);
    }
}
