package annotations.qualifier;

import c8.b0_2;
import c8.e_2;
import c8.f0_2;
import c8.i0_2;
import c8.s_2;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tied to the STRING kind and the lower bound kind, and refers to EmptyQualifier.
 */
@b0_2(s_2.STRING)
@e_2(i0_2.LOWER_BOUND)
@f0_2(EmptyQualifier.class)
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface StringQualifier {

}
