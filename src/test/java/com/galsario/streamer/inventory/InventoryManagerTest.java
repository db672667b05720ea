package com.galsario.streamer.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.fulong.json.FulongReportInventory;
import com.galsario.lookup.utils.GsonHolder;
import com.galsario.streamer.addon.ProviderManager;
import com.galsario.streamer.schedule.ScheduleManagerTest;
import com.galsario.streamer.service.SrsSessionManagerTest;
import com.galsario.stubs.cloud.CloudServer;
import com.galsario.stubs.cloud.FileUploads;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** InventoryManager as the service drives it: the daily scan, and uploads the server asks for. */
@RunWith(RobolectricTestRunner.class)
public class InventoryManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final InventoryStorage storage = new InventoryStorage(app);
    private final String today = InventoryStorage.formatDate(new Date());
    private InventoryManager manager;

    @Before
    public void setUp() {
        // as StreamerApp starts it
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        manager = new InventoryManager(app, new ProviderManager(app, new Handler(Looper.getMainLooper())));
    }

    /** Enabling runs today's scan into its file and prunes files past the keep time. */
    @Test
    public void enabledDailyInventoryWritesTodayAndPrunesOldFiles() throws Exception {
        File old = new File(storage.getFolder(), "2001-02-03.json");
        assertTrue(old.createNewFile());

        manager.setEnabled(true);
        ScheduleManagerTest.await(() -> storage.getFileForDate(today) != null && !old.exists());
        JsonObject json = GsonHolder.getGson().fromJson(new String(
                Files.readAllBytes(storage.getFileForDate(today).toPath()), StandardCharsets.UTF_8), JsonObject.class);
        assertEquals("Android", json.get("os").getAsString());
        manager.setEnabled(false);
    }

    /** A requested day is uploaded to the URL given and its result reported; a day without a file has no data. */
    @Test
    public void requestedReportsAreUploadedAndTheirResultsReported() throws Exception {
        CloudServer cloud = CloudServer.start();
        cloud.fulong().addAccount("user@example.com", "secret");
        List<FulongReportInventory> asked = List.of(GsonHolder.getGson().fromJson("[{\"date\":\"" + today
                + "\",\"upload_url\":\"" + cloud.url() + FileUploads.PATH + "today.json\",\"rescan\":true},"
                + "{\"date\":\"2001-02-04\",\"upload_url\":\"" + cloud.url() + FileUploads.PATH + "old.json\"}]",
                FulongReportInventory[].class));

        manager.enqueueReports(asked, SrsSessionManagerTest.signedIn(cloud));
        ScheduleManagerTest.await(() -> !cloud.fulong().srs().inventoryResults().isEmpty());

        String uploaded = cloud.uploads().files().get("today.json");
        assertNotNull(uploaded);
        assertEquals("Android", GsonHolder.getGson().fromJson(uploaded, JsonObject.class).get("os").getAsString());
        assertFalse(cloud.uploads().files().containsKey("old.json"));
        String results = cloud.fulong().srs().inventoryResults().get(0).toString();
        assertTrue(results, results.contains("\"date\":\"" + today + "\",\"status\":1"));
        assertTrue(results, results.contains("\"date\":\"2001-02-04\",\"status\":3"));
        cloud.close();
    }
}
