package com.galsario.media.audio;

import static org.junit.Assert.assertEquals;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AutoGainProcessorTest {

    /**
     * The voice fallback when the platform has no AGC: a quiet microphone (peak 10 %) is raised
     * to the 90 % target once the gain has ramped up over the first frame.
     */
    @Test
    public void raisesQuietVoiceToTheTarget() {
        int[] peak = new int[1];
        AutoGainProcessor agc = new AutoGainProcessor(new AudioSink() {
            @Override
            public void open(int rate, int bits, int size, int numChan) {
            }

            @Override
            public void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
                ByteBuffer pcm = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
                peak[0] = 0;
                for (int i = 0; i < info.size / 2; i++) {
                    peak[0] = Math.max(peak[0], Math.abs(pcm.getShort(info.offset + 2 * i)));
                }
            }
        });
        agc.open(48000, 16, 960, 1);

        ByteBuffer frame = ByteBuffer.allocateDirect(1920).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 960; i++) {
            frame.putShort((short) (3277 * Math.sin(2 * Math.PI * i / 96)));
        }
        for (int f = 0; f < 3; f++) {
            agc.write(new AudioFrame(0, 0, 1920, f * 20000L), frame);
        }

        assertEquals(0.9 * 32767, peak[0], 0.01 * 32767);
    }
}
