/*
 * Holds eight device-category label strings. They are compile-time constants, so their text is
 * copied into the calling classes, and any edit needs those classes rebuilt.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface DeviceCategories {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    String CATEGORY_SOFTWARE = "Software";
    String CATEGORY_HARDWARE = "Hardware";
    String CATEGORY_OPTIMIZED = "Optimized";
    String CATEGORY_PLATFORM = "Platform";
    String CATEGORY_MEDIA_PROJECTION = "Media Projection";
    String CATEGORY_KNOX = "Knox";
    String CATEGORY_ZEBRA = "Zebra";
    String CATEGORY_OTHER = "Other";
}
