/*
 * Numbers four rotations 0 to 3 in quarter turns, so a code n matches n times 90 in its name; for
 * example, ROTATION_270 is 3.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface RotationFlags {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int ROTATION_0 = 0;
    int ROTATION_90 = 1;
    int ROTATION_180 = 2;
    int ROTATION_270 = 3;
}
