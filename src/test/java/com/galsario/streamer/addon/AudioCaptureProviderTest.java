package com.galsario.streamer.addon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.galsario.media.audio.AudioCapturerTest;
import com.galsario.media.audio.AudioFrame;
import com.galsario.media.audio.AudioSink;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.device.AudioCapture;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class AudioCaptureProviderTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * A session's AUDIO channel as the service builds it: once RECORD_AUDIO is granted (here after
     * the providers were set up) the factory makes the capture of the source the app's settings
     * name, and what the device records reaches the session's sink in frames of the session's format.
     */
    @Test
    public void audioChannelCapturesTheDeviceIntoTheSink() throws Exception {
        final StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        final byte[] recorded = new byte[1920];
        Arrays.fill(recorded, (byte) 5);
        AudioCapturerTest.record(recorded);
        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        final AudioRecordProvider provider = new AudioRecordProvider(app);
        manager.setProviders(new AddonProvider[]{provider});
        // The user grants the microphone later, from the app's permission screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        final AudioCapture capture = new AudioDeviceFactory(manager, provider, app.getServiceSettings())
                .create(StreamerGlobal.ChannelType.AUDIO);
        assertArrayEquals(recorded, record(capture));
    }

    /**
     * A session's sink on the capture, in the session's format, until two frames came: the last
     * frame's bytes.
     */
    static byte[] record(AudioCapture capture) throws InterruptedException {
        final CountDownLatch frames = new CountDownLatch(2);
        final byte[] received = new byte[1920];
        final AudioSink sink = new AudioSink() {
            @Override
            public void open(int rate, int bits, int size, int numChan) {
            }

            @Override
            public void write(@NonNull AudioFrame info, @NonNull ByteBuffer buffer) {
                buffer.duplicate().get(received);
                frames.countDown();
            }
        };
        capture.setFormat(48000, 16, 480, 2);
        capture.addSink(sink);
        assertTrue(frames.await(5, TimeUnit.SECONDS));
        capture.removeSink(sink);
        return received;
    }
}
