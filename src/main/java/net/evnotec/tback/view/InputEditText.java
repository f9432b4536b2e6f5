/*
 * Lets a screen learn when the user leaves text input with the back key. The key is checked before
 * the input method sees it, so the view can drop focus and call the listener as well.
 */
package net.evnotec.tback.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

public class InputEditText extends EditText {
    private OnExitInputListener exitInputListener;

    public InputEditText(Context context) {
        super(context);
    }

    public InputEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Acting only on key release means one back press notifies the listener once.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                clearFocus();
                if (exitInputListener != null) {
                    exitInputListener.onExitInput();
                }
            }
        }
        // Passes every key on, back included, so the superclass and input method still handle it.
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnExitInputListener(OnExitInputListener listener) {
        this.exitInputListener = listener;
    }

    public interface OnExitInputListener {
        void onExitInput();
    }
}
