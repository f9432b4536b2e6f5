/*
 * Shows a label and a value as one line of text, padded by 10dp and vertically centred. The label
 * is read once, in the constructor, from the view's tag. Each setter then rewrites the whole text
 * as label, full-width colon, value.
 */
package net.evnotec.tback.view;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * 显示带有标签的文本框
 */

public class DisplayTextView extends TextView {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String PADDING_ATTR = "padding";

    private String label;

    public DisplayTextView(Context context) {
        this(context, null);
    }

    public DisplayTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public DisplayTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // 10dp padding
        float density = getResources().getDisplayMetrics().density;
        // Converts 10dp to pixels, rounding to nearest: a density of 2.75 gives 27.5 + 0.5 = 28
        // px.
        int padding = (int) (density * 10.0f + 0.5f);
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER_VERTICAL);

        // The tag must be a String or the cast throws; a missing tag makes the label print as
        // "null".
        this.label = (String) getTag();
        setText(label + "：" + getText());
    }

    public void setUserInfo(String value) {
        setText(label + "：" + value);
    }

    /**
     * Treats the int as a string resource id and shows the resolved text after the stored label.
     */
    public void setUserInfo(int resId) {
        showLabeledText(label, getResources().getString(resId));
    }

    /**
     * Shows the label and the value joined by a full-width colon.
     */
    public void showLabeledText(String label, String value) {
        setText(label + "：" + value);
    }
}
