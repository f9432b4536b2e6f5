package com.android.utils;

/** Compares the class names that accessibility events and nodes carry with classes. */
public class ClassNameUtils {

    private ClassNameUtils() {
    }

    /** Whether {@code className} names {@code cls} or a class that extends it. */
    public static boolean matchesClass(CharSequence className, Class<?> cls) {
        if (className == null || cls == null) {
            return false;
        }
        if (cls.getName().contentEquals(className)) {
            return true;
        }
        try {
            return cls.isAssignableFrom(Class.forName(className.toString()));
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
