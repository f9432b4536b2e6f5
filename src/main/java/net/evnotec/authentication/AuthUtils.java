/*
 * Static helpers for the user system. They read the device IMEI and wrap it in AuthInfo, decrypt a
 * stored encrypted IMEI, check IMEI or MEID format, and give a lower-case hex MD5 of passwords or
 * of the signing certificate. The readers turn every failure into null, while md5Hex throws.
 */
package net.evnotec.authentication;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.security.MessageDigest;

import net.evnotec.http.security.SecurityUtils;

/**
 * Device identity and digests used by the user system.
 */
public class AuthUtils {

    /** Lower-case hex MD5, the form the server keeps passwords in. */
    public static String md5Hex(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            // MD5 is a standard algorithm, so this only wraps the checked exception; callers see
            // it as unchecked.
            throw new IllegalStateException(e);
        }
    }

    /** The device's IMEI, or null when it can't be read (no permission, or API 29+). */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String id = tm == null ? null : tm.getDeviceId();
            // An empty id is also turned into null, so callers only test for null.
            return TextUtils.isEmpty(id) ? null : id;
        } catch (Exception e) {
            return null;
        }
    }

    /** Null when the device has no readable IMEI. */
    public static AuthInfo getAuthInfo(Context context) {
        String imei = getImei(context);
        // getAuthInfo never builds an AuthInfo holding an empty IMEI.
        return imei == null ? null : new AuthInfo(imei);
    }

    public static String decryptImei(String enimei) {
        try {
            // A malformed or undecryptable value gives null instead of an exception.
            return SecurityUtils.decrypt(enimei);
        } catch (Exception e) {
            return null;
        }
    }

    /** An IMEI (15 digits) or MEID (14 hex digits). */
    public static boolean isValidImei(String imei) {
        // "123456789012345" (15 digits) and "A0000012345678" (14 hex digits) pass; 16 digits or
        // null fail.
        return imei != null && (imei.matches("\\d{15}") || imei.matches("[0-9A-Fa-f]{14}"));
    }

    /** Hex MD5 of the app's first signing certificate, or null. */
    @SuppressLint("PackageManagerGetSignatures")
    public static String getAppSignature(Context context) {
        try {
            Signature[] signatures = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            // Only the first certificate is hashed; an app signed with several gives the digest of
            // signatures[0].
            return signatures == null || signatures.length == 0 ? null
                    : md5Hex(signatures[0].toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            // Masking with 0xff keeps negative bytes to two digits: byte -1 becomes "ff", not
            // "ffffffff".
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
