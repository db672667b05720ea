package com.galsario.media.video;

import static org.junit.Assert.assertEquals;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

@RunWith(RobolectricTestRunner.class)
public class VideoEncoderTest {

    /**
     * Screen encode: start on the AVC encoder, ask for a key frame, and the first key frame goes
     * out behind a config built from the codec's csd-0 (the codec sent no CODEC_CONFIG buffer);
     * stop takes the surface away and ends the output.
     */
    @Test
    public void keyFrameGoesOutBehindCodecConfig() throws Exception {
        // An AVC encoder that copies its input and publishes a csd-0 in its format, as device
        // encoders do.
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
        List<String> events = new CopyOnWriteArrayList<>();
        MediaCodec[] codec = new MediaCodec[1];
        VideoEncoder encoder = VideoEncoder.FACTORY.create()
                .setCodecFactory(() -> codec[0] = CodecFactory.avcEncoderFactory.create())
                .setSurfaceListener(surface -> events.add("surface " + surface))
                .setOutputListener(new VideoEncoder.OutputListener() {
                    @Override
                    public void onConfig(ByteBuffer buffer) {
                        events.add("config " + buffer.remaining());
                    }

                    @Override
                    public void onFrame(ByteBuffer buffer, long pts, boolean keyframe) {
                        events.add("frame " + buffer.remaining() + " " + pts + " " + keyframe);
                    }

                    @Override
                    public void onFormatChanged(int width, int height) {
                        events.add("format " + width + "x" + height);
                    }

                    @Override
                    public void onEnd() {
                        events.add("end");
                    }
                });

        encoder.start(1280, 720, 30);
        encoder.requestKeyFrame();
        // Nothing draws into an input surface here, so the test feeds the frame the screen would.
        int index = codec[0].dequeueInputBuffer(100000);
        codec[0].getInputBuffer(index).put(new byte[100]);
        codec[0].queueInputBuffer(index, 0, 100, 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        for (int wait = 0; wait < 100 && !events.contains("frame 100 1000 true"); wait++) {
            Thread.sleep(50);
        }
        encoder.stop();

        assertEquals(Arrays.asList("format 1280x720", "config 5", "frame 100 1000 true", "surface null", "end"),
                events);
    }
}
