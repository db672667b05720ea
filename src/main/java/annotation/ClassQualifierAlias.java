/*
 * Declares the middle qualifier of the hierarchy: a subtype of the TypeMarker default and the
 * supertype of ClassQualifier. The pre- and postcondition annotations in this package all refer to
 * this qualifier.
 */
package annotation;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf(TypeMarker.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface ClassQualifierAlias
{}
