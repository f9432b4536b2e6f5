/*
 * Shows clipboard text passed in by the launching Intent in an editable field and, on a button
 * press, puts the edited text back on the system clipboard, optionally also writing it to a
 * timestamped text file on external storage. The clipboard step first asks a shared helper to drop
 * the entry at the passed index, then sets the new primary clip. The file write runs on a
 * background task after the activity has already been asked to finish.
 */
package net.evnotec.tback.activity.Editor;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;

import com.android.tback.R;

import net.evnotec.tback.Agency;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 剪切板编辑器.
 */
public class ClipboardEditorActivity extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys: the text to edit and the position of that entry in the helper's clip
     * list.
     */
    public static final String EXTRA_CLIP_DATA = "clip_data";
    public static final String EXTRA_CLIP_INDEX = "clip_index";
    private static final String SAVE_DIR = "/安卓读屏/剪切板文件";

    private EditText editText;

    private ClipboardManager clipboardManager;
    /**
     * Stays 0 when the Intent has no index extra, so entry 0 is then the one removed.
     */
    private int clipIndex = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Window window = getWindow();
        // Must run before setContentView, or the platform throws.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.a4);
        initViews();
    }

    private void initViews() {
        editText = findViewById(R.id.dc);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        findViewById(R.id.dd).setOnClickListener(this);
        findViewById(R.id.de).setOnClickListener(this);
        findViewById(R.id.df).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-read on every resume, so returning to the activity replaces any unsaved edits with
        // the original extra text.
        final Intent intent = getIntent();
        if (intent == null) {
            finish();
            return;
        }
        final CharSequence data = intent.getCharSequenceExtra(EXTRA_CLIP_DATA);
        clipIndex = intent.getIntExtra(EXTRA_CLIP_INDEX,0);
        editText.setText(data);
        setTitle(R.string.a0c);
    }

    @Override
    public void onClick(View v) {
        // Clicks on any view not matched below, including the third registered button, skip
        // straight to finish.
        switch (v.getId()) {
            //保存到剪切板。
            case R.id.dd:
                copyToClipboard(editText.getText().toString());
                break;
            //保存到文件
            case R.id.df:
                final CharSequence text = editText.getText().toString();
                copyToClipboard(text);
                // Copies first, then starts the background write; finish does not wait for the
                // file.
                saveToFile(text);
                break;
        }
        finish();
    }

    private void saveToFile(CharSequence text) {
        new SaveClipTask().execute(text);
    }

    /**
     * 将内容设置到剪切板.
     *
     * @param text 需要复制的内容。
     */
    private void copyToClipboard(CharSequence text) {
        // The null label leaves the clip without a description.
        final ClipData clip = ClipData.newPlainText(null, text);
        //先去掉该项。
        Agency.getInstance().getClipboardHelper().removeClipItem(clipIndex);
        //再将该项放置进剪切板。
        clipboardManager.setPrimaryClip(clip);
    }

    /**
     * 保存编辑的内容到文件
     */
    private class SaveClipTask extends AsyncTask<CharSequence, Object, Object> {

        @Override
        protected Object doInBackground(CharSequence... params) {
            return writeText(params);
        }

        /**
         * Only the first argument is written.
         */
        protected Object writeText(CharSequence... args) {
            if (args != null) {
                final String dirName = Environment.getExternalStorageDirectory()
                        .getPath()
                        + SAVE_DIR;
                final File dir = new File(dirName);
                if (!dir.exists()) {
                    dir.mkdirs();
                }

                // The name is the time to the second, so two saves within one second write to the
                // same file and the later replaces the earlier.
                final SimpleDateFormat dateFormat = new SimpleDateFormat(
                        "yyyyMMddHHmmss");
                final File file = new File(dir, dateFormat
                        .format(new Date())
                        + ".txt");
                FileOutputStream os = null;
                try {
                    os = new FileOutputStream(file);
                    // getBytes uses the platform default charset.
                    os.write(args[0].toString().getBytes());
                    os.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (os != null) {
                        try {
                            os.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Always null; the task result is not used.
            return null;
        }
    }
}
