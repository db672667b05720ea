/*
 * Adapts decoder callbacks and renderer surface callbacks into one object that registers itself
 * with the renderer when it is built. Decoder-ready and output-buffer callbacks do nothing, and
 * the surface callbacks only trace-log. A format change resizes the renderer's view to the new
 * width, height and rotation. Subclasses that override onFormatChanged must call super, as
 * @CallSuper requires, or the view keeps its old size.
 */
package com.galsario.media.video;

import android.view.Surface;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DecoderEventAdapter implements DecoderListener, VideoRenderer.SurfaceCallback {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");

    private final VideoRenderer decoder;

    protected DecoderEventAdapter(VideoRenderer decoder) {
        logger.trace("");
        this.decoder = decoder;
        this.decoder.setSurfaceCallback(this);
    }

    @Override
    public void onDecoderReady(Decoder decoder) {

    }

    @Override
    public void onOutputBuffer(Decoder decoder, Decoder.VideoBufferInfo info, ByteBuffer outputBuffer) {

    }

    @Override
    public void onSurfaceReady(Surface surface) {
        logger.trace("");
    }

    @Override
    @androidx.annotation.CallSuper
    public void onFormatChanged(Decoder decoder, Decoder.VideoFormat videoFormat) {
        this.decoder.setViewSize(videoFormat.width, videoFormat.height, videoFormat.rotate);
    }

    @Override
    public void onSurfaceReleased(Surface surface) {
        logger.trace("");
    }
}
