package annotations.type;

import c8.f0_2;
import c8.g0_2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Lists both the explicit lower and explicit upper bound kinds, and refers to LowerBoundTypeUse.
 */
@g0_2({c8.i0_2.EXPLICIT_LOWER_BOUND, c8.i0_2.EXPLICIT_UPPER_BOUND,})
@f0_2(LowerBoundTypeUse.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface BoundTypeUse { }
