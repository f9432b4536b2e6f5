package com.android.internal.util;

/**
 * Stand-in for the framework's hidden Predicate interface, gone from Android 10 on (the
 * android-all 35 the app runs on here). ACRA 4.9.2 reads /proc/self/cmdline through it in
 * ACRA.init.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
