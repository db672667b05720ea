package com.galsario.streamer.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import com.galsario.streamer.device.VideoRenderer;
import com.galsario.stubs.addon.AddonPackages;
import com.galsario.stubs.addon.KnoxAddonService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KnoxMirrorCaptureTest {

    /**
     * The Knox add-on as the session's video source (it lists screen capture): the first listener
     * opens a capture session of the screen's size, the encoder's surface goes to the add-on, and
     * the session's stop takes the surface back and ends the capture.
     */
    @Test
    public void mirrorsTheScreenThroughTheAddon() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final KnoxAddonService addon = new KnoxAddonService(app);
        addon.capabilities.add("com.galsario.cap.screencapture");
        KnoxAddonTest.signApp(app);
        AddonPackages.install(app, "com.galsario.streamer.addon.knox", KnoxAddonService.ACTION, addon);
        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        manager.setProviders(new AddonProvider[]{new KnoxAddon(app, new Handler(Looper.getMainLooper()), null)});
        manager.startProviders();
        shadowOf(Looper.getMainLooper()).idle();
        addon.setState(0x2a);
        shadowOf(Looper.getMainLooper()).idle();

        final RecordingRendererListener encoder = new RecordingRendererListener();
        final VideoRenderer mirror = manager.getVideoSource();
        final Surface surface = encoder.start(mirror, 320, 470);

        assertEquals(List.of("320x470"), encoder.frames);
        assertSame(surface, addon.surface);
        encoder.surface.surfaceRemoved(surface);
        mirror.clearListener(encoder);
        assertNull(addon.session);
        assertNull(addon.surface);
    }
}
