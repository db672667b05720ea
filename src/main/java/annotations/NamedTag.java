/*
 * Defines a runtime type annotation that carries one string and names DefaultTag as its argument
 * annotation.
 */
package annotations;

import qualifiers.ArgsAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ArgsAnnotation(DefaultTag.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface NamedTag {
    // Because the member is called value, callers can write @NamedTag("x") and leave out the
    // member name.
    String value();
}
