/*
 * Checker Framework type qualifier with no supertypes, so it sits at the top of its hierarchy; it
 * applies by default to unannotated types, is hidden from diagnostics, and is dropped after
 * compilation by SOURCE retention.
 */
package app.annotation;

import org.checkerframework.framework.qual.SubtypeOf;
import org.checkerframework.framework.qual.DefaultQualifierInHierarchy;
import org.checkerframework.framework.qual.InvisibleQualifier;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf({})
@DefaultQualifierInHierarchy
@InvisibleQualifier
@Documented
@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface TypeUseMarker {}
