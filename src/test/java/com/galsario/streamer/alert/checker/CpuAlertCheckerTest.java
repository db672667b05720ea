package com.galsario.streamer.alert.checker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.room.Room;

import com.galsario.fulong.json.FulongAlertProfileJson;
import com.galsario.fulong.json.FulongPolicySystemAlert;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.alert.AlertEvent;
import com.galsario.streamer.alert.AlertQuota;
import com.galsario.streamer.alert.AlertRepository;
import com.galsario.streamer.alert.db.AlertEventDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CpuAlertCheckerTest {

    @Test
    public void loadOverThresholdForTheGivenTimeRaisesAStoredAlert() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        // As AlertManager sets it up: quota in "system_alert", events in alert_event.db.
        AlertQuota quota = new AlertQuota(app.getSharedPreferences("system_alert", Context.MODE_PRIVATE));
        quota.applyPolicy(GsonHolder.getGson().fromJson(
                "{\"api_max\":10,\"queue_max\":5,\"api_interval\":900}", FulongPolicySystemAlert.class));
        AlertEventDatabase db = Room.databaseBuilder(app, AlertEventDatabase.class, AlertEventDatabase.DATABASE_NAME).build();
        AlertRepository repo = new zenlator.AlertManager(db.alertEventDao(), quota);
        FulongAlertProfileJson profile = GsonHolder.getGson().fromJson(
                "{\"id\":\"p1\",\"policy\":{\"a1\":{\"code\":\"CPU\",\"over\":\"0%\",\"time\":0}}}",
                FulongAlertProfileJson.class);

        HandlerThread thread = new HandlerThread("System-Alert");
        thread.start();
        Looper looper = thread.getLooper();
        CpuAlertChecker checker = new CpuAlertChecker(repo, looper);
        // Binding reads stored events, which Room allows only off the main thread.
        new Handler(looper).post(() -> {
            for (Map.Entry<String, FulongAlertProfileJson.Item> e : profile.getPolicy().entrySet()) {
                if (checker.matches(e.getValue())) {
                    checker.bind(profile.getId(), e.getKey(), e.getValue());
                }
            }
        });
        // First sample (100 ms after bind) starts the clock; the next one, 10 s later, is past the
        // 0 s duration and raises the alert. The rule reads the wall clock, so real time passes too.
        shadowOf(looper).idleFor(Duration.ofMillis(100));
        Thread.sleep(5);
        shadowOf(looper).idleFor(Duration.ofSeconds(10));

        AtomicReference<List<AlertEvent>> stored = new AtomicReference<>();
        new Handler(looper).post(() -> stored.set(repo.loadPendingEvents("p1")));
        shadowOf(looper).idle();
        List<AlertEvent> pending = stored.get();
        assertNotNull(pending);
        assertEquals(1, pending.size());
        assertEquals("a1", pending.get(0).alertId);
        assertEquals("cpu", pending.get(0).type);
        thread.quitSafely();
    }
}
