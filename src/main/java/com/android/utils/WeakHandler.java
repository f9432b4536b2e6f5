/*
 * Runs a handler on the main thread that passes each message to a two-argument callback, but only
 * while its owner has not been collected.
 */
package com.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its owner weakly and hands each message to
 * {@link #handleMessage(Message, Object)} while the owner is alive.
 */
public abstract class WeakHandler<T> extends Handler {
    private final WeakReference<T> ownerRef;

    public WeakHandler(T owner) {
        // The main looper is fixed, so messages run on the main thread whichever thread built the
        // handler.
        super(Looper.getMainLooper());
        // A weak reference keeps pending messages from holding the owner in memory.
        ownerRef = new WeakReference<>(owner);
    }

    @Override
    public final void handleMessage(Message msg) {
        T owner = ownerRef.get();
        // Once the owner is collected, messages are dropped without notice.
        if (owner != null) {
            handleMessage(msg, owner);
        }
    }

    protected abstract void handleMessage(Message msg, T owner);
}
