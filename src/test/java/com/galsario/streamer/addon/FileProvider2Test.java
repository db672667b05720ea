package com.galsario.streamer.addon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AppOpsManager;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.galsario.streamer.device.FileBridge;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.utils.permission.ManageExternalStoragePermission;
import com.galsario.utils.permission.Permission;
import com.galsario.utils.permission.PermissionRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileProvider2Test {

    /**
     * File transfer waits for all-files access: once the user grants it, the provider manager
     * hears of the change and hands out the device's storage, which the engine's file bridge
     * then works on; file pushes get the local checks.
     */
    @Test
    public void grantingStorageAccessOpensTheLocalFileSystem() {
        final Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.addExternalDir("storage");
        final AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        final PermissionRegistry registry = new PermissionRegistry();
        final Permission allFiles = registry.register(new ManageExternalStoragePermission());
        final FileProvider2 provider = new FileProvider2(registry);
        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        manager.setProviders(new AddonProvider[]{provider});
        final List<String> changes = new ArrayList<>();
        manager.setListener(m -> changes.add("changed"));

        assertNull(manager.createFileSystem());
        assertNull(provider.getGrantedCategory());

        appOps.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        allFiles.refreshGranted();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("changed"), changes);
        assertEquals(Integer.valueOf(FileProvider2.CATEGORY_MOUNT_POINTS), provider.getGrantedCategory());
        final String root = new File(app.getExternalFilesDir(null), "transfer").getPath();
        final FileBridge files = new FileBridge(manager.createFileSystem());
        assertTrue(files.isPresent(root));
        assertTrue(files.putLong(root + "/a.bin", 10));
        assertArrayEquals(new String[]{root + "/a.bin"}, files.getStringArray(root));
        final FileVerifier push = manager.getFileDevice();
        assertEquals(push.checkPath(root, true), push.checkPath(root + "/", true));
    }
}
