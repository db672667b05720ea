/*
 * Holds two int states, 0 and 1, alongside a marker annotation kept only in source.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface StateFlags {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int STATE_ZERO = 0;
    int STATE_ONE = 1;
}
