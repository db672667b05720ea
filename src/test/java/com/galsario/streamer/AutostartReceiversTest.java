package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.galsario.streamer.preference.DeployPreferences;
import com.galsario.streamer.preference.StreamerPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Boot and app update, broadcast to the manifest's receivers, start the service once the device is deployed, unless start at boot is off. */
@RunWith(RobolectricTestRunner.class)
public class AutostartReceiversTest {
    private final StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();

    /** The service start each broadcast leads to, or null. */
    private Intent startedBy(String action) {
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootAndPackageReplacedStartTheServiceWhenDeployed() {
        assertNull(startedBy(Intent.ACTION_BOOT_COMPLETED));
        assertNull(startedBy(Intent.ACTION_MY_PACKAGE_REPLACED));

        // A team saved by an earlier deploy, read back as the app reads it at start.
        DeployPreferences saved = new DeployPreferences(app);
        saved.setTeamCode("TEAM7");
        app.getDeployClient().setStorage(new StreamerApp.DeployPersister(app, null, new StreamerPreferences(app), saved));
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            Intent started = startedBy(action);
            assertEquals(action, StreamerService.class.getName(), started.getComponent().getClassName());
            assertEquals(action, "android.intent.action.RUN", started.getAction());
        }

        // "Start at boot" unchecked on the settings screen.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_auto_start), false).commit();
        assertNull(startedBy(Intent.ACTION_BOOT_COMPLETED));
        assertNull(startedBy(Intent.ACTION_MY_PACKAGE_REPLACED));
    }
}
