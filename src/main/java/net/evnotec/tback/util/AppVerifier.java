/*
 * Checks the running app's label, package name and signing signature against encrypted values in
 * the [TBack] section of assets/apkInfo.ini, and throws a RuntimeException when they differ.
 * readApkInfoSection parses one section into a key-value map, and matchesApkInfo decrypts the
 * three stored values and compares them. writeLog and logInstalledApps are separate helpers that
 * record app details to a file or to the log.
 */
package net.evnotec.tback.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import net.evnotec.authentication.AuthUtils;
import net.evnotec.http.security.SecurityUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppVerifier {

    private static final String CONFIG_FILE_NAME = "apkInfo.ini";
    private static final String KEY_VALUE_SEPARATOR = "=";
    public static final String APP_SECTION_TAG = "TBack";
    public static final String INPUT_METHOD_TAG = "InputMethod";

    /**
     * 读取配置文件中的APP相关的信息的Section
     */
    public static Map<String, String> readApkInfoSection(final Context context, String sectionTag) {
        Map<String, String> map = null;
        InputStream inputStream = null;
        InputStreamReader input = null;
        BufferedReader buffreader = null;
        try {
            boolean isCurrentSection = false;
            map = new HashMap<>();
            inputStream = context.getAssets().open(CONFIG_FILE_NAME);
            input = new InputStreamReader(inputStream);
            buffreader = new BufferedReader(input);
            String line;
            // A line starting with '[' starts a section, and the section counts when its header
            // contains the tag anywhere, so "[TBack]" matches "TBack". Inside that section, each
            // line with '=' is split at its first '=', and both sides are trimmed: "appName = x=y"
            // stores key "appName" and value "x=y". A repeated key keeps its last value.
            while ((line = buffreader.readLine()) != null) {
                if (line.startsWith("[")) {
                    isCurrentSection = line.contains(sectionTag);
                }
                if (isCurrentSection && line.contains(KEY_VALUE_SEPARATOR)) {
                    int indexSeparator = line.indexOf(KEY_VALUE_SEPARATOR);
                    map.put(line.substring(0, indexSeparator).trim(), line.substring(indexSeparator + 1).trim());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (input != null) {
                    input.close();
                }
                if (buffreader != null) {
                    buffreader.close();
                }
            } catch (IOException e) {
            }
        }
        return map;
    }

    /**
     * 对APP相关的信息进行校验。
     * 1.获取本地的APP信息；2.获取配置文件中的APP对应的APP信息；3.对比与配置文件中信息是否完全匹配
     */
    public static void verifyApkInfo(final Context context) {
        Map<String, String> iniMap = readApkInfoSection(context, APP_SECTION_TAG);
        String apkName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
        String packageName = context.getPackageName();
        String signature = AuthUtils.getAppSignature(context);
        Map<String, String> apkConfig = new HashMap<>();
        apkConfig.put("appName", apkName);
        apkConfig.put("packageId", packageName);
        apkConfig.put("apkSignature", signature);
        // 将现在的ApkInfo和配置文件中读取到的ApkInfo比较是否一致，不一致时抛出异常。
        if (!matchesApkInfo(iniMap, apkConfig)) {
            throw new RuntimeException();
        }
    }

    /**
     * Returns true only when all three pairs (appName, packageId, apkSignature) are equal, and false
     * when the file's values can't be read or decrypted (no apkInfo.ini).
     */
    public static boolean matchesApkInfo(Map<String, String> iniMap,
                                         Map<String, String> apkMap) {
        // 0 stands for a match and 1 for a mismatch; only the final comparison result == 0 reaches
        // the caller.
        int result = 1;
        String iniAppName = null;
        String iniPackageName = null;
        String iniSignature = null;
        String appName = apkMap.get("appName");
        String packageN = apkMap.get("packageId");
        String signature = apkMap.get("apkSignature");
        try {
            // 对iniMap的键值对进行解密
            iniAppName = SecurityUtils.decrypt(iniMap.get("appName"),
                    "YOUR_DECRYPT_KEY");
            iniPackageName = SecurityUtils.decrypt(iniMap.get("packageId"),
                    "YOUR_DECRYPT_KEY");
            iniSignature = SecurityUtils.decrypt(iniMap.get("apkSignature"),
                    "YOUR_DECRYPT_KEY");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        // 只要这三个值同时相等，则比较的结果就是true。如果其中任意一个值不相等，比较的结果就是false
        boolean appNameEqual = TextUtils.equals(appName, iniAppName);
        boolean packageNameEqual = TextUtils.equals(packageN,
                iniPackageName);
        boolean signatureEqual = TextUtils.equals(signature, iniSignature);
        if (appNameEqual && packageNameEqual && signatureEqual) {
            result = 0;
        } else {
            result = 1;
        }
        return result == 0;
    }

    /**
     * Opens log.txt in the app's files directory without append, so each call replaces the file
     * with a single line holding the three values.
     */
    private static void writeLog(final Context context, String appName, String packageName, String signature) {
        File apkNameFile = new File(context.getFilesDir(), "log.txt");
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(apkNameFile);
            // 将信息写入到内部存储中。
            StringBuffer sb = new StringBuffer();
            sb.append("apkName = ").append(appName)
                    .append(" packageName = ").append(packageName)
                    .append(" signature = ").append(signature);
            byte[] writebyte = sb.toString().getBytes();
            fos.write(writebyte);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 记录本地安装的所有应用的包名和名称
     */
    public static void logInstalledApps(final Context context) {
        // GET_UNINSTALLED_PACKAGES also lists packages that were removed but kept their data. Each
        // package's label and name go to LogUtils under the tag "tttt".
        List<PackageInfo> packageInfos = context.getPackageManager().getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (PackageInfo info : packageInfos) {
            String nameString = info.applicationInfo.loadLabel(context.getPackageManager()).toString();
            String packageString = info.packageName;
            LogUtils.log("tttt", "应用的名字:" + nameString);
            LogUtils.log("tttt", "应用的包名字:" + packageString);
        }
    }
}
