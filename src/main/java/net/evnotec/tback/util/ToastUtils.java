/*
 * Shows short toasts; the resource overload resolves the string and passes it to the text
 * overload.
 */
package net.evnotec.tback.util;

import android.content.Context;
import android.widget.Toast;

/** Short toasts, from a text or a string resource. */
public class ToastUtils {

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * getString throws Resources.NotFoundException when no string has this id.
     */
    public static void show(Context context, int resId) {
        show(context, context.getString(resId));
    }
}
