/*
 * A single process-wide instance records uptime-clock timestamps for the start and end of press,
 * scroll and hover interactions. It then answers whether one of them was in progress at a given
 * moment. Each kind keeps its own start and end pair, and -1 means that value was never marked.
 * Times passed to the queries must come from SystemClock.uptimeMillis so they share a clock with
 * the marks.
 */
package com.android.talkback;

import android.os.SystemClock;

public class EventTimeTracker {
    private static EventTimeTracker instance;
    /**
     * -1 is the "never marked" sentinel that the wasXAt checks test for.
     */
    private long scrollEnd = -1;
    private long scrollStart = -1;
    private long pressEnd = -1;
    private long pressStart = -1;
    private long hoverEnd = -1;
    private long hoverStart = -1;

    public static EventTimeTracker getInstance() {
        if (instance == null) {
            instance = new EventTimeTracker();
        }
        return instance;
    }

    private EventTimeTracker() {
    }

    public void markPressStart() {
        this.pressStart = SystemClock.uptimeMillis();
    }

    public void markPressEnd() {
        this.pressEnd = SystemClock.uptimeMillis();
    }

    public void markScrollStart() {
        this.scrollStart = SystemClock.uptimeMillis();
    }

    public void markScrollEnd() {
        this.scrollEnd = SystemClock.uptimeMillis();
    }

    public void markHoverStart() {
        this.hoverStart = SystemClock.uptimeMillis();
    }

    public void markHoverEnd() {
        this.hoverEnd = SystemClock.uptimeMillis();
    }

    /**
     * True when a start was marked at or before time and no end has been marked after that start,
     * or the end is at or after time. Example: start 100 and end 200 give true for 150 and false
     * for 50 and 250. A new start of 300 with the old end of 200 counts as still pressed at 400.
     */
    public boolean wasPressedAt(long time) {
        return (this.pressStart == -1 || this.pressStart > time || (this.pressEnd >= this.pressStart && this.pressEnd < time)) ? false : true;
    }

    public boolean wasScrollingAt(long time) {
        return (this.scrollStart == -1 || this.scrollStart > time || (this.scrollEnd >= this.scrollStart && this.scrollEnd < time)) ? false : true;
    }

    public boolean wasHoveringAt(long time) {
        return (this.hoverStart == -1 || this.hoverStart > time || (this.hoverEnd >= this.hoverStart && this.hoverEnd < time)) ? false : true;
    }
}
