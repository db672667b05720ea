/*
 * Lists eight platform label strings. OS_SOFTWARE and OS_SOFTWARE_ALT share the text "Software",
 * so a lookup by value matches both.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface OsPlatforms {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }
    String OS_SOFTWARE = "Software";
    String OS_NVIDIA = "nVidia";
    String OS_AMD = "AMD";
    String OS_INTEL = "Intel";
    String OS_MACOS = "macOS";
    String OS_OTHER = "Other";
    String OS_SOFTWARE_ALT = "Software";
    String OS_HARDWARE = "Hardware";
}
