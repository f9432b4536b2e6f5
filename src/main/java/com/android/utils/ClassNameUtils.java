package com.android.utils;

/** Compares the class names that accessibility events and nodes carry with classes. */
public class ClassNameUtils {

    private ClassNameUtils() {
    }

    /** Whether {@code className} names {@code cls} or a class that extends it. */
    public static boolean matchesClass(CharSequence className, Class<?> cls) {
        return ClassUtils.isInstanceOf(className, cls);
    }
}
