package com.galsario.media.celt;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;

import com.galsario.media.audio.AudioFrame;
import com.galsario.media.audio.AudioSink;

import io.github.jaredmdobson.concentus.OpusDecoder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EncoderImplCeltTest {

    /**
     * The system-audio channel: StreamerSession opens the encoder before the capture format
     * arrives (48 kHz, 32-bit float, 480 samples, stereo); each captured frame then leaves as one
     * packet a decoder reads back as 480 stereo samples, and the end frame is passed on as is.
     */
    @Test
    public void encodesEachCapturedFrameIntoOnePacket() throws Exception {
        List<AudioFrame> frames = new ArrayList<>();
        List<byte[]> packets = new ArrayList<>();
        EncoderImplCelt encoder = new EncoderImplCelt(new AudioSink() {
            @Override
            public void open(int rate, int bits, int size, int numChan) {
            }

            @Override
            public void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
                frames.add(info);
                byte[] packet = new byte[info.size];
                buffer.duplicate().get(packet);
                packets.add(packet);
            }
        });
        encoder.open();
        encoder.open(48000, 32, 480, 2);

        ByteBuffer pcm = ByteBuffer.allocateDirect(480 * 2 * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int f = 0; f < 3; f++) {
            pcm.clear();
            for (int i = 0; i < 480; i++) {
                float v = (float) (0.3 * Math.sin(2 * Math.PI * 1000 * (f * 480 + i) / 48000));
                pcm.putFloat(v).putFloat(-v);
            }
            encoder.write(new AudioFrame(0, 0, pcm.capacity(), f * 10000L), pcm);
        }
        encoder.write(new AudioFrame(AudioFrame.FLAG_END_ABORT, 0, 0, 30000L), ByteBuffer.allocate(0));
        encoder.close();

        assertEquals(4, frames.size());
        assertEquals(AudioFrame.FLAG_END_ABORT, frames.get(3).flags);
        OpusDecoder decoder = new OpusDecoder(48000, 2);
        short[] out = new short[960 * 2];
        for (int f = 0; f < 3; f++) {
            assertEquals(f * 10000L, frames.get(f).timestamp);
            assertEquals(480, decoder.decode(packets.get(f), 0, packets.get(f).length, out, 0, 960, false));
        }
    }
}
