/*
 * Defines a source-only annotation, allowed only on annotation types, with a float array that
 * defaults to empty and two booleans that default to false.
 */
package constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.ANNOTATION_TYPE)
public @interface TunedFloatOptions {
    float[] value() default {};
    boolean open() default false;
    boolean flag() default false;
}
