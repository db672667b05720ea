package com.galsario.streamer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.R;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.addon.KnoxAddonTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UploadLogPreferencesTest {

    /** Settings → logs: upload waits for a signed-in service; export shares the app's log files. */
    @Test
    public void uploadWaitsForSignInAndExportSharesLogFiles() throws Exception {
        // FileProvider keeps its roots process-wide; each test app has its own files directory
        KnoxAddonTest.clearFileProviderCache();
        AppCompatActivity settings = PreferenceViewActivityTest.open();
        // This app instance's log file (the suite's file logger may write to an earlier one's)
        File log = ((StreamerApp) settings.getApplication()).getDataFile();
        log.getParentFile().mkdirs();
        Files.write(log.toPath(), "log line\n".getBytes(StandardCharsets.UTF_8));
        PreferenceViewActivityTest.find(settings, R.string.key_upload_log).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment logs = settings.getSupportFragmentManager().findFragmentById(AppResources.Ids.fragment_container);
        UploadLogPreferences page = (UploadLogPreferences) logs;
        // Not signed in to the cloud: the service has no uploader, so upload stays off
        assertFalse(page.findPreference(settings.getString(R.string.key_upload_log)).isEnabled());

        page.findPreference(settings.getString(AppResources.Strings.key_export_log)).performClick();
        Intent chooser = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getAction(), share.getAction().startsWith(Intent.ACTION_SEND));
    }
}
