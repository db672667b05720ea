package com.galsario.streamer.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import com.galsario.stubs.addon.AddonPackages;
import com.galsario.stubs.addon.PlatformAddonService;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlatformAddonTest {
    private static final String PACKAGE = "com.galsario.streamer.addon.platform";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PlatformAddonService addon = new PlatformAddonService();
    private ProviderManager manager;
    private PlatformAddon platform;

    @Before
    public void setUp() throws Exception {
        KnoxAddonTest.signApp(app);
        AddonPackages.install(app, PACKAGE, PlatformAddonService.ACTION, addon);
        manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        platform = new PlatformAddon(app, new Handler(Looper.getMainLooper()));
        manager.setProviders(new AddonProvider[]{platform});
    }

    /** Once bound the add-on is ready with the features it supports, and input reaches it. */
    @Test
    public void injectsInputThroughBoundAddon() {
        addon.features.add(AddonStatus.CAP_INJECT_EVENT);
        manager.startProviders();
        shadowOf(Looper.getMainLooper()).idle();

        final AddonStatus status = platform.getStatus();
        assertTrue(status.isReady());
        assertEquals(PACKAGE, status.targetPackage);
        assertEquals(Arrays.asList(AddonStatus.CAP_INJECT_EVENT), Arrays.asList(status.capabilities.toArray()));

        manager.getInputDevice().consumeKey(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HOME));
        assertEquals(KeyEvent.KEYCODE_HOME, ((KeyEvent) addon.injected.get(0)).getKeyCode());
    }

    /** An add-on that reports failure is not ready, and serves no device. */
    @Test
    public void failingAddonIsNotReady() {
        addon.status = -1;
        addon.features.add(AddonStatus.CAP_INJECT_EVENT);
        manager.startProviders();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(platform.getStatus().isReady());
        assertEquals(null, manager.getInputDevice());
    }
}
