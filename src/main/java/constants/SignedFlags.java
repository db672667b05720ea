/*
 * Defines the tri-state ints -1, 0 and 1. StateResolver returns these values, giving -1 whenever
 * its primary flag is false.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface SignedFlags {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int FLAG_NEGATIVE = -1;
    int FLAG_ZERO = 0;
    int FLAG_POSITIVE = 1;
}
