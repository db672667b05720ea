package annotation;

import c8.c_2;
import c8.p_2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime on methods and constructors.
 */
@c_2(qualifier=ClassQualifierAlias.class)
@p_2
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Expression
{
    // Neither member has a default, so each use sets both.
    boolean result();

    String[] expression();

    // Container for several Expression annotations on one element.
    @c_2(qualifier=ClassQualifierAlias.class)
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface Expressions
    {
        Expression[] value();
    }
}
