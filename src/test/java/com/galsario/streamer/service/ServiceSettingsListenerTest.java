package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.preference.StreamerPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's service settings: a change of a preference the provider listens to reaches a
 * registered listener with the value get() reads back.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceSettingsListenerTest {

    @Test
    public void preferenceChangesReachRegisteredListener() {
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        StreamerPreferences preferences = app.getSessionSettings();
        List<String> heard = new ArrayList<>();
        app.getServiceSettings().registerListener(new OptionHolder.OptionListenerAdapter() {
            @Override
            public void onQuality(int val) {
                heard.add("quality " + val);
            }

            @Override
            public void onBitrate(long val) {
                heard.add("timeout " + val);
            }
        });
        assertEquals(List.of("quality 1", "timeout 0"), heard);

        preferences.get().edit().putString(StreamerPreferences.VIDEO_QUALITY_KEY, "3").apply();
        preferences.setIdleSessionTimeout(15);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("quality 1", "timeout 0", "quality 3", "timeout 15"), heard);
    }
}
