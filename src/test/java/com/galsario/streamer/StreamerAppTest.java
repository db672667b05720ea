package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;

import com.galsario.streamer.utils.DeviceInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StreamerAppTest {

    /** The app's start (Android creates it from the manifest): its notification channels and its log file under the device id. */
    @Test
    public void startCreatesTheChannelsAndTheLogFile() throws Exception {
        StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW, manager.getNotificationChannel("CH-SERVER").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel("CH-MSG").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_MAX, manager.getNotificationChannel("CH-SESSION").getImportance());

        String log = new String(Files.readAllBytes(app.getDataFile().toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.contains("StreamerApp UUID:" + DeviceInfo.getUniqueId(app)));
    }
}
