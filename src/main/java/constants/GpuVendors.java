/*
 * Lists vendor label strings. VENDOR_SOFTWARE and VENDOR_SOFTWARE_ALT hold the same text, so
 * matching by value cannot tell which one was meant.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface GpuVendors {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }
    String VENDOR_SOFTWARE = "Software";
    String VENDOR_NVIDIA = "nVidia";
    String VENDOR_AMD = "AMD";
    String VENDOR_INTEL = "Intel";
    String VENDOR_OTHER = "Other";
    String VENDOR_SOFTWARE_ALT = "Software";
    String VENDOR_HARDWARE = "Hardware";
}
