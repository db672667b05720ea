package com.galsario.streamer.alert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import androidx.room.Room;

import com.galsario.fulong.FulongContext;
import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.alert.db.AlertEventDatabase;
import com.galsario.streamer.service.StreamerSettings;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** System-alert monitoring as the service drives it: settings in, checkers raise stored alerts, stop and reset. */
@RunWith(RobolectricTestRunner.class)
public class AlertManagerTest {

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private AlertEventDatabase db;
    AlertRepository repo;
    private AlertQuota quota;

    @Before
    public void setUp() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        quota = new AlertQuota(app.getSharedPreferences("system_alert", Context.MODE_PRIVATE));
        db = Room.databaseBuilder(app, AlertEventDatabase.class, AlertEventDatabase.DATABASE_NAME).build();
        repo = new zenlator.AlertManager(db.alertEventDao(), quota);
        // the alert database is process-wide: start from the empty one a new install has
        onWorker(() -> {
            db.clearAllTables();
            return null;
        });
    }

    @After
    public void tearDown() {
        db.close();
        worker.shutdown();
    }

    <T> T onWorker(Callable<T> call) throws Exception {
        return worker.submit(call).get();
    }

    /** Lets the alert thread's checkers sample until the repository answers non-null (or time runs out). */
    <T> T await(Callable<T> query) throws Exception {
        for (int i = 0; i < 100; i++) {
            T value = onWorker(query);
            if (value != null) return value;
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void cpuRuleRaisesAStoredAlertThatStopClosesAndResetClears() throws Exception {
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        AlertManager manager = new AlertManager(app, new AlertManager.AlertCondition() {
            @Override
            public FulongContext getContext() {
                return null;
            }

            @Override
            public StreamerSettings getService() {
                return app.getServiceSettings();
            }
        });
        FulongAlertProfileJson profile = AlertManager.parseAlertProfile(
                "{\"id\":\"p1\",\"policy\":{\"a1\":{\"code\":\"CPU\",\"over\":\"0%\",\"time\":0}}}");
        manager.updateAlertSettings(AlertManager.parseSystemAlertPolicy(
                "{\"api_max\":10,\"queue_max\":5,\"api_interval\":1800}"), profile);

        List<AlertEvent> pending = await(() -> repo.loadPendingEvents("p1"));
        assertNotNull(pending);
        assertEquals("a1", pending.get(0).alertId);
        assertEquals("cpu", pending.get(0).type);
        assertEquals(1800, quota.getApiInterval());
        // the settings are kept for restore
        assertEquals(AlertManager.toJson(profile), app.getServiceSettings().get(34));

        // stop resets the checkers on the alert thread: the open alert is closed (result 101) but stays stored
        manager.stop();
        assertFalse(manager.running);
        for (int i = 0; i < 100 && onWorker(() -> repo.findEvent("a1")) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(onWorker(() -> repo.findEvent("a1")));
        assertNotNull(onWorker(() -> repo.loadPendingEvents("p1")));

        // reset clears the quota now and the stored alerts on the executor
        manager.resetAlerts();
        assertEquals(AlertQuota.DEFAULT_INTERVAL, quota.getApiInterval());
        for (int i = 0; i < 100 && onWorker(() -> repo.loadPendingEvents("p1")) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(onWorker(() -> repo.loadPendingEvents("p1")));
    }
}
