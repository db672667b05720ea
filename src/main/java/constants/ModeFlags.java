/*
 * Holds two int mode flags, 1 and 2; the explicit static final matches what interface fields
 * already are.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ModeFlags {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    static final int MODE_ONE = 1;
    static final int MODE_TWO = 2;
}
