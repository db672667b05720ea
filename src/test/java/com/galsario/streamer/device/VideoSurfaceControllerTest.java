package com.galsario.streamer.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.galsario.media.video.CodecFactory;
import com.galsario.media.video.SurfaceListener;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class VideoSurfaceControllerTest {

    @After
    public void restoreCodecFactory() {
        VideoSurfaceController.setSinkFactory(CodecFactory.avcEncoderFactory);
    }

    /**
     * A session's screen stream: the source reports its first frame (rotated 90 degrees), encoding
     * starts at the capture size, and the encoder's format, config and frames reach the session's
     * sink (frame times in milliseconds) while the pacing control hears of each encoded frame.
     */
    @Test
    public void capturedScreenIsEncodedIntoTheSessionSink() throws Exception {
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(
                1000, 1000, new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x67}));
                    }
                }));
        final MediaCodec[] codec = new MediaCodec[1];
        VideoSurfaceController.setSinkFactory(() -> codec[0] = CodecFactory.avcEncoderFactory.create());
        final List<String> sink = new CopyOnWriteArrayList<>();
        final List<String> control = new CopyOnWriteArrayList<>();
        final Point[] requested = new Point[1];

        final VideoSurfaceController controller = new VideoSurfaceController(RuntimeEnvironment.getApplication(),
                new RecordingControl(control));
        controller.setSink(new RecordingSink(sink)).setSource(new VideoRenderer() {
            @Override
            public void start(@NonNull RendererListener client, int width, int height, int rotation) {
                requested[0] = new Point(width, height);
                client.onFrame(new SurfaceListener.NoOpSurfaceListener(), width, height, 1, null);
            }

            @Override
            public void setListener(@NonNull RendererListener l) {
                super.setListener(l);
                if (requested[0] != null) l.onFrame(new SurfaceListener.NoOpSurfaceListener(), requested[0].x, requested[0].y, 1, null);
            }
        });
        final Point[] decoded = new Point[1];
        controller.setDecodedSizeListener((w, h, degree) -> decoded[0] = new Point(w, h));
        controller.setPreferSize(1280, 720);
        controller.setFrameRate(30);
        controller.onOrientationChanged(Configuration.ORIENTATION_PORTRAIT);
        controller.start();
        controller.startEncoding();

        final int index = codec[0].dequeueInputBuffer(100000);
        codec[0].getInputBuffer(index).put(new byte[100]);
        codec[0].queueInputBuffer(index, 0, 100, 2000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        for (int wait = 0; wait < 100 && !sink.contains("frame 100 2"); wait++) {
            Thread.sleep(50);
        }
        controller.pauseEncoder();
        controller.stop();

        final String size = "size " + decoded[0].x + "x" + decoded[0].y;
        assertTrue(sink.toString(), sink.containsAll(List.of("start", "rotation 90", size, "config 5", "frame 100 2")));
        assertTrue(sink.indexOf(size) < sink.indexOf("frame 100 2"));
        // The codec size is the capture size snapped to the encoder's sizes, portrait kept.
        assertTrue(decoded[0].y >= decoded[0].x);
        assertEquals(List.of("fps 30", "started", "encoded 2000 100", "ready", "stopped"), control);
    }

    private static class RecordingSink extends VideoSink {
        private final List<String> events;

        RecordingSink(List<String> events) {
            this.events = events;
        }

        @Override
        public void reportError(int error) {
            events.add("error " + error);
        }

        @Override
        public void start() {
            events.add("start");
        }

        @Override
        public void onCodecConfig(ByteBuffer codecData) {
            events.add("config " + codecData.remaining());
        }

        @Override
        public void onFrame(ByteBuffer frameData, long ptsMsec) {
            events.add("frame " + frameData.remaining() + " " + ptsMsec);
        }

        @Override
        public void setSize(int width, int height) {
            events.add("size " + width + "x" + height);
        }

        @Override
        public void setRotation(int rotateDegree) {
            events.add("rotation " + rotateDegree);
        }

        @Override
        public void setHevc(boolean isHevc) {
        }

        @Override
        public void reset() {
        }
    }

    private static class RecordingControl implements StreamControl {
        private final List<String> events;

        RecordingControl(List<String> events) {
            this.events = events;
        }

        @Override
        public void onStarted(int overlap) {
            events.add("started");
        }

        @Override
        public void onStopped() {
            events.add("stopped");
        }

        @Override
        public void onRequestDraw(DrawCallback callback, long deadline) {
        }

        @Override
        public void onFrameRate(int fps) {
            events.add("fps " + fps);
        }

        @Override
        public void onSourceReady() {
            events.add("ready");
        }

        @Override
        public void onEncoded(long encoded, int frameBytes) {
            events.add("encoded " + encoded + " " + frameBytes);
        }

        @Override
        public void onPresented(long presented) {
        }

        @Override
        public void onKeyFrameRequested() {
        }
    }
}
