package annotations.type;

import c8.f0_2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Empty list; NullableTypeUse, ValueRangeTypeUse and CharacterTypeUse refer to it.
 */
@f0_2({})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface EmptyTypeUse {
}
