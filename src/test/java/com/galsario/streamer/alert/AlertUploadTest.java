package com.galsario.streamer.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.room.Room;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.FulongContext;
import com.galsario.fulong.api.UserVerifyApi;
import com.galsario.fulong.auth.AuthToken;
import com.galsario.fulong.json.FulongPolicySystemAlert;
import com.galsario.fulong.json.FulongVerifyJson;
import com.galsario.fulong.task.ResponseCapturingTask;
import com.galsario.fulong.task.SyncTask;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.alert.db.AlertEventDatabase;
import com.galsario.stubs.cloud.CloudServer;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Stored alert events go to the stand-in server: new ones with UploadSystemAlertsTask, which keeps
 * the log ids the server gives, and those back to normal with UploadUnsolvedAlertsTask.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertUploadTest {

    private CloudServer cloud;
    /** Room queries run off the main thread, as on AlertManager's executor. */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        cloud = CloudServer.start();
        cloud.fulong().addAccount("user@example.com", "secret");
    }

    @After
    public void tearDown() {
        worker.shutdown();
        cloud.close();
    }

    private FulongContext signedIn() throws InterruptedException {
        FulongContext context = new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setBrand("galsario2").setVersion("3.7.4.16").build())
                .setAddress(cloud.url())
                .setUuid("dev-1")
                .setCredentials("user@example.com", "secret")
                .build();
        ResponseCapturingTask task = new ResponseCapturingTask(context, new UserVerifyApi.UserVerifyBuilder(context, false).build());
        assertEquals(2, new SyncTask(task).awaitResult());
        FulongVerifyJson verify = (FulongVerifyJson) task.getResponse().getData();
        context.getAuthManager().save(new AuthToken(context, verify.getUser().getAuthToken()));
        return context;
    }

    private <T> T onWorker(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    @Test
    public void storedAlertIsUploadedAndItsReturnToNormalSolvedOnTheServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FulongContext context = signedIn();
        AlertQuota quota = new AlertQuota(app.getSharedPreferences("system_alert", Context.MODE_PRIVATE));
        quota.applyPolicy(GsonHolder.getGson().fromJson(
                "{\"api_max\":10,\"queue_max\":5,\"api_interval\":900}", FulongPolicySystemAlert.class));
        AlertEventDatabase db = Room.databaseBuilder(app, AlertEventDatabase.class, AlertEventDatabase.DATABASE_NAME).build();
        AlertRepository repo = new zenlator.AlertManager(db.alertEventDao(), quota);
        AlertTaskRunner runner = new AlertTaskRunner();

        // A checker opening an alert saves the event.
        AlertEvent event = new AlertEvent("p1", "a1", "cpu");
        assertTrue(onWorker(() -> repo.saveEvent(event)));

        onWorker(() -> {
            new UploadSystemAlertsTask(repo, runner, context, quota, "p1").run();
            return null;
        });
        Map<String, Map<String, Object>> received = cloud.fulong().alerts();
        assertEquals(1, received.size());
        Map<String, Object> sent = received.get("log-1");
        assertEquals(event.id, sent.get("id"));
        assertEquals("a1", sent.get("alert_id"));
        assertEquals("dev-1", sent.get("dev_uuid"));
        // logged now: nothing pending, one open alert on the server
        assertNull(onWorker(() -> repo.loadPendingEvents("p1")));
        assertEquals(1, (int) onWorker(() -> repo.countUnsolved("p1")));

        // The checker closes the alert; the next run tells the server and drops the row.
        event.setOkTimestamp("2026-01-02 03:04:05");
        event.setResult(1);
        onWorker(() -> {
            repo.saveResult(event.toResult());
            new UploadUnsolvedAlertsTask(repo, runner, context, quota, "p1").run();
            return null;
        });
        assertEquals("2026-01-02 03:04:05", cloud.fulong().alerts().get("log-1").get("solved_timestamp"));
        assertEquals(1, cloud.fulong().alerts().get("log-1").get("solved_result"));
        assertTrue(onWorker(() -> repo.loadUnsolvedEntities("p1")).isEmpty());
        db.close();
    }

    /** A new day brings a fresh event quota, also when the day's first quota check is an upload's. */
    @Test
    public void newDayGivesAFreshEventQuotaAfterAnUploadCheck() {
        AlertQuota quota = new AlertQuota(RuntimeEnvironment.getApplication().getSharedPreferences("system_alert", Context.MODE_PRIVATE));
        quota.applyPolicy(GsonHolder.getGson().fromJson(
                "{\"api_max\":10,\"api_interval\":900,\"capacity\":{\"event_d\":1}}", FulongPolicySystemAlert.class));
        String[] day = {"20260101"};
        quota.setTimeFactory(new AlertQuota.TimeFactory() {
            @Override
            public String getMonthKey() {
                return "202601";
            }

            @Override
            public String getDayKey() {
                return day[0];
            }
        });
        assertTrue(quota.isEventAllowed());
        quota.recordEvent();
        assertFalse(quota.isEventAllowed());

        day[0] = "20260102";
        assertTrue(quota.isApiAllowed());
        assertTrue(quota.isEventAllowed());
    }
}
