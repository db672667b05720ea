package app.annotation;

import c8.f0_2;
import c8.h_2;
import c8.q_2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Source retention: the compiler discards it, so reflection never sees it. It applies to type uses
 * and type parameters.
 */
@f0_2({})
@h_2
@q_2
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeUseMarker {}
