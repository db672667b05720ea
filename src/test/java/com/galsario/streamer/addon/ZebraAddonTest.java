package com.galsario.streamer.addon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

import com.galsario.stubs.addon.AddonPackages;
import com.galsario.stubs.addon.ZebraAddonService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class ZebraAddonTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ZebraAddonService addon = new ZebraAddonService(app);
    private ProviderManager manager;
    private ZebraAddon zebra;

    @After
    public void tearDown() throws Exception {
        KnoxAddonTest.clearFileProviderCache();
    }

    @Before
    public void setUp() throws Exception {
        KnoxAddonTest.clearFileProviderCache();
        ShadowBuild.setBrand("Zebra");
        KnoxAddonTest.signApp(app);
        AddonPackages.install(app, ZebraAddonService.PACKAGE, ZebraAddonService.ACTION, addon);
        manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        zebra = new ZebraAddon(app, new Handler(Looper.getMainLooper()));
    }

    /**
     * The Zebra add-on installed on a Zebra device, bound through a new ProviderManager and active,
     * listing the capabilities given to the stand-in.
     */
    public static ProviderManager activeZebra(Application app, ZebraAddonService addon) throws Exception {
        ShadowBuild.setBrand("Zebra");
        KnoxAddonTest.signApp(app);
        AddonPackages.install(app, ZebraAddonService.PACKAGE, ZebraAddonService.ACTION, addon);
        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        manager.setProviders(new AddonProvider[]{new ZebraAddon(app, new Handler(Looper.getMainLooper()))});
        manager.startProviders();
        shadowOf(Looper.getMainLooper()).idle();
        addon.setState(1);
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    private AddonStatus connect(int state, String... capabilities) throws Exception {
        addon.capabilities.addAll(Arrays.asList(capabilities));
        manager.setProviders(new AddonProvider[]{zebra});
        manager.startProviders();
        shadowOf(Looper.getMainLooper()).idle();
        addon.setState(state);
        shadowOf(Looper.getMainLooper()).idle();
        return zebra.getStatus();
    }

    /** Only the active state is ready, and only the capabilities the add-on lists count. */
    @Test
    public void listedCapabilitiesAndActiveState() throws Exception {
        addon.launchIntent = new Intent("com.galsario.streamer.addon.zebra.SETUP");
        assertFalse(connect(3, "com.galsario.cap.video").isReady());

        final AddonStatus status = connect(1, "com.galsario.cap.reboot", "com.galsario.cap.shell");
        assertTrue(status.isReady());
        assertEquals(ZebraAddonService.PACKAGE, status.targetPackage);
        assertEquals("com.galsario.streamer.addon.zebra.SETUP", status.launchIntent.getAction());
        assertEquals(Arrays.asList("com.galsario.cap.video", "com.galsario.cap.reboot"),
                Arrays.asList(status.capabilities.toArray()));
    }

    /** Reboot, app install, file push and inventory reach the add-on through the manager. */
    @Test
    public void devicesCallThroughAddon() throws Exception {
        addon.serial = "S22001234";
        connect(1, "com.galsario.cap.reboot", "com.galsario.cap.appinstall",
                "com.galsario.cap.filepush", "com.galsario.cap.inventory");

        manager.getSystemDevice().release();
        assertEquals(1, shadowOf(app.getSystemService(PowerManager.class)).getTimesRebooted());

        final File apk = new File(app.getExternalFilesDir(null), "apk/app.apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        assertEquals(0, manager.getScheduleDevice().install(apk, false));
        assertArrayEquals(new byte[]{'P', 'K', 3, 4}, addon.installed.get("app.apk"));

        final File pushed = new File(app.getExternalFilesDir(null), "push_file/b.txt");
        pushed.getParentFile().mkdirs();
        Files.write(pushed.toPath(), "pushed".getBytes(StandardCharsets.UTF_8));
        final File target = new File(app.getFilesDir(), "dest/b.txt");
        assertEquals(1, manager.getFileDevice().verifyPatch(pushed.getPath(), target.getPath()));
        assertEquals("pushed", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));

        assertEquals("S22001234", manager.getInventoryDevice().getGpuModel());
    }
}
