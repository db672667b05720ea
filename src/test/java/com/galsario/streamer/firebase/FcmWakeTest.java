package com.galsario.streamer.firebase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.galsario.streamer.StreamerService;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FcmWakeTest {

    /** A "wake" push, through the listener the app sets at start, wakes the service. */
    @Test
    public void wakePushStartsTheServiceWithWakeup() {
        Application app = RuntimeEnvironment.getApplication();
        FirebaseMessaging.deliverMessage(app, "sender-1", Collections.singletonMap("action", "wake"));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StreamerService.class.getName(), started.getComponent().getClassName());
        assertEquals(StreamerService.ACTION_WAKEUP, started.getAction());
    }
}
