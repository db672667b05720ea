/*
 * Memberless marker for parameters, methods and fields; it has default class retention.
 */
package markers;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.PARAMETER, ElementType.METHOD, ElementType.FIELD})
@y5.d_2
public @interface ApiMarkerD {
}
