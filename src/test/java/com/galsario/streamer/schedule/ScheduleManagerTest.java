package com.galsario.streamer.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.UserVerifyApi;
import com.galsario.fulong.auth.AuthToken;
import com.galsario.fulong.json.FulongActionJson;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.fulong.task.SyncTask;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.device.FileStoreProvider;
import com.galsario.streamer.device.FileVerifier;
import com.galsario.streamer.device.LocalFileOperations;
import com.galsario.streamer.addon.KnoxAddonTest;
import com.galsario.streamer.schedule.db.ScheduleDatabase;
import com.galsario.streamer.service.OptionHolder;
import com.galsario.streamer.utils.DigestUtils;
import com.galsario.streamer.utils.Tracker;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.cloud.FileDownloads;
import com.galsario.stubs.cloud.FileUploads;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Scheduled and immediate actions through ScheduleManager as the service joins it, against the
 * stand-in server: a dated file dispatch fires and lands its file, an APK action installs and
 * reports with its log, a reboot action warns and is recorded before the reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private FulongContext context;
    private final List<String> notifications = new ArrayList<>();
    private ScheduleManager manager;

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.fulong().addAccount("user@example.com", "secret");
        context = new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setBrand("galsario2").setVersion("3.7.4.16").build())
                .setAddress(cloud.url())
                .setUuid("dev-1")
                .setCredentials("user@example.com", "secret")
                .build();
        ResponseCapturingTask task = new ResponseCapturingTask(context, new UserVerifyApi.UserVerifyBuilder(context, false).build());
        assertEquals(2, new SyncTask(task).awaitResult());
        context.getAuthManager().save(new AuthToken(context, ((FulongVerifyJson) task.getResponse().getData()).getUser().getAuthToken()));
        // as StreamerApp starts them
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        Tracker.init(app);

        Map<Integer, Object> options = new HashMap<>();
        options.put(23, 1);
        // FileProvider caches an earlier test's data directory (the installer shares the APK by URI)
        KnoxAddonTest.clearFileProviderCache();
        // the schedule database is process-wide: start from the empty one a new install has
        Executors.newSingleThreadExecutor().submit(() -> ScheduleDatabase.getInstance(app).clearAllTables()).get();
        manager = new ScheduleManager(app);
        manager.setHost(new ScheduleManager.ScheduleHost() {
            @Override
            public FulongContext getFulongClient() {
                return context;
            }

            @Override
            public OptionHolder getSettings() {
                return new OptionHolder() {
                    @Override
                    public void set(int param, Object val) {
                        options.put(param, val);
                    }

                    @Override
                    public Object get(int param) {
                        return options.get(param);
                    }

                    @Override
                    public void addListener(OptionListener listener) {
                    }

                    @Override
                    public void removeListener(OptionListener listener) {
                    }

                    @Override
                    public void registerListener(OptionListener listener) {
                    }

                    @Override
                    public void release() {
                    }
                };
            }

            @Override
            public PackageInstaller getTaskFactory() {
                return new PackageInstaller.ActivityPackageInstaller(app);
            }

            @Override
            public PackageManager getPackageManager() {
                return app.getPackageManager();
            }

            @Override
            public FileVerifier getFileManager() {
                return new LocalFileOperations();
            }

            @Override
            public FileStoreProvider getDeviceManager() {
                return () -> null;
            }

            @Override
            public void scheduleNotification(int delay, String action) {
                notifications.add(delay + " " + action);
            }
        });
        manager.initialize();
    }

    @After
    public void tearDown() {
        manager.release();
        cloud.close();
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private String served(String name, byte[] content) throws Exception {
        cloud.downloads().put(name, content);
        File tmp = File.createTempFile("sum", null);
        Files.write(tmp.toPath(), content);
        return DigestUtils.digestFile(tmp, "SHA-256");
    }

    @Test
    public void datedFileDispatchFiresConfirmsAndLandsTheFile() throws Exception {
        byte[] content = "hello".getBytes(StandardCharsets.UTF_8);
        String sum = served("note.txt", content);
        File dest = new File(app.getFilesDir(), "inbox/note.txt");
        Map<String, Object> file = new LinkedHashMap<>();
        file.put("file_url", cloud.url() + FileDownloads.PATH + "note.txt");
        file.put("dest_path", dest.getPath());
        file.put("checksum", sum);
        file.put("create_dir", true);
        Map<String, Object> action = new LinkedHashMap<>();
        action.put("action_id", "f1");
        action.put("action_type", 3);
        action.put("download_retry", 2);
        action.put("files", List.of(file));
        cloud.fulong().addAction("f1", action);
        // "min hour day month dow year", two minutes from now
        String when = new SimpleDateFormat("mm HH dd MM '*' yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 120_000));
        manager.addSchedule(ScheduleManager.TYPE_FILE_DISPATCH, GsonHolder.getGson().fromJson(
                "{\"md5\":\"m\",\"schedules\":[{\"action_id\":\"f1\",\"setting\":\"" + when + "\"}]}",
                com.galsario.fulong.json.FulongPolicyScheduleJson.class));

        assertEquals(0, cloud.downloads().hits("note.txt"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        await(() -> !cloud.fulong().scheduleResults().isEmpty());

        Map<String, Object> report = cloud.fulong().scheduleResults().get(0);
        assertEquals("f1", report.get("action_id"));
        assertEquals("11", report.get("status"));
        assertEquals(1.0, report.get("result"));
        assertEquals("hello", new String(Files.readAllBytes(dest.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void apkActionRunNowDownloadsInstallsAndReportsWithItsLog() throws Exception {
        // The build's packaged resources (resources.ap_) are an APK of this app.
        byte[] apk = Files.readAllBytes(new File("target/res/resources.ap_").toPath());
        String sum = served("app.apk", apk);
        FulongActionJson action = GsonHolder.getGson().fromJson(
                "{\"action_id\":\"a1\",\"action_type\":2,\"checksum\":\"" + sum + "\",\"command_url\":\""
                        + cloud.url() + FileDownloads.PATH + "app.apk\",\"upload_log\":\""
                        + cloud.url() + FileUploads.PATH + "a1.zip\"}", FulongActionJson.class);

        manager.runAction(ScheduleManager.TYPE_APK_INSTALL, action);
        // the system installer is shown; it installs the package and says so
        await(() -> {
            Intent started = shadowOf(app).peekNextStartedActivity();
            return started != null && Intent.ACTION_VIEW.equals(started.getAction());
        });
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        await(() -> !cloud.fulong().scheduleResults().isEmpty());

        Map<String, Object> report = cloud.fulong().scheduleResults().get(0);
        assertEquals("a1", report.get("action_id"));
        assertEquals("8", report.get("status"));
        assertEquals(1.0, report.get("result"));
        assertEquals(true, report.get("has_log"));
        assertNotNull(cloud.uploads().files().get("a1.zip"));
        assertTrue(new File(app.getExternalFilesDir(null), "apk/" + sum + ".apk").exists());
    }

    @Test
    public void rebootActionWarnsThenIsRecordedBeforeTheReboot() throws Exception {
        FulongActionJson action = GsonHolder.getGson().fromJson(
                "{\"action_id\":\"r1\",\"action_type\":1,\"action_log_id\":\"L1\",\"reboot_warn\":30}", FulongActionJson.class);

        manager.runAction(ScheduleManager.TYPE_REBOOT, action);
        await(() -> notifications.contains("30 actionr1"));
        List<Boolean> answers = new ArrayList<>();
        Executors.newSingleThreadExecutor().submit(() -> manager.checkActionState("actionr1", answers::add)).get();

        assertEquals(List.of(true), answers);
        assertEquals("L1", Executors.newSingleThreadExecutor().submit(() ->
                ScheduleDatabase.getInstance(app).getScheduleResultDao().findByType(ScheduleManager.TYPE_REBOOT).get(0).actionLogId).get());
    }
}
