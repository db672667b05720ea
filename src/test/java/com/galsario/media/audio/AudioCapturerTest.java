package com.galsario.media.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.annotation.NonNull;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioCapturerTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** The device's microphone as Robolectric's AudioRecord reads it: every read gives this PCM. */
    public static void record(byte[] pcm) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                buffer.duplicate().put(pcm, 0, sizeInBytes);
                return sizeInBytes;
            }
        });
    }

    /**
     * Voice capture as AndroidAudioCapture starts it: 48 kHz 16-bit mono in 960-sample frames;
     * every read of the microphone reaches the sink as one frame of 1920 bytes.
     */
    @Test
    public void deliversEachMicrophoneReadToTheSink() throws Exception {
        byte[] voice = new byte[1920];
        Arrays.fill(voice, (byte) 7);
        record(voice);
        CountDownLatch frames = new CountDownLatch(3);
        byte[] received = new byte[1920];
        AudioCapturer capturer = new AudioCapturer(AudioSourceType.VOICE_COMMUNICATION);
        capturer.setSink(new AudioSink() {
            @Override
            public void open(int rate, int bits, int size, int numChan) {
            }

            @Override
            public void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
                assertEquals(1920, info.size);
                buffer.duplicate().get(received);
                frames.countDown();
            }
        });

        assertTrue(capturer.startCapture(48000, 16, 960, 1));
        assertTrue(frames.await(5, TimeUnit.SECONDS));
        capturer.stop();

        assertArrayEquals(voice, received);
    }
}
