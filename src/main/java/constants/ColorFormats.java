/*
 * Lists three int color-format codes numbered 0 to 2, plus a marker annotation that is kept only
 * in source.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface ColorFormats {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int FORMAT_ARGB = 0;
    int FORMAT_RGB = 1;
    int FORMAT_RGBA = 2;
}
