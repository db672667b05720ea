package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.PowerManager;

import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.session.voip.VoiceCallController;
import com.galsario.stubs.engine.ShadowStreamerGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowPowerManager;

/** The audio focus and wake lock the service gives a desktop session and its voice call. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallAudioTest {

    private final StreamerServiceTest base = new StreamerServiceTest();

    @Before
    public void setUp() {
        base.setUp();
    }

    @After
    public void tearDown() throws Exception {
        base.tearDown();
    }

    /**
     * The session holds a wake lock while it runs; an accepted call takes the voice-call audio focus
     * and the communication mode, and hanging up gives both back.
     */
    @Test
    public void callTakesAudioFocusAndSessionHoldsTheWakeLock() throws Exception {
        ShadowStreamerGlobal engine = base.logIn();
        AudioManager audio = RuntimeEnvironment.getApplication().getSystemService(AudioManager.class);
        ShadowAudioManager shadowAudio = shadowOf(audio);
        long id = base.startSession(engine, SessionInfo.SessionType.DESKTOP, 1920, 1080);
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("ST:SESSION", shadowOf(lock).getTag());
        assertTrue(lock.isHeld());

        VoiceCallController call = base.control().getSessionManager().getVoipManager();
        base.ring(id);
        assertNull(shadowAudio.getLastAudioFocusRequest());
        call.accept();
        base.settle();
        ShadowAudioManager.AudioFocusRequest focus = shadowAudio.getLastAudioFocusRequest();
        assertNotNull(focus);
        assertEquals(AudioManager.STREAM_VOICE_CALL, focus.streamType);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focus.durationHint);
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());

        call.hangup();
        base.settle();
        assertEquals(focus.listener, shadowAudio.getLastAbandonedAudioFocusListener());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());

        engine.stopSession(id, 1);
        base.settle();
        assertFalse(lock.isHeld());
    }
}
