/*
 * Sends the decoder's output straight to the Surface, with no copying here. Whichever of
 * setDecoder and onSurfaceReady comes second attaches the surface, so the two may be called in
 * either order; onSurfaceReleased detaches it by passing null before dropping the reference.
 */
package com.galsario.media.video;

import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfaceRenderer extends DecoderEventAdapter {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");
    private Decoder decoder2;
    private Surface surface;

    public SurfaceRenderer(@NonNull VideoRenderer renderer) {
        super(renderer);
        logger.trace("");
    }

    @Override
    public void onSurfaceReady(Surface surface) {
        super.onSurfaceReady(surface);
        logger.trace("");
        this.surface = surface;
        if (decoder2 != null) {
            decoder2.setOutputSurface(surface);
        }
    }

    @Override
    public void onSurfaceReleased(Surface surface) {
        super.onSurfaceReleased(surface);
        logger.trace("");
        if (decoder2 != null) {
            decoder2.setOutputSurface(null);
        }
        this.surface = null;
    }

    /**
     * Returns this for chaining; passing null forgets the decoder without detaching the surface
     * from the previous one.
     */
    public SurfaceRenderer setDecoder(@Nullable Decoder decoder) {
        decoder2 = decoder;
        if (decoder != null && surface != null) {
            decoder.setOutputSurface(surface);
        }
        return this;
    }
}
