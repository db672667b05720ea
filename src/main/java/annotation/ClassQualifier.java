/*
 * Declares a Checker Framework type qualifier that sits below ClassQualifierAlias in the
 * hierarchy; it is kept at runtime and applies to type uses and type parameters.
 */
package annotation;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf(ClassQualifierAlias.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface ClassQualifier {}
