package com.galsario.streamer.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.view.Surface;

import com.galsario.streamer.device.VideoRenderer;
import com.galsario.stubs.addon.ZebraAddonService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ZebraDisplayCaptureTest {

    /**
     * The active Zebra add-on as the session's video source (it lists video): the capture size
     * goes to the add-on, the first listener gets the frame at that size, the encoder's surface is
     * handed to the add-on, and the session's stop ends the capture.
     */
    @Test
    public void capturesTheScreenThroughTheAddon() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ZebraAddonService addon = new ZebraAddonService(app);
        addon.capabilities.add("com.galsario.cap.video");
        final ProviderManager manager = ZebraAddonTest.activeZebra(app, addon);

        final RecordingRendererListener encoder = new RecordingRendererListener();
        final VideoRenderer capture = manager.getVideoSource();
        final Surface surface = encoder.start(capture, 480, 800);

        assertEquals("480x800", addon.configured);
        assertEquals(List.of("480x800"), encoder.frames);
        assertSame(surface, addon.surface);
        capture.clearListener(encoder);
        assertNull(addon.surface);
    }
}
