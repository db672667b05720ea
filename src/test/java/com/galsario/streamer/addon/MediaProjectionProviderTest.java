package com.galsario.streamer.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.media.projection.IMediaProjection;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Display;

import com.galsario.streamer.device.VideoRenderer;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MediaProjectionProviderTest {

    /**
     * The result the consent activity returns: the system's projection behind its token, which
     * keeps the names of the calls made on it.
     */
    static Intent consent(List<String> projection) {
        final Binder token = new Binder();
        final Object system = Proxy.newProxyInstance(MediaProjectionProviderTest.class.getClassLoader(),
                new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                    projection.add(method.getName());
                    final Class<?> type = method.getReturnType();
                    return type == boolean.class ? Boolean.TRUE : type == int.class ? 0
                            : type == IBinder.class ? token : null;
                });
        token.attachInterface((IMediaProjection) system, "android.media.projection.IMediaProjection");
        return new Intent().putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token);
    }

    /**
     * The built-in screen source: the session's first frame request asks the user for consent,
     * the granted result (the system's projection token in the consent intent) makes a mirroring
     * virtual display at the requested size, and the session's stop ends the projection.
     */
    @Test
    public void consentedProjectionMirrorsTheScreen() {
        final Application app = RuntimeEnvironment.getApplication();
        final List<String> asked = new ArrayList<>();
        final MediaProjectionProvider provider = new MediaProjectionProvider(app,
                new MediaProjectionProvider.ProjectionCallback() {
                    @Override
                    public void onPermissionRequest() {
                        asked.add("consent");
                    }

                    @Override
                    public boolean applyCachedResult(int resultCode, Intent resultIntent) {
                        return false;
                    }
                });
        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        manager.setProviders(new AddonProvider[]{provider});

        final RecordingRendererListener encoder = new RecordingRendererListener();
        final VideoRenderer source = manager.getVideoSource();
        source.start(encoder, 720, 1280, 0);
        source.setListener(encoder);
        assertEquals(List.of("consent"), asked);

        final List<String> projection = new ArrayList<>();
        assertTrue(provider.onProjectionResult(Activity.RESULT_OK, consent(projection)));

        // The screen (Robolectric's 320x470) fills the capture's width, centred: the crop.
        assertEquals(List.of("720x1280 crop [0,111][720,1168]"), encoder.frames);
        final List<Point> mirrors = new ArrayList<>();
        for (Display display : app.getSystemService(DisplayManager.class).getDisplays()) {
            if ("Examplecast".equals(display.getName())) {
                final Point size = new Point();
                display.getRealSize(size);
                mirrors.add(size);
            }
        }
        assertEquals(List.of(new Point(720, 1280)), mirrors);
        source.clearListener(encoder);
        assertTrue(projection.toString(), projection.contains("stop"));
    }
}
