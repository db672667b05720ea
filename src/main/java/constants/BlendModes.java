/*
 * Groups three int blend-mode codes, 0 to 2, with a marker annotation that the compiler drops.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface BlendModes {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int BLEND_NONE = 0;
    int BLEND_ALPHA = 1;
    int BLEND_ADDITIVE = 2;
}
