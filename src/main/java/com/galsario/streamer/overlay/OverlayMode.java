/*
 * Integer constants for the overlay modes, plus a source-only annotation that marks parameters
 * taking them.
 */
package com.galsario.streamer.overlay;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface OverlayMode {
    int MODE_UNSET = -1;
    int MODE_OFF = 0;
    int MODE_ON = 1;
    int MODE_LASER = 2;

    @Retention(RetentionPolicy.SOURCE)
    @interface OverlayModeDef {
    }
}
