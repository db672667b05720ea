/*
 * A deprecated set of three int flags, 0 to 2; code that refers to this interface gets deprecation
 * warnings.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Deprecated
public interface LegacyFlags {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int LEGACY_ZERO = 0;
    int LEGACY_ONE = 1;
    int LEGACY_TWO = 2;
}
