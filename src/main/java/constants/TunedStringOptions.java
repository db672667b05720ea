/*
 * The String version of the tuned option annotations: a source-only array plus open, with no flag
 * member.
 */
package constants;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.ANNOTATION_TYPE)
public @interface TunedStringOptions {
    String[] value() default {};
    boolean open() default false;
}
