/*
 * Counts down on a resend TextView. While it runs, the view cannot be clicked and shows the
 * seconds left; when it ends, the resend text comes back and the view can be clicked again.
 * isCounting is set by the caller through setCounting and cleared in onFinish.
 */
package net.evnotec.tback.util;

import android.graphics.Color;
import android.os.CountDownTimer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.TextView;

/**
 * 重新发送验证码的倒计时timer
 */
public class ResendCountDownTimer extends CountDownTimer {
    private TextView textView;
    private boolean isCounting;

    public ResendCountDownTimer(TextView resendTextView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.textView = resendTextView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        textView.setClickable(false);
        // Seconds are truncated: 59999 ms shows 59. The red span covers the first two characters,
        // so "59秒…" colours "59", but a single digit like "9秒…" colours "9秒".
        textView.setText((millisUntilFinished / 1000) + "秒后可重新发送");
        textView.setBackgroundColor(0xff2f4f4f);
        SpannableString spannableString = new SpannableString(textView.getText().toString());
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.RED);
        spannableString.setSpan(colorSpan, 0, 2, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
    }

    public void setCounting(boolean counting) {
        isCounting = counting;
    }

    public boolean getCounting() {
        return isCounting;
    }

    @Override
    public void onFinish() {
        textView.setText("重新获取验证码");
        textView.setClickable(true);
        textView.setBackgroundColor(Color.BLACK);
        isCounting = false;
    }
}
