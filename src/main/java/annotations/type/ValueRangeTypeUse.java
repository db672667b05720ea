package annotations.type;

import c8.f0_2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Covers byte, int, long, short, float and double and their boxed types; float and double are
 * listed again below.
 */
@c8.e_2(value = c8.i0_2.EXCEPTION_PARAMETER,
        typeKinds = {c8.h0_2.BYTE, c8.h0_2.INT, c8.h0_2.LONG, c8.h0_2.SHORT, c8.h0_2.FLOAT, c8.h0_2.DOUBLE,},
        types = {Byte.class, Integer.class, Long.class, Short.class, Float.class, Double.class,})
@c8.h_2
@c8.k0_2(typeKinds = {c8.h0_2.FLOAT, c8.h0_2.DOUBLE,}, types = {Float.class, Double.class})
@f0_2(EmptyTypeUse.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface ValueRangeTypeUse { }
