package com.galsario.streamer.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.galsario.streamer.addon.ProviderManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InventoryStorageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Without an add-on the app's own inventory is written to today's file as snake_case JSON. */
    @Test
    public void writesTodaysInventory() throws Exception {
        final PackageInfo user = new PackageInfo();
        user.packageName = "com.example.notes";
        user.versionName = "2.1";
        user.applicationInfo = new ApplicationInfo();
        user.applicationInfo.packageName = user.packageName;
        shadowOf(app.getPackageManager()).installPackage(user);

        final ProviderManager manager = new ProviderManager(app, new Handler(Looper.getMainLooper()));
        final InventoryStorage storage = new InventoryStorage(app);
        storage.saveInventory(new Gson().toJson(storage.buildInventory(manager.getInventoryDevice())));

        final File file = storage.getFileForDate(InventoryStorage.formatDate(new Date()));
        final JsonObject json = new Gson().fromJson(
                new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), JsonObject.class);
        assertEquals("Android", json.get("os").getAsString());
        assertEquals(Build.MODEL, json.getAsJsonObject("hardware").get("model").getAsString());
        assertEquals("Android " + Build.VERSION.RELEASE,
                json.getAsJsonObject("system").get("operate_system").getAsString());
        assertTrue(json.getAsJsonArray("soft_infos").toString().contains("\"package_name\":\"com.example.notes\""));
    }

    /** The delete worker drops dated files older than the keep time and leaves the rest. */
    @Test
    public void deleteWorkerPrunesOldFiles() throws Exception {
        final InventoryStorage storage = new InventoryStorage(app);
        final File old = new File(storage.getFolder(), "2001-02-03.json");
        final File today = new File(storage.getFolder(), storage.fileNameOfDate(new Date()));
        final File other = new File(storage.getFolder(), "notes.txt");
        for (File f : new File[]{old, today, other}) {
            assertTrue(f.createNewFile());
        }

        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        WorkManager.getInstance(app).enqueue(new OneTimeWorkRequest.Builder(InventoryDeleteWorker.class)
                .setInputData(new Data.Builder()
                        .putString("dir_path", storage.getFolder().getAbsolutePath())
                        .putString("date_format", InventoryStorage.DATE_PATTERN)
                        .putInt("keep_time", InventoryStorage.MAX_AGE_DAYS)
                        .build())
                .build());
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(old.exists());
        assertTrue(today.exists());
        assertTrue(other.exists());
    }
}
