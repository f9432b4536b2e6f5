/*
 * Requests the latest release from the server with a signed form. On a successful reply it stores
 * the release's version code, name and URL in the shared settings under the keys UpdateManager
 * reads. The request is asynchronous: check returns at once, and UpdateManager sees new values
 * only after onSuccess has applied them. Failures are only logged.
 */
package net.evnotec.tback.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.android.utils.SharedPrefUtils;

import net.evnotec.http.EvnotecHttpClient;
import net.evnotec.http.HttpCallback;
import net.evnotec.http.ResponseResult;
import net.evnotec.http.SignUtils;
import net.evnotec.http.error.ErrorInfo;
import net.evnotec.tback.user.util.StringUtil;
import net.evnotec.tback.user.util.UserApi;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks the server for the app's latest release and keeps it in the settings, where UpdateManager
 * compares it with the installed version.
 */
public class VersionChecker {

    /**
     * Package-private so UpdateManager, in the same package, reads with these same key strings;
     * renaming one here changes both sides.
     */
    static final String KEY_CODE = "sp_key_latest_version_code";
    static final String KEY_NAME = "sp_key_latest_version_name";
    static final String KEY_URL = "sp_key_latest_version_url";
    private static final String VERSION_URL = UserApi.BASE_URL + "/service/api/system/version.do";

    private final Context context;

    public VersionChecker(Context context) {
        // The application context outlives any Activity, so holding it in the callback keeps no
        // Activity alive.
        this.context = context.getApplicationContext();
    }

    public void check() {
        EvnotecHttpClient client = EvnotecHttpClient.getInstance();
        // With no client instance there is no request, nothing is stored and no callback runs.
        if (client == null) {
            return;
        }
        Map<String, String> params = new HashMap<>();
        // The random string goes into the params before signing, so the signature covers it; tsign
        // is added afterwards and is not part of what was signed.
        params.put("str", StringUtil.randomString());
        params.put("tsign", SignUtils.sign(params));
        client.getForm(VERSION_URL, params, new HttpCallback() {
            @Override
            public void onSuccess(ResponseResult result) {
                if (!result.isCode() || result.getResult() == null) {
                    return;
                }
                // A missing versionCode reads as 0 through getIntValue, and a missing versionName
                // or url as null. putString with null removes the key, so a reply without a url
                // leaves UpdateManager with no URL and no dialog.
                JSONObject latest = JSON.parseObject(result.getResult());
                SharedPreferences prefs = SharedPrefUtils.getSharedPreferences(context);
                prefs.edit().putInt(KEY_CODE, latest.getIntValue("versionCode"))
                        .putString(KEY_NAME, latest.getString("versionName"))
                        .putString(KEY_URL, latest.getString("url")).apply();
            }

            @Override
            public void onError(ErrorInfo errorInfo) {
                // The error is logged under this class's tag, and the stored release stays as it
                // was.
                LogUtils.log("VersionChecker", errorInfo.getMessage());
            }
        });
    }
}
