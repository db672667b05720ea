package com.galsario.streamer.addon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.device.AndroidAudioCapture;
import com.galsario.streamer.device.AudioCapture;
import com.galsario.stubs.device.ShadowPlaybackCapture;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPlaybackCapture.class)
public class SystemAudioCaptureTest {

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /**
     * The session's audio switched to the device's playback: the capture records it through a
     * projection made from the screen capture consent the service handed on, not the microphone,
     * and the last sink's removal ends the projection.
     */
    @Test
    public void playbackIsCapturedThroughTheConsentedProjection() throws Exception {
        final StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        final byte[] played = new byte[1920];
        Arrays.fill(played, (byte) 9);
        final byte[] spoken = new byte[1920];
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                final boolean playback = record.getAudioSource() == MediaRecorder.AudioSource.REMOTE_SUBMIX;
                buffer.duplicate().put(playback ? played : spoken, 0, sizeInBytes);
                return sizeInBytes;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        final AudioRecordProvider provider = new AudioRecordProvider(app);
        manager.setProviders(new AddonProvider[]{provider});
        final List<String> projection = new ArrayList<>();
        provider.onProjectionGranted(Activity.RESULT_OK, MediaProjectionProviderTest.consent(projection));

        final AudioCapture capture = new AudioDeviceFactory(manager, provider, app.getServiceSettings())
                .create(StreamerGlobal.ChannelType.AUDIO);
        ((AndroidAudioCapture) capture).setSourceType(AudioCapture.AudioSourceType.SYSTEM);

        assertArrayEquals(played, AudioCaptureProviderTest.record(capture));
        assertTrue(projection.toString(), projection.contains("stop"));
        assertTrue(ShadowPlaybackCapture.registered.isEmpty());
    }
}
