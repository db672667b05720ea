/*
 * Declares a conditional postcondition for methods and constructors: when the method returns the
 * given boolean, the listed expressions are taken to carry the ClassQualifierAlias qualifier.
 * Overriding methods inherit it, and Expressions holds several such conditions for one method.
 */
package annotation;

import org.checkerframework.framework.qual.ConditionalPostconditionAnnotation;
import org.checkerframework.framework.qual.InheritedAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ConditionalPostconditionAnnotation(qualifier=ClassQualifierAlias.class)
@InheritedAnnotation
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Expression
{
    // Return value, true or false, under which the listed expressions are known to carry the
    // qualifier.
    boolean result();

    String[] expression();

    @ConditionalPostconditionAnnotation(qualifier=ClassQualifierAlias.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface Expressions
    {
        Expression[] value();
    }
}
