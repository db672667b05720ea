package com.galsario.streamer.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.MainActivityTest;
import com.galsario.streamer.R;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerControl;
import com.galsario.streamer.StreamerService;
import com.galsario.streamer.account.AccountInfo;
import com.galsario.streamer.addon.KnoxAddonTest;
import com.galsario.streamer.log.LogUploader;
import com.galsario.stubs.cloud.CloudServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;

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

        // Leaving the page lets go of the service it bound, though the service gave no uploader
        int bound = shadowOf(settings.getApplication()).getBoundServiceConnections().size();
        settings.getSupportFragmentManager().popBackStackImmediate();
        assertEquals(bound - 1, shadowOf(settings.getApplication()).getBoundServiceConnections().size());
    }

    /**
     * Signed in to the cloud, upload sends the log to an upload session, whose code the page then
     * shows and copies to the clipboard.
     */
    @Test
    public void signedInUploadGivesTheSessionCodeToCopy() throws Exception {
        try (CloudServer cloud = CloudServer.start()) {
            cloud.fulong().addAccount("user@example.com", "secret");
            AppCompatActivity settings = PreferenceViewActivityTest.open();
            // The log page binds the service when it opens: this one, signed in
            StreamerControl control = ((StreamerService.LocalBinder) MainActivityTest.startStreamerService()
                    .onBind(new Intent())).get();
            control.setAccount(new AccountInfo.AccountInfoBuilder()
                    .setUsername("user@example.com").setAccountCode("secret").setAddress(cloud.url())
                    .setType(AccountInfo.AccountType.ENTERPRISE).setAuthType(AccountInfo.AuthType.CSRS).build(), null);
            for (int i = 0; i < 100 && control.getLog() == null; i++) {
                settle();
            }
            PreferenceViewActivityTest.find(settings, R.string.key_upload_log).performClick();
            settle();
            UploadLogPreferences page = (UploadLogPreferences) settings.getSupportFragmentManager()
                    .findFragmentById(AppResources.Ids.fragment_container);
            Preference upload = page.findPreference(settings.getString(R.string.key_upload_log));
            upload.performClick();
            for (int i = 0; i < 100 && control.getLog().getState() != LogUploader.UploadState.SUCCESS; i++) {
                settle();
            }
            settle();
            String code = control.getLog().getSessionCode();
            assertEquals(Set.of(code), cloud.logUploads().sessions().keySet());
            assertEquals(settings.getString(AppResources.Strings.upload_log_success, code), upload.getSummary().toString());

            page.findPreference(settings.getString(AppResources.Strings.key_copy_session_code)).performClick();
            ClipboardManager clipboard = settings.getSystemService(ClipboardManager.class);
            assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        }
    }

    /** Lets the service's work run for a moment, then what it posted to the main looper. */
    private static void settle() throws InterruptedException {
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
