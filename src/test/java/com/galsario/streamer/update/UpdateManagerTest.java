package com.galsario.streamer.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.task.SyncTask;
import com.galsario.streamer.portal.LoginTask;
import com.galsario.streamer.schedule.PackageInstaller;
import com.galsario.stubs.cloud.CloudServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class UpdateManagerTest {

    private static final byte[] APK = "zebra add-on build 105".getBytes();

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
    public void tearDown() {
        cloud.close();
    }

    private void await(UpdateManager manager, Class<?> state) throws InterruptedException {
        for (int i = 0; i < 200 && !state.isInstance(manager.getState(ComponentType.ADDON).getValue()); i++) {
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
