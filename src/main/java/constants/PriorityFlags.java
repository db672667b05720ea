/*
 * Orders priorities as the ints 0 to 3, with the higher-named level holding the larger number, so
 * plain integer comparisons rank them.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PriorityFlags {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }
    int PRIORITY_NONE = 0;
    int PRIORITY_LOW = 1;
    int PRIORITY_MEDIUM = 2;
    int PRIORITY_HIGH = 3;
}
