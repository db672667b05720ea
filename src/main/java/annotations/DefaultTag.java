/*
 * Defines a member-less runtime annotation for type uses and type parameters, tagged both as a
 * marker and as a type qualifier.
 */
package annotations;

import qualifiers.ArgsAnnotation;
import qualifiers.MarkerAnnotation;
import qualifiers.TargetLocations;
import qualifiers.TypeQualifier;
import qualifiers.TypeUseLocation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The empty list ends the chain that runs from BoundsAnnotation through Repeats and NamedTag down
 * to this type.
 */
@ArgsAnnotation({})
@TargetLocations({TypeUseLocation.EXPLICIT_LOWER_BOUND, TypeUseLocation.EXPLICIT_UPPER_BOUND})
@MarkerAnnotation
@TypeQualifier
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface DefaultTag {
}
