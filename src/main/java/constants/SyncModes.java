/*
 * Lists three int sync modes numbered 0 to 2, plus a marker annotation that the compiler discards.
 */
package constants;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface SyncModes {
    @Retention(RetentionPolicy.SOURCE)
    public @interface SourceMarker {
    }

    int SYNC_NONE = 0;
    int SYNC_VSYNC = 1;
    int SYNC_ADAPTIVE = 2;
}
