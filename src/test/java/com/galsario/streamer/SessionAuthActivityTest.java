package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SessionAuthActivityTest {

    /** The full-screen prompt shows the request and answers Accept with the accept broadcast. */
    @Test
    public void acceptSendsThePermissionAcceptBroadcastAndCloses() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SessionAuthActivity.class)
                .putExtra("displayName", "Ann wants to access this device");
        ActivityController<SessionAuthActivity> controller =
                Robolectric.buildActivity(SessionAuthActivity.class, intent).setup();
        SessionAuthActivity activity = controller.get();
        assertEquals("Ann wants to access this device",
                ((TextView) activity.findViewById(R.id.session_auth_message)).getText().toString());

        activity.findViewById(R.id.session_auth_accept).performClick();

        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        assertEquals("com.galsario.streamer.action.PERMISSION_ACCEPT", sent.get(sent.size() - 1).getAction());
        assertEquals(activity.getPackageName(), sent.get(sent.size() - 1).getPackage());
        assertTrue(activity.isFinishing());
    }
}
