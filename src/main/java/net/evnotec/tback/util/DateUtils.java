/*
 * Formats and parses times with one fixed pattern, building a new formatter on every call.
 */
package net.evnotec.tback.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Dates in the server's and the payment service's format, yyyy-MM-dd HH:mm:ss. */
public class DateUtils {

    /**
     * SimpleDateFormat keeps mutable state, so a fresh instance per call lets these static methods
     * run on several threads at once; it uses the default time zone.
     */
    private static SimpleDateFormat format() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    }

    public static String formatTime(long millis) {
        return format().format(new Date(millis));
    }

    /** The date a text gives, or null when it is empty or not a date. */
    public static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        try {
            // An empty or malformed text makes parse throw ParseException and gives null; text
            // after a complete time is ignored.
            return format().parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date currentDate() {
        return new Date();
    }
}
