/*
 * Element-free marker annotation, kept at runtime and allowed on type uses and type parameters,
 * tagged with ArgsAnnotation naming TypeProvider.
 */
package annotations2;

import meta.ArgsAnnotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@ArgsAnnotation(TypeProvider.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(value={ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeUseAnnotation {
}
