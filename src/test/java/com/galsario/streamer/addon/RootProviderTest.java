package com.galsario.streamer.addon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.galsario.streamer.device.FileStore;
import com.galsario.stubs.addon.AddonPackages;
import com.galsario.stubs.addon.RootAddonService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RootProviderTest {
    private static final String PACKAGE = "com.galsario.streamer.addon.root";
    private final Application app = RuntimeEnvironment.getApplication();

    /** Once the signed add-on is bound the provider is ready, and the shell device runs commands through it. */
    @Test
    public void shellRunsThroughBoundAddon() throws Exception {
        KnoxAddonTest.signApp(app);
        final RootAddonService addon = new RootAddonService();
        AddonPackages.install(app, PACKAGE, RootAddonService.ACTION, addon);
        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        final RootProvider root = new RootProvider(app, new Handler(Looper.getMainLooper()), PACKAGE);
        manager.setProviders(new AddonProvider[]{root});
        assertFalse(root.getStatus() != null && root.getStatus().isReady());

        manager.startProviders();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(root.getStatus().isReady());
        assertEquals(PACKAGE, root.getStatus().targetPackage);

        final FileStore shell = manager.getShellDevice();
        final String id = shell.getRootDir();
        final ParcelFileDescriptor output = shell.openDescriptor(id);
        shell.writeBytes(id, "echo root-$((40 + 2))\n".getBytes(StandardCharsets.UTF_8));
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ParcelFileDescriptor.AutoCloseInputStream(output), StandardCharsets.UTF_8))) {
            // Robolectric's pipe is file-backed: the reader may reach its end before the shell writes
            String line = reader.readLine();
            for (int i = 0; line == null && i < 100; i++) {
                Thread.sleep(20);
                line = reader.readLine();
            }
            assertEquals("root-42", line);
        }
        shell.deleteFile(id);
        assertTrue(addon.shells.isEmpty());
    }
}
