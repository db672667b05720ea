package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.galsario.streamer.schedule.ScheduleManager;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.service.ServiceNotifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

/** The app's permission prompts and the reboot countdown, as the service asks for them. */
@RunWith(RobolectricTestRunner.class)
public class AppNotificationsTest {
    private final StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /** Overlay and all-files prompts open their settings screens and go when their session ends. */
    @Test
    public void permissionPromptsOpenSettingsAndGoWithTheirSession() {
        // All-files access not granted yet.
        ShadowEnvironment.addExternalDir("storage");
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        app.requestPermission(ServiceContext.PermissionType.PERM_SYSTEM_OVERLAY, null);
        app.requestPermission(ServiceContext.PermissionType.PERM_EXTERNAL_STORAGE, null);
        Notification overlay = notifications.getNotification(Constants.Notifications.Ids.OVERLAY_PERMISSION);
        Notification storage = notifications.getNotification(Constants.Notifications.Ids.STORAGE_PERMISSION);
        assertEquals("Display over other apps", text(overlay, Notification.EXTRA_TITLE));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(overlay.contentIntent).getSavedIntent().getAction());
        assertEquals("Access all files", text(storage, Notification.EXTRA_TITLE));
        assertEquals(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(storage.actions[0].actionIntent).getSavedIntent().getAction());

        app.onDesktopSessionClosed();
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ServiceNotifier.ACTION_ALL_FILE_SESSION_STOP));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(notifications.getNotification(Constants.Notifications.Ids.OVERLAY_PERMISSION));
        assertNull(notifications.getNotification(Constants.Notifications.Ids.STORAGE_PERMISSION));
    }

    /** A scheduled reboot posts its countdown; the notice's cancel action reaches the service, which takes it away. */
    @Test
    public void rebootCountdownCancelActionReachesTheService() throws Exception {
        StreamerService service = MainActivityTest.startStreamerService();
        ScheduleManager.ScheduleHost host = ReflectionHelpers.getField(service, "scheduleHost");
        host.scheduleNotification(60, "a1");
        Notification reboot = notifications.getNotification(Constants.Notifications.Ids.REBOOT);
        assertEquals("The device restarts in 60 seconds.", text(reboot, Notification.EXTRA_TEXT));

        reboot.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(((HandlerThread) ReflectionHelpers.getField(service, "workerThread")).getLooper()).idle();
        assertNull(notifications.getNotification(Constants.Notifications.Ids.REBOOT));
        service.onDestroy();
    }
}
