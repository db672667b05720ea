/*
 * Declares the callbacks a decoder sends out: when it becomes ready, for each output buffer with
 * its info, and on format changes. Also supplies a forwarding base that relays each callback to
 * another listener.
 */
package com.galsario.media.video;

import java.nio.ByteBuffer;

public interface DecoderListener {
    void onDecoderReady(Decoder decoder);

    void onOutputBuffer(Decoder decoder, Decoder.VideoBufferInfo info, ByteBuffer byteBuffer);

    void onFormatChanged(Decoder decoder, Decoder.VideoFormat format);

    /**
     * Subclasses override only the callbacks they need. A null delegate turns each of the three
     * callbacks into a no-op instead of a NullPointerException.
     */
    class ForwardingDecoderListener implements DecoderListener {
        private final DecoderListener delegate;
        public ForwardingDecoderListener(DecoderListener decoderListener) {
            this.delegate = decoderListener;
        }

        @Override
        public void onDecoderReady(Decoder decoder) {
            if (delegate != null) delegate.onDecoderReady(decoder);
        }

        @Override
        public void onOutputBuffer(Decoder decoder, Decoder.VideoBufferInfo info, ByteBuffer byteBuffer) {
            if (delegate != null) delegate.onOutputBuffer(decoder, info, byteBuffer);
        }

        @Override
        public void onFormatChanged(Decoder decoder, Decoder.VideoFormat format) {
            if (delegate != null) delegate.onFormatChanged(decoder, format);
        }
    }
}
