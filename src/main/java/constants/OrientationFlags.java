/*
 * Maps three orientation names to the consecutive codes 0 to 2, so each value is an index and not
 * an angle.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface OrientationFlags {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int ORIENTATION_0 = 0;
    int ORIENTATION_90 = 1;
    int ORIENTATION_180 = 2;
}
