/*
 * Mirrors TunedFloatOptions over ints: an int array that defaults to empty, plus open and flag,
 * both false unless set.
 */
package constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.ANNOTATION_TYPE)
public @interface TunedIntOptions {
    int[] value() default {};
    boolean open() default false;
    boolean flag() default false;
}
