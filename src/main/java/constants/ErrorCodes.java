/*
 * Defines int error codes in which 0 means none and every failure is negative: -1 to -5, then -100
 * to -102, and -999 for unknown.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ErrorCodes {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int NONE = 0;
    int ERR_GENERIC = -1;
    int ERR_INVALID = -2;
    int ERR_DENIED = -3;
    int ERR_TIMEOUT = -4;
    int ERR_CANCELLED = -5;

    int ERR_INTERNAL = -100;
    int ERR_UNSUPPORTED = -101;
    int ERR_BUSY = -102;

    int ERR_UNKNOWN = -999;
}
