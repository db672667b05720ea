package com.galsario.streamer.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongActionJson;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.addon.AddonProvider;
import com.galsario.streamer.addon.KnoxAddonTest;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.addon.RootProvider;
import com.galsario.streamer.device.FileStoreProvider;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.schedule.db.ScheduleDatabase;
import com.galsario.streamer.service.OptionHolder;
import com.galsario.streamer.utils.DigestUtils;
import com.galsario.streamer.utils.Tracker;
import com.galsario.stubs.addon.AddonPackages;
import com.galsario.stubs.addon.RootAddonService;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.cloud.FileDownloads;
import com.galsario.stubs.device.ShadowKernelPipe;
import com.galsario.streamer.service.SrsSessionManagerTest;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * ScheduleManager's jobs beside those of ScheduleManagerTest, with the host the service gives it:
 * its settings, the cloud client and the shell device of the root add-on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowKernelPipe.class)
public class ScheduleActionsTest {

    private final StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private FulongContext context;
    private ProviderManager devices;
    private ScheduleManager manager;
    private final List<String> notifications = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.fulong().addAccount("user@example.com", "secret");
        context = SrsSessionManagerTest.signedIn(cloud);
        // as StreamerApp starts them
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Tracker.init(app);
        // the schedule database is process-wide: start from the empty one a new install has
        Executors.newSingleThreadExecutor().submit(() -> ScheduleDatabase.getInstance(app).clearAllTables()).get();

        // the root add-on gives the shell device
        KnoxAddonTest.signApp(app);
        AddonPackages.install(app, "com.galsario.streamer.addon.root", RootAddonService.ACTION, new RootAddonService());
        devices = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        devices.setProviders(new AddonProvider[]{
                new RootProvider(app, new Handler(Looper.getMainLooper()), "com.galsario.streamer.addon.root")});
        devices.startProviders();
        shadowOf(Looper.getMainLooper()).idle();

        manager = new ScheduleManager(app);
        manager.setHost(new ScheduleManager.ScheduleHost() {
            @Override
            public FulongContext getFulongClient() {
                return context;
            }

            @Override
            public OptionHolder getSettings() {
                return app.getServiceSettings();
            }

            @Override
            public PackageInstaller getTaskFactory() {
                return devices.getScheduleDevice();
            }

            @Override
            public PackageManager getPackageManager() {
                return app.getPackageManager();
            }

            @Override
            public FileVerifier getFileManager() {
                return devices.getFileDevice();
            }

            @Override
            public FileStoreProvider getDeviceManager() {
                return devices::getShellDevice;
            }

            @Override
            public void scheduleNotification(int delay, String action) {
                notifications.add(action);
            }
        });
        manager.initialize();
    }

    @After
    public void tearDown() {
        manager.release();
        cloud.close();
    }

    /** A shell action run now downloads its script, runs it in the root shell and reports it done. */
    @Test
    public void shellActionRunsTheScriptInTheRootShellAndReportsDone() throws Exception {
        File out = new File(app.getCacheDir(), "shell-ran.txt");
        byte[] script = ("echo ran-$((40 + 2)) > " + out.getPath() + "\n").getBytes(StandardCharsets.UTF_8);
        cloud.downloads().put("s1.sh", script);
        File tmp = File.createTempFile("sum", null);
        Files.write(tmp.toPath(), script);
        FulongActionJson action = GsonHolder.getGson().fromJson(
                "{\"action_id\":\"s1\",\"action_type\":4,\"checksum\":\"" + DigestUtils.digestFile(tmp, "SHA-256")
                        + "\",\"command_url\":\"" + cloud.url() + FileDownloads.PATH + "s1.sh\"}", FulongActionJson.class);

        manager.runAction(ScheduleManager.TYPE_SHELL_SCRIPT, action);
        ScheduleManagerTest.await(() -> !cloud.fulong().scheduleResults().isEmpty());

        Map<String, Object> report = cloud.fulong().scheduleResults().get(0);
        assertEquals("s1", report.get("action_id"));
        assertEquals("14", report.get("status"));
        assertEquals(1.0, report.get("result"));
        assertEquals(List.of("ran-42"), Files.readAllLines(out.toPath()));
    }

    /** Runs a reboot action now and waits for its countdown warning. */
    private void rebootCountingDown() throws InterruptedException {
        manager.runAction(ScheduleManager.TYPE_REBOOT, GsonHolder.getGson().fromJson(
                "{\"action_id\":\"r1\",\"action_type\":1,\"action_log_id\":\"L1\",\"reboot_warn\":30}", FulongActionJson.class));
        ScheduleManagerTest.await(() -> notifications.contains("actionr1"));
    }

    /** A reboot the user stops during its countdown is reported cancelled. */
    @Test
    public void stoppedRebootActionIsReportedCancelled() throws Exception {
        rebootCountingDown();
        manager.stopAction("actionr1");
        ScheduleManagerTest.await(() -> !cloud.fulong().scheduleResults().isEmpty());

        Map<String, Object> report = cloud.fulong().scheduleResults().get(0);
        assertEquals("r1", report.get("action_id"));
        assertEquals("8", report.get("status"));
        assertEquals(-5.0, report.get("result"));
    }

    /** A reboot that fails after it was recorded is removed: reported failed and its record dropped. */
    @Test
    public void removedRebootActionIsReportedFailedAndForgotten() throws Exception {
        rebootCountingDown();
        List<Boolean> answers = new CopyOnWriteArrayList<>();
        Executors.newSingleThreadExecutor().submit(() -> manager.checkActionState("actionr1", answers::add)).get();
        assertEquals(List.of(true), answers);

        manager.removeAction("actionr1");
        ScheduleManagerTest.await(() -> !cloud.fulong().scheduleResults().isEmpty());
        Map<String, Object> report = cloud.fulong().scheduleResults().get(0);
        assertEquals("r1", report.get("action_id"));
        assertEquals("1", report.get("status"));
        assertEquals(0.0, report.get("result"));
        assertTrue(Executors.newSingleThreadExecutor().submit(() -> ScheduleDatabase.getInstance(app)
                .getScheduleResultDao().findByType(ScheduleManager.TYPE_REBOOT).isEmpty()).get());
    }

    /** The end of a credential-check session is reported to the server. */
    @Test
    public void cancelSessionReportsTheCheckSession() throws Exception {
        manager.cancelSession("sess-7");
        ScheduleManagerTest.await(() -> !cloud.fulong().reports().isEmpty());
        assertTrue(cloud.fulong().reports().get(0).toString().contains("\"sess-7\""));
    }
}
