package com.galsario.streamer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import com.galsario.utils.permission.ActivityRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PermissionNotificationTest {

    private static final String ACCEPT = "com.galsario.streamer.action.PERMISSION_ACCEPT";
    private static final String TIMEOUT = "com.galsario.streamer.action.PERMISSION_TIMEOUT";

    /** The heads-up prompt's Accept button sends the accept broadcast; a timeout withdraws it and says so. */
    @Test
    public void acceptActionBroadcastsAcceptAndTimeoutWithdrawsThePrompt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("auth", "auth", NotificationManager.IMPORTANCE_HIGH));

        PermissionNotification prompt = new PermissionNotification(app, "auth", TIMEOUT, "Ann").start();

        Notification shown = shadowOf(manager).getNotification(9);
        assertEquals(2, shown.actions.length);
        shown.actions[1].actionIntent.send();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(ACCEPT, sent.get(sent.size() - 1).getAction());
        assertEquals(app.getPackageName(), sent.get(sent.size() - 1).getPackage());

        prompt.onResult(ActivityRequest.ResultCode.TIMEOUT);
        assertNull(shadowOf(manager).getNotification(9));
        sent = shadowOf(app).getBroadcastIntents();
        assertEquals(TIMEOUT, sent.get(sent.size() - 1).getAction());
    }
}
