/*
 * Declares a method marker with no elements that is kept at runtime; @InheritedAnnotation makes
 * the checker treat it as present on overriding methods as well.
 */
package annotation;

import org.checkerframework.framework.qual.InheritedAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InheritedAnnotation
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodPermitted {
}
