/*
 * Holds the float scale factors 1, 2 and 3, each equal to the multiplier in its name; for example,
 * SCALE_2X is 2.0f.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ScaleFactors {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    float SCALE_1X = 1.0f;
    float SCALE_2X = 2.0f;
    float SCALE_3X = 3.0f;
}
