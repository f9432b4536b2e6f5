/*
 * Backs up and restores app preferences as a JSON array of typed key/value items. The backup is
 * kept in a local backups.json under external storage and, for a logged-in user, on the server.
 * The backup button runs BackupTask: it collects values and writes the file on a background
 * thread, then uploads the same text on the UI thread through backupToServer. The restore button
 * fetches the server copy, saves it as the local file and applies it with RestoreTask; on a
 * request error it applies the local file instead. The status view shows the local file's modified
 * time or the server's "time" field.
 */
package net.evnotec.tback.activity;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import com.alibaba.fastjson.JSON;
import com.android.tback.R;
import com.android.utils.SharedPrefUtils;
import com.belsalor.tts.SynthProxy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.DeviceConfig;
import net.evnotec.tback.activity.GestureManageSetting.GestureManageActivity;
import net.evnotec.tback.bean.BackupItem;
import net.evnotec.tback.user.UserManager;
import net.evnotec.tback.user.bean.UserInfo;
import net.evnotec.tback.user.util.UserApi;
import net.evnotec.tback.util.DateUtils;
import net.evnotec.tback.util.ToastUtils;
import net.evnotec.tback.view.DisplayTextView;

import org.json.JSONObject;

public class BackupAndRecoverActivity extends Activity implements View.OnClickListener {
    /**
     * Shows the last backup time, "未备份", or a server message.
     */
    private DisplayTextView backupStatusView;
    /**
     * Read at creation; checkLogin reads it again while it is still null.
     */
    private UserInfo userInfo;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.a3);
        findViewById(R.id.da).setOnClickListener(this);
        findViewById(R.id.db).setOnClickListener(this);
        backupStatusView = findViewById(R.id.d_);
        userInfo = UserManager.getUserInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshBackupTime();
    }

    private void refreshBackupTime() {
        // The local file wins: if it exists, its modified time is shown and no request is made.
        File backupFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/安卓读屏/backups.json");
        if (backupFile.exists()) {
            backupStatusView.setUserInfo(DateUtils.formatTime(backupFile.lastModified()));
        } else {
            // With no file and no login, the status view keeps whatever it showed before.
            if (UserManager.isLogin()) {
                UserApi.getSetting(UserManager.getUserId(), new HttpCallback() {
                    @Override
                    public void onSuccess(ResponseResult responseResult) {
                        String display = "未备份";
                        if (responseResult != null) {
                            try {
                                // With a success code, the result is parsed as JSON and its "time"
                                // is shown; otherwise the server's message is shown. Any parse
                                // failure leaves "未备份".
                                display = responseResult.isCode() ? new JSONObject(responseResult.getResult()).getString("time") : responseResult.getStr();
                            } catch (Exception e) {
                            }
                        }
                        backupStatusView.setUserInfo(display);
                    }

                    @Override
                    public void onError(ErrorInfo errorInfo) {
                        backupStatusView.setUserInfo("未备份");
                    }
                });
            }
        }
    }

    private void backupToServer(String content) {
        // checkLogin toasts and returns false when logged out, so nothing is sent. The local file
        // has already been written by BackupTask by then.
        if (checkLogin()) {
            UserApi.postSetting(content, userInfo.getUserId(), new HttpCallback() {
                @Override
                public void onSuccess(ResponseResult responseResult) {
                    if (responseResult != null && responseResult.isCode()) {
                        ToastUtils.show(getApplicationContext(), "备份成功");
                        // Refreshing after the upload shows the local file's time if BackupTask
                        // managed to write it.
                        refreshBackupTime();
                    }
                }

                @Override
                public void onError(ErrorInfo errorInfo) {

                }
            });
        }
    }

    /**
     * The server backup's "content" field is saved as the local file, the form readLocalBackup
     * hands to RestoreTask. If that write throws, the restore does not start.
     */
    private void restoreFromServer() {
        if (checkLogin()) {
            UserApi.getSetting(userInfo.getUserId(), new HttpCallback() {
                @Override
                public void onSuccess(ResponseResult responseResult) {
                    if (responseResult != null) {
                        if (responseResult.isCode()) {
                            try {
                                JSONObject backupJson = new JSONObject(responseResult.getResult());
                                writeBackupFile(backupJson.getString("content"));
                                new RestoreTask().execute(backupJson.getString("content"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A reply without a success code only shows the server's message, and
                            // no settings change.
                            ToastUtils.show(getApplicationContext(), responseResult.getStr());
                        }
                    }
                }

                @Override
                public void onError(ErrorInfo errorInfo) {
                    // On a request error the restore uses whatever readLocalBackup returns.
                    new RestoreTask().execute(readLocalBackup());
                }
            });
        }
    }

    private String readLocalBackup() {
        // Lines are appended without their line breaks. This keeps the JSON intact, because line
        // breaks in JSON are only whitespace between tokens.
        StringBuilder builder = new StringBuilder();
        File backupFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/安卓读屏/backups.json");
        if (backupFile.exists()) {
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(backupFile));
                for (String line; (line = reader.readLine()) != null; ) {
                    builder.append(line);
                }
            } catch (Exception e) {
                // A read error is printed, and whatever was read up to that point is returned.
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return builder.toString();
    }

    private boolean checkLogin() {
        // userInfo may have been null at creation if no user was logged in then.
        if (userInfo == null) {
            userInfo = UserManager.getUserInfo();
        }
        boolean isLogin = UserManager.isLogin();
        if (!isLogin) {
            ToastUtils.show(this, "请先登陆后再使用此功能");
        }
        return isLogin;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.da:
                // A backup always writes the local file first; the upload in onPostExecute then
                // needs a login.
                new BackupTask().execute();
                break;
            case R.id.db:
                restoreFromServer();
                break;
        }
    }

    /**
     * 将备份内容写入本地备份文件
     */
    private void writeBackupFile(String content) throws IOException {
        // mkdir creates only this last directory and its result is not checked. A failure shows up
        // as the FileWriter's IOException.
        File file = new File(Environment.getExternalStorageDirectory(), "安卓读屏");
        if (!file.exists()) {
            file.mkdir();
        }
        File backupFile = new File(file, "backups.json");
        // FileWriter replaces any existing file.
        BufferedWriter writer = new BufferedWriter(new FileWriter(backupFile));
        try {
            writer.write(content);
        } finally {
            // Closing in finally flushes the buffer even when write throws midway.
            writer.close();
        }
    }

    private class BackupTask extends AsyncTask<Void, Integer, String> {

        @Override
        protected String doInBackground(Void... voids) {
            return collectBackupData(voids);
        }

        /**
         * Builds one BackupItem per preference in a fixed order: typed keys from
         * DeviceConfig.PREFERENCE_TYPES, boolean keys, int keys, gesture keys, eight numbered
         * gesture values, then navigation menu values. Type codes are 0 for int, 1 for boolean and
         * 2 for string, the same codes RestoreTask switches on.
         */
        protected String collectBackupData(Void... voids) {
            SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(getApplicationContext());
            List<BackupItem> backupItems = new ArrayList<>();
            Map<String, Integer> preferenceTypes = DeviceConfig.PREFERENCE_TYPES;
            Object storedValue = new Object();
            for (String key : preferenceTypes.keySet()) {
                BackupItem item = new BackupItem();
                int type = preferenceTypes.get(key);
                switch (type) {
                    case 0:
                        storedValue = prefs.getInt(key, 0);
                        break;
                    case 1:
                        storedValue = prefs.getBoolean(key, true);
                        break;
                    case 2:
                        storedValue = prefs.getString(key, "");
                        break;
                }
                item.setType(type);
                item.setKey(key);
                item.setValue(storedValue);
                backupItems.add(item);
            }

            Resources resources = getResources();
            for (int id : DeviceConfig.BOOLEAN_KEY_RES_IDS) {
                BackupItem item = new BackupItem();
                // Each of these resource strings is a boolean key that defaults to true.
                String key = resources.getString(id);
                boolean value = prefs.getBoolean(key, true);
                item.setType(1);
                item.setKey(key);
                item.setValue(value);
                backupItems.add(item);
            }

            for (int id : DeviceConfig.INT_KEY_RES_IDS) {
                BackupItem item = new BackupItem();
                String key = resources.getString(id);
                int value = prefs.getInt(key, 0);
                item.setType(0);
                item.setKey(key);
                item.setValue(value);
                backupItems.add(item);
            }

            // The two arrays are read at the same index, so key i falls back to the string at
            // gestureValueIds[i]. For example, gesture key 3 defaults to
            // resources.getString(gestureValueIds[3]).
            int[] gestureNameIds = GestureManageActivity.GESTURE_KEY_RES_IDS;
            int[] gestureValueIds = GestureManageActivity.GESTURE_DEFAULT_VALUE_RES_IDS;
            for (int i = 0, len = gestureNameIds.length; i < len; i++) {
                BackupItem item = new BackupItem();
                String key = resources.getString(gestureNameIds[i]);
                item.setValue(prefs.getString(key, resources.getString(gestureValueIds[i])));
                item.setKey(key);
                item.setType(2);
                backupItems.add(item);
            }

            // There are always eight string keys, "sp_key_gesture_value_0" to
            // "sp_key_gesture_value_7", each defaulting to "1".
            for (int i = 0; i < 8; i++) {
                BackupItem item = new BackupItem();
                String key = "sp_key_gesture_value_" + i;
                item.setValue(prefs.getString(key, String.valueOf(1)));
                item.setKey(key);
                item.setType(2);
                backupItems.add(item);
            }

            // There is one int key per array entry, such as "sp_key_navigation_menu_value0", with
            // no underscore before the index. Each defaults to the array's value at that index.
            int[] navigationValue = resources.getIntArray(R.array.r);
            for (int i = 0, len = navigationValue.length; i < len; i++) {
                BackupItem item = new BackupItem();
                String key = "sp_key_navigation_menu_value" + i;
                item.setValue(prefs.getInt(key, navigationValue[i]));
                item.setKey(key);
                item.setType(0);
                backupItems.add(item);
            }

            String values = JSON.toJSONString(backupItems);
            try {
                // A write failure is only printed; the collected JSON is still returned and
                // uploaded.
                writeBackupFile(values);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return values;
        }

        @Override
        protected void onPostExecute(String content) {
            // onPostExecute runs on the UI thread, which is where the upload request and its
            // callbacks start.
            onBackupDone(content);
        }

        protected void onBackupDone(String content) {
            backupToServer(content);
        }
    }

    private class RestoreTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... strings) {
            return restoreSettings(strings);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onRestoreDone(result);
        }

        protected Boolean restoreSettings(String... strings) {
            boolean result = false;
            if (strings != null && strings.length != 0) {
                // The casts below rely on each value parsing back as the boxed type that matches
                // its type code.
                List<BackupItem> backupItems = JSON.parseArray(strings[0], BackupItem.class);
                // 备份内容为空时无可恢复的设置
                if (backupItems == null) {
                    return false;
                }
                SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                for (BackupItem item : backupItems) {
                    // Items with a type code outside 0 to 2 are skipped.
                    switch (item.getType()) {
                        case 0:
                            editor.putInt(item.getKey(), (Integer) item.getValue());
                            break;
                        case 1:
                            editor.putBoolean(item.getKey(), (Boolean) item.getValue());
                            break;
                        case 2:
                            editor.putString(item.getKey(), (String) item.getValue());
                            break;
                    }
                    editor.apply();
                }
                // The result is true only when this final commit reports that the write succeeded.
                result = editor.commit();
            }
            return result;
        }

        protected void onRestoreDone(Boolean result) {
            // A failed restore shows nothing. Only success toasts and calls
            // SynthProxy.reloadSettings.
            if (result) {
                ToastUtils.show(getApplicationContext(), "恢复成功");
                SynthProxy.reloadSettings(getApplicationContext());

            }
        }
    }
}
