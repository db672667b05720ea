/*
 * Defines a member-less annotation that is kept at run time and can be written on type uses and on
 * type parameter declarations.
 */
package annotations;

import qualifiers.ArgsAnnotation;
import qualifiers.DefaultForLocation;
import qualifiers.TargetLocations;
import qualifiers.TypeUseLocation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marked as the default for LOWER_BOUND, and lists Repeats and NamedTag as its argument
 * annotations.
 */
@DefaultForLocation(TypeUseLocation.LOWER_BOUND)
@ArgsAnnotation({Repeats.class, NamedTag.class})
@TargetLocations({TypeUseLocation.EXPLICIT_LOWER_BOUND, TypeUseLocation.EXPLICIT_UPPER_BOUND})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface BoundsAnnotation {
}
