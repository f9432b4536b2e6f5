package com.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A main-thread handler that holds its parent weakly and hands each message to
 * {@link #dispatchMessage(Message, Object)} while the parent is alive.
 */
public abstract class ParentHandler<T> extends Handler {
    private final WeakReference<T> parentRef;

    public ParentHandler(T parent) {
        super(Looper.getMainLooper());
        parentRef = new WeakReference<>(parent);
    }

    @Override
    public final void handleMessage(Message msg) {
        T parent = parentRef.get();
        if (parent != null) {
            dispatchMessage(msg, parent);
        }
    }

    protected abstract void dispatchMessage(Message msg, T parent);
}
