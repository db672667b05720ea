package com.galsario.streamer.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.task.SyncTask;
import com.galsario.streamer.addon.KnoxAddonTest;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.addon.ZebraAddonTest;
import com.galsario.streamer.portal.LoginTask;
import com.galsario.streamer.schedule.PackageInstaller;
import com.galsario.stubs.addon.ZebraAddonService;
import com.galsario.stubs.cloud.CloudServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    /** The Zebra add-on's build 105: an APK aapt made from a manifest naming the package and versionCode 105. */
    private static final byte[] APK = readApk();

    private CloudServer cloud;
    private Application app;
    private FulongContext signedIn;

    /** A signed-in client; no installer, so a downloaded build waits for install. */
    private final UpdateManager.UpdateCondition condition = new UpdateManager.UpdateCondition() {
        @Override
        public FulongContext getFulongClient() {
            return signedIn;
        }

        @Override
        public PackageInstaller getInstaller() {
            return null;
        }

        @Override
        public boolean isInstallAllowed() {
            return false;
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        ShadowBuild.setBrand("Zebra");
        cloud = CloudServer.start();
        cloud.fulong().addAccount("user@example.com", "secret");
        cloud.updates().offer("android-addon:zebra", "com.galsario.streamer.addon.zebra", "105", APK);
        signedIn = new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setVersion("3.7.4.16").build())
                .setAddress(cloud.url())
                .setUuid("dev-1")
                .setCredentials("user@example.com", "secret")
                .build();
        assertEquals(2, new SyncTask(new LoginTask(signedIn, false)).awaitResult());
    }

    @After
    public void tearDown() throws Exception {
        cloud.close();
        KnoxAddonTest.clearFileProviderCache();
    }

    private static byte[] readApk() {
        try (InputStream in = UpdateManagerTest.class.getResourceAsStream("zebra-addon-105.apk")) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void await(UpdateManager manager, Class<?> state) throws Exception {
        await(() -> state.isInstance(manager.getState(ComponentType.ADDON).getValue()));
    }

    private interface Condition {
        boolean met() throws Exception;
    }

    /** Runs the main looper until the condition is met, for 10 s at most. */
    private static void await(Condition condition) throws Exception {
        for (int i = 0; i < 200 && !condition.met(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void periodicCheckFindsTheAddonBuildAndDownloadsItForInstall() throws Exception {
        UpdateManager manager = new UpdateManager();
        manager.init(app, new UpdateUrl.Builder(false).setVersion("3.7.416").setCode("st").setEndPoint("univ")
                .setOemCode("STRA04").setVersionCode("3.7.4.16").build());
        manager.start(condition);

        // the periodic check's first run is due at once
        await(manager, UpdateManager.UpdateState.WaitInstall.class);

        UpdateManager.UpdateState.WaitInstall state = (UpdateManager.UpdateState.WaitInstall) manager.getState(ComponentType.ADDON).getValue();
        assertEquals("com.galsario.streamer.addon.zebra", state.getPackageName());
        assertEquals("105", state.getVersion());
        assertArrayEquals(APK, Files.readAllBytes(new File(state.getPath()).toPath()));
        assertTrue(state.getPath().startsWith(new File(app.getExternalFilesDir(null), "ADDON").getPath()));
        assertEquals("android-addon:zebra", cloud.updates().checks().get(0).get("code"));
    }

    /**
     * On a device whose Zebra add-on may install apps, the downloaded build is installed through
     * the add-on and the install ends on the system's package broadcast: version 105 is installed
     * and the updater's wait is over (its package receiver gone).
     */
    @Test
    public void downloadedAddonBuildIsInstalledThroughTheAddon() throws Exception {
        ZebraAddonService addon = new ZebraAddonService(app);
        addon.capabilities.add("com.galsario.cap.appinstall");
        ProviderManager devices = ZebraAddonTest.activeZebra(app, addon);
        UpdateManager manager = new UpdateManager();
        manager.init(app, new UpdateUrl.Builder(false).setVersion("3.7.416").setCode("st").build());
        manager.start(new UpdateManager.UpdateCondition() {
            @Override
            public FulongContext getFulongClient() {
                return signedIn;
            }

            @Override
            public PackageInstaller getInstaller() {
                return devices.getScheduleDevice();
            }

            @Override
            public boolean isInstallAllowed() {
                return devices.hasProvider(5);
            }
        });

        PackageManager pm = app.getPackageManager();
        BooleanSupplier waiting = () -> shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction(Intent.ACTION_PACKAGE_REPLACED));
        await(() -> pm.getPackageInfo(ZebraAddonService.PACKAGE, 0).getLongVersionCode() == 105 && !waiting.getAsBoolean());
        assertEquals(105, pm.getPackageInfo(ZebraAddonService.PACKAGE, 0).getLongVersionCode());
        assertFalse(waiting.getAsBoolean());

        // Installed, the updater checks again: the next check reaches the cloud.
        shadowOf(Looper.getMainLooper()).idle();
        manager.checkUpdate(ComponentType.ADDON);
        await(() -> cloud.updates().checks().size() >= 2);
        assertEquals(2, cloud.updates().checks().size());
    }

    /** With auto update off the periodic check looks for nothing; a check asked for still does. */
    @Test
    public void withoutAutoUpdateOnlyAnAskedCheckLooks() throws Exception {
        UpdateManager manager = new UpdateManager();
        manager.init(app, new UpdateUrl.Builder(false).setVersion("3.7.416").setCode("st").build());
        manager.setAutoUpdate(false);
        manager.start(condition);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(manager.getState(ComponentType.ADDON).getValue() instanceof UpdateManager.UpdateState.Idle);

        manager.checkUpdate(ComponentType.ADDON);
        await(manager, UpdateManager.UpdateState.WaitInstall.class);
        assertEquals(1, cloud.updates().checks().size());
    }

    /** A remote build whose version part has more digits than the local one is the newer build. */
    @Test
    public void srsBuildWithATwoDigitVersionPartIsNewer() throws Exception {
        cloud.updates().offer("st", "com.galsario.streamer", "3.10.100", APK);
        UpdateManager manager = new UpdateManager();
        manager.init(app, new UpdateUrl.Builder(false).setVersion("3.7.416").setCode("st").setSupportSrsUpdate(true).build());
        manager.start(condition);

        manager.checkUpdate(ComponentType.SRS);
        await(() -> manager.getState(ComponentType.SRS).getValue() instanceof UpdateManager.UpdateState.WaitInstall);
        assertEquals("3.10.100", ((UpdateManager.UpdateState.WaitInstall) manager.getState(ComponentType.SRS).getValue()).getVersion());
    }

    @Test
    public void withdrawnBuildLeavesNothingToInstall() throws Exception {
        cloud.updates().withdraw("android-addon:zebra");
        UpdateManager manager = new UpdateManager();
        manager.init(app, new UpdateUrl.Builder(false).setVersion("3.7.416").setCode("st").build());
        manager.start(condition);

        manager.checkUpdate(ComponentType.ADDON);
        await(manager, UpdateManager.UpdateState.NoAddonAvailable.class);
        assertTrue(manager.getState(ComponentType.ADDON).getValue() instanceof UpdateManager.UpdateState.NoAddonAvailable);
    }
}
