/*
 * Declares a qualifier below EmptyTypeUse that is the hierarchy's default for type uses that no
 * more specific rule covers.
 */
package annotations.type;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names exception parameters, the byte, short, int, long, float and double kinds and their boxed
 * classes as places this qualifier is defaulted; char is left to CharacterTypeUse.
 */
@org.checkerframework.framework.qual.DefaultFor(value = org.checkerframework.framework.qual.TypeUseLocation.EXCEPTION_PARAMETER,
        typeKinds = {org.checkerframework.framework.qual.TypeKind.BYTE, org.checkerframework.framework.qual.TypeKind.INT, org.checkerframework.framework.qual.TypeKind.LONG, org.checkerframework.framework.qual.TypeKind.SHORT, org.checkerframework.framework.qual.TypeKind.FLOAT, org.checkerframework.framework.qual.TypeKind.DOUBLE,},
        types = {Byte.class, Integer.class, Long.class, Short.class, Float.class, Double.class,})
@org.checkerframework.framework.qual.DefaultQualifierInHierarchy
@org.checkerframework.framework.qual.UpperBoundFor(typeKinds = {org.checkerframework.framework.qual.TypeKind.FLOAT, org.checkerframework.framework.qual.TypeKind.DOUBLE,}, types = {Float.class, Double.class})
@SubtypeOf(EmptyTypeUse.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface ValueRangeTypeUse { }
