/*
 * Declares a precondition for methods and constructors: before a call, each expression listed in
 * value must already carry the ClassQualifierAlias qualifier. Overriding methods inherit this
 * requirement.
 */
package annotation;

import org.checkerframework.framework.qual.InheritedAnnotation;
import org.checkerframework.framework.qual.PreconditionAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@InheritedAnnotation
@PreconditionAnnotation(qualifier = ClassQualifierAlias.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Names
{
    String[] value();
}
