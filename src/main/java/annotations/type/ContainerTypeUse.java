/*
 * Declares a qualifier below both CharacterTypeUse and ValueRangeTypeUse, making it their greatest
 * common subtype, with LowerBoundTypeUse and BoundTypeUse beneath it.
 */
package annotations.type;

import org.checkerframework.framework.qual.SubtypeOf;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@SubtypeOf({CharacterTypeUse.class, ValueRangeTypeUse.class})
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE_USE, ElementType.TYPE_PARAMETER})
public @interface ContainerTypeUse {
}
