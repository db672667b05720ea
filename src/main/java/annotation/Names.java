package annotation;

import c8.p_2;
import c8.x_2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so reflection can read the names on methods and constructors.
 */
@p_2
@x_2(qualifier = ClassQualifierAlias.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Names
{
    // Has no default, so every use must supply it.
    String[] value();
}
