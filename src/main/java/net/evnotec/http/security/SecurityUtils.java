/*
 * Encrypts and decrypts protocol fields as the class comment describes. The one-argument methods
 * use DEFAULT_KEY, and every method funnels into crypt, which derives the key and runs the cipher.
 */
package net.evnotec.http.security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Field encryption of the app's protocol: AES/ECB/PKCS5Padding with the MD5 of the key text as
 * the 128-bit key, Base64 (no wrap) text out. Null passes through unchanged.
 */
public class SecurityUtils {

    /** The key shared with the server for request fields (password). */
    public static final String DEFAULT_KEY = "net.evnotec.http";

    /**
     * Example: a 5-byte UTF-8 text pads to one 16-byte block, which gives 24 Base64 characters. A
     * 16-byte text gains a whole padding block, giving 32 bytes and 44 characters.
     */
    public static String encrypt(String text) {
        return encrypt(text, DEFAULT_KEY);
    }

    public static String decrypt(String text) {
        return decrypt(text, DEFAULT_KEY);
    }

    public static String encrypt(String text, String key) {
        if (text == null) {
            return null;
        }
        byte[] out = crypt(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), key);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String text, String key) {
        if (text == null) {
            return null;
        }
        // Text that is not valid Base64 makes Base64.decode throw IllegalArgumentException before
        // crypt runs.
        byte[] out = crypt(Cipher.DECRYPT_MODE, Base64.decode(text, Base64.NO_WRAP), key);
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] data, String key) {
        try {
            // MD5 always yields 16 bytes, so key text of any length becomes a 128-bit AES key.
            byte[] raw = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(raw, "AES"));
            // A wrong key or damaged input usually fails the padding check in doFinal and is
            // rethrown below as IllegalArgumentException.
            return cipher.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException("crypt failed", e);
        }
    }
}
