/*
 * Declares a qualifier below EmptyTypeUse that the Checker Framework applies by default to char
 * and Character types and also sets as their upper bound, so writing a higher qualifier such as
 * EmptyTypeUse on them is rejected.
 */
package annotations.type;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@org.checkerframework.framework.qual.DefaultFor(typeKinds = org.checkerframework.framework.qual.TypeKind.CHAR, types = {Character.class})
@SubtypeOf(EmptyTypeUse.class)
@org.checkerframework.framework.qual.UpperBoundFor(typeKinds = org.checkerframework.framework.qual.TypeKind.CHAR, types = {Character.class})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface CharacterTypeUse {
}
