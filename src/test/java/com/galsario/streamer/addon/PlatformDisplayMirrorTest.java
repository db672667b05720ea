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
import com.galsario.stubs.addon.PlatformAddonService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformDisplayMirrorTest {

    /**
     * The platform add-on as the session's video source: the encoder's surface handed to the
     * mirror is attached to the add-on, the layout the add-on reports comes back as the crop, and
     * the session's stop releases the surface.
     */
    @Test
    public void mirrorsTheDisplayIntoTheEncoderSurface() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final PlatformAddonService addon = new PlatformAddonService();
        addon.features.add(AddonStatus.CAP_VIDEO);
        KnoxAddonTest.signApp(app);
        AddonPackages.install(app, "com.galsario.streamer.addon.platform", PlatformAddonService.ACTION, addon);
        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        manager.setProviders(new AddonProvider[]{new PlatformAddon(app, new Handler(Looper.getMainLooper()))});
        manager.startProviders();
        shadowOf(Looper.getMainLooper()).idle();

        final RecordingRendererListener encoder = new RecordingRendererListener();
        final VideoRenderer mirror = manager.getVideoSource();
        final Surface surface = encoder.start(mirror, 1280, 720);

        assertSame(surface, addon.surface);
        assertEquals(List.of("1280x720", "1280x720 crop [0,0][1280,720]"), encoder.frames);
        mirror.clearListener(encoder);
        assertNull(addon.surface);
    }
}
