package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in: an obfuscated support annotation that no served package holds, written as a plain
 * annotation with the element its users set (an API level, as in ai(b = 21)). It has no behaviour.
 */
@Retention(RetentionPolicy.CLASS)
public @interface ai {
    int b() default 1;
}
