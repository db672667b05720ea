/*
 * Declares a postcondition for methods and constructors: after a normal return, every expression
 * named in value carries the ClassQualifierAlias qualifier.
 */
package annotation;

import org.checkerframework.framework.qual.PostconditionAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@PostconditionAnnotation(qualifier = ClassQualifierAlias.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Qualified
{
    String[] value();

    // Container holding several Qualified annotations, so that one method or constructor can state
    // separate postconditions for different groups of expressions.
    @PostconditionAnnotation(qualifier = ClassQualifierAlias.class)
    @Documented
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
    @interface QualifiedList
    {
        Qualified[] value();
    }
}
