/*
 * Moves guidepost records between the shared store and a JSON file so they can be backed up and
 * restored. Export asks the store for its records, turns them into JSON on a single background
 * thread, writes a dated file in the app's external cache directory and reports the file back
 * through the listener. Import reads the text from a content URI on the calling thread, parses
 * each entry and hands the list to the store with the caller's listener. Failures are posted to
 * the listener on the handler's thread.
 */
package net.evnotec.tback.guidepost;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.tback.R;
import com.android.utils.LogUtils;
import com.google.android.marvin.talkback.TalkBackService;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音黑板导入导出类
 */

public class GuidepostTransfer {
    private static final String KEY_PACKAGE_NAME = "package_name";
    private static final String KEY_VIEW_NAME = "view_name";
    private static final String KEY_TEXT = "Guidepost_text";
    private static final String KEY_PACKAGE_VERSION = "package_version";
    private static final String KEY_TIMESTAMP = "timestamp";
    private static final String KEY_ARRAY = "Guideposts_array";
    private static final String KEY_TYPE = "guidepost_type";
    private static final String KEY_CLASS_NAME = "guidepost_class_name";
    private static final String KEY_TITLE = "guidepost_title";
    private static final String KEY_SWITCH_MODE = "guidepost_switch_mode";
    private static final String KEY_CLICK_MODE = "guidepost_click_mode";
    /**
     * Taken from the running service when one exists, so imports and exports act on the same
     * records the service uses; otherwise a separate store is built from the context.
     */
    private GuidepostStore store;
    /**
     * One worker thread: export jobs run in submission order and never at the same time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Created with no looper argument, so the thread that builds this object must have a looper,
     * and every callback posted here runs on that thread.
     */
    private Handler mainHandler = new Handler();


    private Context context;

    public GuidepostTransfer(Context context) {
        TalkBackService service = TalkBackService.getInstance();
        if (service != null) {
            store = service.getGuidepostStore();
        } else {
            store = new GuidepostStore(context);
        }
        this.context = context;
    }

    /**
     * Reading and parsing happen on the calling thread. A file with no usable entries calls
     * nothing on the listener, while a read or parse error posts onFailure. With deleteExists set,
     * the store decides whether existing records are dropped before the new ones are added.
     */
    public void importGuideposts(Uri uri, boolean deleteExists, ExportListener listener) {
        try {
            String json = readText(uri);
            if (json != null) {
                List<GuidePost> guidePosts = fromJson(json);
                if (guidePosts.size() != 0) {
                    store.addGuideposts(guidePosts, deleteExists, listener);
                }
            }
        } catch (Exception e) {
            notifyFailure(listener);
            e.printStackTrace();
            LogUtils.log(Log.ERROR, "failed to import Guideposts");
        }
    }

    /**
     * A null listener is allowed and simply gets no callback.
     */
    private void notifyFailure(final ExportListener listener) {
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFailure();
                }
            });
        }
    }

    /**
     * An empty or null result from the store shows a short toast instead of writing a file, and
     * the listener is not called in that case.
     */
    public void exportGuideposts(final ExportListener listener) {
        store.loadGuideposts(new GuidepostListTask.ListResultListener() {
            @Override
            public void onListChanged(List<GuidePost> guideposts) {
                if (guideposts != null && guideposts.size() != 0) {
                    saveGuideposts(guideposts, listener);
                } else {
                    Toast.makeText(context, R.string.guidepost_export_empty, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Runs on the single-thread executor, so exports never overlap. Success and failure are posted
     * through mainHandler, which belongs to the looper of the thread that built this object.
     */
    private void saveGuideposts(final List<GuidePost> guideposts, final ExportListener listener) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String json = toJson(guideposts);
                    if (json != null) {
                        final File file = createExportFile();
                        writeToFile(json, file);
                        if (listener != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onSuccess(file);
                                }
                            });
                        }
                    } else {
                        notifyFailure(listener);
                    }
                } catch (Exception ignore) {
                    notifyFailure(listener);
                    LogUtils.log(Log.ERROR, "Failed to export Guideposts");
                }
            }
        });
    }

    /**
     * The name carries only the day, so a second export on the same day reuses the same path, and
     * FileWriter then replaces the earlier file.
     */
    private File createExportFile() throws IOException {
        File dir = context.getExternalCacheDir();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String name = format.format(new Date());
        String fileName = String.format("tback_guideposts_%s.tbg", name);
        return new File(dir, fileName);
    }

    /**
     * Closing in finally releases the file even when the write throws; the exception still reaches
     * the export job, which reports failure.
     */
    private void writeToFile(String text, File file) throws IOException {
        Writer writer = new BufferedWriter(new FileWriter(file));
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /**
     * Null entries are skipped, so the array can be shorter than the list. Every field is written
     * under the keys fromJson reads back, which keeps an exported file importable.
     */
    String toJson(List<GuidePost> guideposts) throws JSONException {
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        for (GuidePost gp : guideposts) {
            if (gp != null) {
                JSONObject o = new JSONObject();
                o.put(KEY_PACKAGE_NAME, gp.getPackageName());
                o.put(KEY_VIEW_NAME, gp.getViewName());
                o.put(KEY_TEXT, gp.getText());
                o.put(KEY_PACKAGE_VERSION, gp.getPackageVersion());
                o.put(KEY_TIMESTAMP, gp.getTimestamp());
                o.put(KEY_CLASS_NAME, gp.getClassName());
                o.put(KEY_TITLE, gp.getTitle());
                o.put(KEY_SWITCH_MODE, gp.getAutoSwitch());
                o.put(KEY_CLICK_MODE, gp.getAutoClick());
                o.put(KEY_TYPE, gp.getGuidepostType());
                array.put(o);
            }
        }
        json.put(KEY_ARRAY, array);
        return json.toString();
    }

    @NonNull
    List<GuidePost> fromJson(String json) throws JSONException {
        List<GuidePost> guideposts;
        JSONObject root = new JSONObject(json);
        // getJSONArray throws when the key is missing or not an array, which fails the whole
        // import rather than returning an empty list.
        JSONArray array = root.getJSONArray(KEY_ARRAY);
        if (array == null) {
            guideposts = Collections.emptyList();
        } else {
            int size = array.length();
            guideposts = new ArrayList<>(size);

            String packageName;
            String className;
            String viewName;
            String guidepostText;
            String guidepostTitle;
            int switchMode;
            int clickMode;
            int guidePostType;
            int packageVersion;
            long timestamp;

            for (int i = 0; i < size; i++) {
                // getString and getInt throw on missing keys, so one entry without a package,
                // view, class name, switch mode, type, version or timestamp aborts the whole
                // import.
                JSONObject o = array.getJSONObject(i);
                packageName = o.getString(KEY_PACKAGE_NAME);
                // Entries whose package, view or class name is empty are dropped one by one, and
                // parsing carries on with the next entry.
                if (TextUtils.isEmpty(packageName)) {
                    continue;
                }
                viewName = o.getString(KEY_VIEW_NAME);
                if (TextUtils.isEmpty(viewName)) {
                    continue;
                }
                className = o.getString(KEY_CLASS_NAME);
                if (TextUtils.isEmpty(className)) {
                    continue;
                }
                // Text and title are optional and become empty strings when absent.
                guidepostText = o.optString(KEY_TEXT);
                guidepostTitle = o.optString(KEY_TITLE);
                switchMode = o.getInt(KEY_SWITCH_MODE);
                // Default click mode for entries that do not carry one
                clickMode = 10001;
                // An entry with click mode 3 keeps 3, while an entry with no click mode key gets
                // the default above.
                if (o.has(KEY_CLICK_MODE)) {
                    clickMode = o.getInt(KEY_CLICK_MODE);
                }
                guidePostType = o.getInt(KEY_TYPE);

                packageVersion = o.getInt(KEY_PACKAGE_VERSION);
                timestamp = o.getLong(KEY_TIMESTAMP);

                guideposts.add(new GuidePost(packageName, className,
                        viewName, guidepostText, guidepostTitle, switchMode, clickMode, guidePostType, packageVersion, timestamp));
            }
        }
        return guideposts;
    }

    /**
     * Each line gets a trailing newline, including the last one, so "a\nb" without a final newline
     * comes back as "a\nb\n". That has no effect on JSON parsing.
     */
    private String readText(Uri uri) throws IOException {
        StringBuilder sb = new StringBuilder();
        InputStream is = context.getContentResolver().openInputStream(uri);
        BufferedReader br = new BufferedReader(new InputStreamReader(is));
        String line;
        try {
            while ((line = br.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } finally {
            br.close();
        }
        return sb.toString();
    }

    /**
     * Shared by import and export: onSuccess receives the written file on export, and onFailure is
     * posted through the main handler.
     */
    public interface ExportListener {
        void onSuccess(File file);

        void onProgress(int percentage);

        void onFailure();
    }

    /**
     * No-op listener for callers that need no callbacks.
     */
    public static class EmptyExportListener implements ExportListener {
        @Override
        public void onSuccess(File file) {

        }

        @Override
        public void onProgress(int percentage) {

        }

        @Override
        public void onFailure() {

        }
    }
}
