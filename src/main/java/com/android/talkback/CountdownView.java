/*
 * Shows a countdown as minutes and zero-padded seconds, formatted through the R.string.wf
 * resource, next to a progress bar that fills as time runs out. The bar and the text live in the
 * R.layout.b7 layout, which is inflated into this vertical, centred, black layout. setTimerLimit
 * must be called before updateTime, because the elapsed value shown on the bar is the stored limit
 * minus the time remaining. hide and show switch only the inner content view, so the black
 * background stays visible.
 */
package com.android.talkback;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.tback.R;

public class CountdownView extends LinearLayout {
    private View contentView;
    private TextView timerText;
    private ProgressBar progressBar;
    /**
     * Stays 0 until setTimerLimit runs, so an earlier updateTime would compute negative progress.
     */
    private int timerLimit;

    public CountdownView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.BLACK);
        // Passing true attaches the inflated children to this layout, which the findViewById calls
        // below depend on.
        LayoutInflater.from(getContext()).inflate(R.layout.b7, this, true);
        contentView = findViewById(R.id.ez);
        timerText = findViewById(R.id.hb);
        progressBar = findViewById(R.id.ha);
    }

    public void setTimerLimit(int secondsLimit) {
        timerLimit = secondsLimit;
        progressBar.setMax(secondsLimit);
    }

    /**
     * Example: with a limit of 300 and 125 seconds remaining, the text gets 2 and "05", and the
     * bar progress is 175 out of 300.
     */
    public void updateTime(int secondsRemaining) {
        timerText.setText(getContext().getString(R.string.wf, new Object[]{
                Integer.valueOf(getMinutes(secondsRemaining)), formatSeconds(secondsRemaining)}));
        progressBar.setProgress(timerLimit - secondsRemaining);
    }

    private int getMinutes(int secondsRemaining) {
        return secondsRemaining / 60;
    }

    private String formatSeconds(int secondsRemaining) {
        int seconds = secondsRemaining % 60;
        // Pads one-digit values so that 7 seconds becomes "07" and 42 stays "42".
        return seconds < 10 ? "0" + seconds : String.valueOf(seconds);
    }

    public void hide() {
        setContentVisibility(View.GONE);
    }

    public void show() {
        setContentVisibility(View.VISIBLE);
    }

    private void setContentVisibility(int visibility) {
        contentView.setVisibility(visibility);
    }
}
