/*
 * Callback pair for decoded video: one call reports a format, the other delivers a buffer with its
 * info. Either may be null; RawFramePoller sends null to signal the end. The nested forwarding
 * class passes each call to a replaceable delegate and drops calls while no delegate is set, so
 * subclasses can add behaviour and still forward.
 */
package com.galsario.media.video;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

public interface VideoFrameListener {

    void onVideoFormat(@Nullable Decoder.VideoFormat videoFormat);

    void onVideoBuffer(@Nullable Decoder.VideoBufferInfo info, ByteBuffer outputBuffer);

    class ForwardingVideoFrameListener implements VideoFrameListener {

        private VideoFrameListener delegate;

        public ForwardingVideoFrameListener() {
        }

        public ForwardingVideoFrameListener(VideoFrameListener delegate) {
            this.delegate = delegate;
        }

        /**
         * The delegate can be replaced at any time, and the next call goes to the new delegate;
         * passing null stops forwarding.
         */
        public void setDelegate(VideoFrameListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onVideoFormat(@Nullable Decoder.VideoFormat videoFormat) {
            if (delegate != null) {
                delegate.onVideoFormat(videoFormat);
            }
        }

        @Override
        public void onVideoBuffer(@Nullable Decoder.VideoBufferInfo info, ByteBuffer outputBuffer) {
            if (delegate != null) {
                delegate.onVideoBuffer(info, outputBuffer);
            }
        }
    }
}
