/*
 * Renames WeakHandler's per-owner callback to dispatchMessage for subclasses. Delivery still
 * happens only while the parent is reachable.
 */
package com.android.utils;

import android.os.Message;

/**
 * A {@link WeakHandler} under the name whose subclasses take each message in
 * {@link #dispatchMessage(Message, Object)} while the parent is alive.
 */
public abstract class ParentHandler<T> extends WeakHandler<T> {

    public ParentHandler(T parent) {
        super(parent);
    }

    @Override
    protected final void handleMessage(Message msg, T parent) {
        // Final, so subclasses cannot bypass dispatchMessage.
        dispatchMessage(msg, parent);
    }

    protected abstract void dispatchMessage(Message msg, T parent);
}
