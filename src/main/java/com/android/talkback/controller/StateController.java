/*
 * Holds a single flag that is true from construction until setActive changes it; callers read it
 * with isActive, and no other state is kept.
 */
package com.android.talkback.controller;

/**
 * Whether the service reads what gets focus. An input method that takes the screen over turns it
 * off for a while, and back on when it leaves.
 */
public class StateController {

    private boolean active = true;

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
