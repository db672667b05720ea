package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.galsario.streamer.AppResources;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.StreamerService.ServerStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The service's status notification (StreamerApp's ServiceNotifier2 over LiteNotification) per service state. */
@RunWith(RobolectricTestRunner.class)
public class ServiceNotifierTest {

    private static final int ID = 1;

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /** The posted notification's text and its action titles. */
    private String shown() {
        Notification notification = shadowOf(manager).getNotification(ID);
        List<String> actions = new ArrayList<>();
        for (Notification.Action action : notification.actions != null ? notification.actions : new Notification.Action[0]) {
            actions.add(action.title.toString());
        }
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " " + actions;
    }

    private String text(int id, int... actions) {
        List<String> titles = new ArrayList<>();
        for (int action : actions) {
            titles.add(app.getString(action));
        }
        return app.getString(id) + " " + titles;
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1).getAction();
    }

    /**
     * Logged out, then idle once the server starts, busy with pause while a desktop session runs,
     * paused with resume, idle again when it stops; the server's start and stop are broadcast.
     */
    @Test
    public void notificationFollowsServiceAndSessionStates() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ServiceListener status = ((StreamerApp) app).getServiceListener();
        int close = AppResources.Strings.closeAction;

        status.createNotification(ID);
        assertEquals(text(AppResources.Strings.logoutNotificationText, close), shown());

        status.onStatusChanged(ServerStatus.STATUS_SERVER_STARTED);
        assertEquals(text(AppResources.Strings.idleNotificationText, close), shown());
        assertEquals("com.galsario.streamer.broadcast.SERVER_START", lastBroadcast());

        SessionInfo desktop = new SessionInfo.Builder().setId(5).setSessionType(SessionInfo.SessionType.DESKTOP).build();
        status.onSessionStart(desktop);
        assertEquals(text(AppResources.Strings.activeNotificationText, AppResources.Strings.pauseAction, close), shown());
        assertEquals("com.galsario.streamer.broadcast.SESSION_START", lastBroadcast());

        status.onSessionUpdate(desktop);
        assertEquals(text(AppResources.Strings.activeNotificationText, AppResources.Strings.resumeAction, close), shown());

        status.onSessionStop(desktop);
        assertEquals(text(AppResources.Strings.idleNotificationText, close), shown());
        assertEquals("com.galsario.streamer.broadcast.SESSION_STOP", lastBroadcast());

        status.onStatusChanged(ServerStatus.STATUS_SERVER_STOPPING);
        assertEquals("com.galsario.streamer.broadcast.SERVER_STOP", lastBroadcast());
    }
}
