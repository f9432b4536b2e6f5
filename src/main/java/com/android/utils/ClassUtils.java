/*
 * Checks a class name carried by an event or node against a reference class. It loads the name
 * through this app's class loader, and any failure to load counts as no match.
 */
package com.android.utils;

/**
 * Class checks on the class names that accessibility events and nodes carry.
 */
public class ClassUtils {

    private ClassUtils() {
    }

    /**
     * Whether the named class can be loaded here and is {@code referenceClass} or a subtype of it.
     * Classes of other apps cannot be loaded, so they never match.
     */
    public static boolean isInstanceOf(CharSequence className, Class<?> referenceClass) {
        if (className == null || referenceClass == null) {
            return false;
        }
        try {
            // Passing false loads the class without running its static initializers.
            Class<?> clazz = Class.forName(className.toString(), false, ClassUtils.class.getClassLoader());
            return referenceClass.isAssignableFrom(clazz);
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
