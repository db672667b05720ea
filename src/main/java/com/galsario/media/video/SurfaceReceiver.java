/*
 * Accepts a Surface to draw into; the encoder passes null to detach it.
 */
package com.galsario.media.video;

import android.view.Surface;

public interface SurfaceReceiver {
    void setSurface(Surface surface);
}
