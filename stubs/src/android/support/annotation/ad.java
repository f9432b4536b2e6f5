package android.support.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in: an obfuscated support annotation that no served package holds, written as a plain
 * marker annotation so the code that carries it compiles. It has no behaviour.
 */
@Retention(RetentionPolicy.CLASS)
public @interface ad {
}
