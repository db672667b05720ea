/*
 * Defines an abstract sink for encoded video plus two helpers around it. SinkAdapter turns encoder
 * output callbacks into sink calls: format changes become setSize, codec config becomes
 * onCodecConfig, and frames become onFrame. ForwardingSink passes every abstract sink call on to a
 * next sink, so a subclass overrides only the calls it intercepts. A null target turns either
 * helper into a no-op. setClient stores a SinkListener in a protected field for subclasses to
 * notify.
 */
package com.galsario.streamer.device;

import androidx.annotation.Nullable;

import com.galsario.media.video.VideoEncoder;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class VideoSink {
    public static final int STATUS_OK = 0;
    public static final int STATUS_ERROR = 1;

    protected VideoSink.SinkListener client;
    private static final Logger LOG = LoggerFactory.getLogger("ST-SRS");

    public VideoSink() {
        LOG.trace("");
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public VideoSink setClient(VideoSink.SinkListener drawer) {
        this.client = drawer;
        return this;
    }

    public abstract void reportError(int error);

    public abstract void start();

    public abstract void onCodecConfig(ByteBuffer codecData);

    /**
     * ptsMsec is in milliseconds; SinkAdapter divides encoder microseconds by 1000 before calling
     * this.
     */
    public abstract void onFrame(ByteBuffer frameData, long ptsMsec);

    public abstract void setSize(int width, int height);

    public abstract void setRotation(int rotateDegree);

    public abstract void setHevc(boolean isHevc);

    @Deprecated
    public abstract void reset();

    public interface SinkListener {
        void onStopped();

        void onStarted(boolean start);

        void onFlushed();

        void onReady(boolean success);

        void onError();

        void onSizeChanged(int w, int h);
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface SinkHint {
    }

    public static class SinkAdapter implements VideoEncoder.OutputListener {
        private final VideoSink sink;

        public SinkAdapter(@Nullable VideoSink sink) {
            this.sink = sink;
        }

        /**
         * End of stream is not passed on, so the sink gets no call for it.
         */
        @Override
        public void onEnd() {
            // nop
        }

        @Override
        public void onFormatChanged(int width, int height) {
            if (sink != null) {
                sink.setSize(width, height);
            }
        }

        @Override
        public void onConfig(ByteBuffer data) {
            if (sink != null) {
                sink.onCodecConfig(data);
            }
        }

        @Override
        public void onFrame(ByteBuffer data, long presentationTimeUs, boolean isKey) {
            if (sink != null) {
                // The presentation time is converted to milliseconds, and isKey is not forwarded.
                sink.onFrame(data, presentationTimeUs / 1000);
            }
        }
    }

    /**
     * Overrides all eight abstract methods to forward them to next when it is not null. setClient
     * is not forwarded, so next keeps its own client.
     */
    public static class ForwardingSink extends VideoSink {
        private final VideoSink next;

        /**
         * next may be null, in which case every forwarded call is dropped.
         */
        public ForwardingSink(VideoSink next) {
            this.next = next;
        }

        @Override
        public void reset() {
            if (next != null) {
                next.reset();
            }
        }

        @Override
        public void reportError(int error) {
            if (next != null) {
                next.reportError(error);
            }
        }

        @Override
        public void start() {
            if (next != null) {
                next.start();
            }
        }

        @Override
        public void onCodecConfig(ByteBuffer codecData) {
            if (next != null) {
                next.onCodecConfig(codecData);
            }
        }

        @Override
        public void onFrame(ByteBuffer frameData, long ptsMsec) {
            if (next != null) {
                next.onFrame(frameData, ptsMsec);
            }
        }

        @Override
        public void setHevc(boolean isHevc) {
            if (next != null) {
                next.setHevc(isHevc);
            }
        }

        @Override
        public void setRotation(int rotateDegree) {
            if (next != null) {
                next.setRotation(rotateDegree);
            }
        }

        @Override
        public void setSize(int width, int height) {
            if (next != null) {
                next.setSize(width, height);
            }
        }
    }
}
