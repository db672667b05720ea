package com.galsario.streamer.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.galsario.streamer.overlay.KeyHintViewFactory;
import com.galsario.streamer.overlay.PointerOverlayController;
import com.galsario.streamer.overlay.PulseViewAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ProviderManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The service's observable is process-wide; a fresh one drops providers that earlier tests'
     * services left registered (a new process starts without them).
     */
    @Before
    public void freshAccessibilityObservable() throws Exception {
        resetAccessibilityObservable();
    }

    static void resetAccessibilityObservable() throws Exception {
        java.lang.reflect.Field field = AccessibilityInputProvider.CustomAccessibilityService.class
                .getDeclaredField("instanceObservable");
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void tearDown() {
        AccessibilityInputProvider.CustomAccessibilityService.getObservable().setValue(null);
    }

    /**
     * Input goes to the accessibility service once the user enables it, before that to the
     * overlay that only shows touches; each change reaches the listener.
     */
    @Test
    public void inputProviderFollowsAccessibilityStatus() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FAKETOUCH, true);
        ShadowSettings.setCanDrawOverlays(true);
        final AccessibilityInputProvider accessibility = new AccessibilityInputProvider(app);
        final OverlayProvider overlay = new OverlayProvider(app, new PulseViewAdapter(app), new KeyHintViewFactory(app));
        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        final AtomicInteger changes = new AtomicInteger();
        manager.setListener(m -> changes.incrementAndGet());
        manager.setProviders(new AddonProvider[]{accessibility, overlay});

        assertEquals(2, manager.getInfos().length);
        assertFalse(accessibility.getStatus().isReady());
        assertSame(overlay, manager.getProviderByKind(ProviderManager.KIND_INPUT));
        assertTrue(manager.getInputDevice() instanceof PointerOverlayController);
        assertNull(manager.getVideoSource());
        assertFalse(manager.hasProvider(ProviderManager.KIND_SYSTEM));

        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                app.getPackageName() + "/" + AccessibilityInputProvider.CustomAccessibilityService.class.getName());
        Robolectric.setupService(AccessibilityInputProvider.CustomAccessibilityService.class).onServiceConnected();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, changes.get());
        assertTrue(accessibility.getStatus().isReady());
        assertSame(accessibility, manager.getProviderByKind(ProviderManager.KIND_INPUT));
        assertTrue(manager.getInputDevice() instanceof AccessibilityInputEventSink);
        assertSame(accessibility, manager.getProvider(AddonType.ACCESSIBILITY));
    }

    @Test
    public void noInputProviderWithoutOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        manager.setProviders(new AddonProvider[]{
                new OverlayProvider(app, new PulseViewAdapter(app), new KeyHintViewFactory(app))});

        assertFalse(manager.hasProvider(ProviderManager.KIND_INPUT));
        assertNull(manager.getInputDevice());
    }
}
