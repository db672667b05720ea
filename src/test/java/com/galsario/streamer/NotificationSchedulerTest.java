package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galsario.fulong.FulongClient;
import com.galsario.fulong.FulongConfig;
import com.galsario.fulong.task.SyncTask;
import com.galsario.fulong.task.SystemCrisisTask;
import com.galsario.streamer.notification.Notification2;
import com.galsario.stubs.cloud.CloudServer;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The backend notice, fetched from the status host, is kept until it expires and then removed. */
@RunWith(RobolectricTestRunner.class)
public class NotificationSchedulerTest {
    private CloudServer cloud;

    @After
    public void tearDown() {
        cloud.close();
    }

    @Test
    public void backendNoticeIsShownUntilItExpires() throws Exception {
        cloud = CloudServer.start();
        long until = (System.currentTimeMillis() / 1000 + 2) * 1000;
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        cloud.beStatus().post("Pixel 7", "maintenance", "2", utc.format(new Date(until)), "https://status.example/1", "Down for maintenance");
        SystemCrisisTask task = new SystemCrisisTask(new FulongClient.Builder()
                .setConfig(new FulongConfig.Builder().setProduct("SRS").setBrand("galsario2").setVersion("3.7.4.16").build())
                .setAddress(cloud.url())
                .setStatusAddress(cloud.url() + "/")
                .setDeviceModel("Pixel 7")
                .build());
        assertEquals(2, new SyncTask(task).awaitResult());

        NotificationScheduler scheduler = new NotificationScheduler();
        scheduler.start(Looper.getMainLooper());
        int[] changes = {0};
        scheduler.addObserver((source, value) -> changes[0]++);
        List<Notification2> removed = new ArrayList<>();
        scheduler.setRemovalListener(removed::add);

        scheduler.updateNotifications(null, task.getNotification());
        scheduler.updateNotifications(null, task.getNotification());

        assertEquals(1, changes[0]);
        assertEquals("Down for maintenance", scheduler.getVisibleNotifications().get(0).getText());

        Thread.sleep(Math.max(0, until - System.currentTimeMillis()) + 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertTrue(scheduler.getActiveNotifications().isEmpty());
        assertEquals(1, removed.size());
        assertEquals(2, changes[0]);
    }
}
