/*
 * Defines int pixel-format codes: 0 for none, then groups that start at 101, 201 and 300. The run
 * from 300 continues without a gap up to 304.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface PixelFormats {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int PIXEL_NONE = 0;

    int PIXEL_RGB565 = 101;
    int PIXEL_RGB888 = 102;
    int PIXEL_ARGB8888 = 103;

    int PIXEL_YUV420 = 201;
    int PIXEL_NV21 = 202;
    int PIXEL_NV12 = 203;

    int PIXEL_DEPTH16 = 300;
    int PIXEL_DEPTH24 = 301;

    int PIXEL_ALPHA8 = 302;
    int PIXEL_GRAY8 = 303;
    int PIXEL_HDR = 304;
}
