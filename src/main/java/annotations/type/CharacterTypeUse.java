package annotations.type;

import c8.f0_2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Covers only the char kind and Character, both here and in the last kind-listing annotation.
 */
@c8.e_2(typeKinds = c8.h0_2.CHAR, types = {Character.class})
@f0_2(EmptyTypeUse.class)
@c8.k0_2(typeKinds = c8.h0_2.CHAR, types = {Character.class})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface CharacterTypeUse {
}
