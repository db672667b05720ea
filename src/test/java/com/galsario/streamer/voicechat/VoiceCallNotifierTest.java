package com.galsario.streamer.voicechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galsario.streamer.Constants;
import com.galsario.streamer.R;
import com.galsario.streamer.StreamerApp;
import com.galsario.streamer.VoiceCallActivity;
import com.galsario.streamer.service.SessionInfo;
import com.galsario.streamer.service.SetupCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** The voice-call notice the service drives through the app's call listener. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallNotifierTest {
    private final StreamerApp app = (StreamerApp) RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));

    /** The posted notice's custom views as the shade shows them. */
    private View shown() {
        Notification n = notifications.getNotification(Constants.VoiceCallConst.VOICE_NOTIFY_ID);
        return n.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View views, int id) {
        return ((TextView) views.findViewById(id)).getText().toString();
    }

    /** Ringing shows the caller and opens the call screen; accepted shows the call and its mute states; ended removes it. */
    @Test
    public void ringingThenActiveThenEnded() {
        SetupCallback calls = app.getSetupCallback();
        calls.onError(new SessionInfo.Builder().setPeerDisplayName("Tech").build());
        Notification ringing = notifications.getNotification(Constants.VoiceCallConst.VOICE_NOTIFY_ID);
        assertEquals(R.layout.notification_voice_ringing, ringing.contentView.getLayoutId());
        assertEquals("Tech", text(shown(), R.id.voice_peer_name));
        assertEquals("Incoming voice call", text(shown(), R.id.voice_status));
        assertEquals(VoiceCallActivity.class.getName(),
                shadowOf(ringing.fullScreenIntent).getSavedIntent().getComponent().getClassName());

        calls.onFinished();
        // As the service reports them: mic and speaker muted.
        calls.onVerified(true);
        calls.onReady(true);
        View active = shown();
        assertEquals(R.layout.notification_voice_active,
                notifications.getNotification(Constants.VoiceCallConst.VOICE_NOTIFY_ID).contentView.getLayoutId());
        assertEquals("Voice call in progress", text(active, R.id.voice_status));
        assertEquals(R.drawable.ic_voice_mic_off,
                shadowOf(((ImageView) active.findViewById(R.id.voice_mic)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.ic_voice_player_off,
                shadowOf(((ImageView) active.findViewById(R.id.voice_player)).getDrawable()).getCreatedFromResId());

        calls.onStarted();
        assertNull(notifications.getNotification(Constants.VoiceCallConst.VOICE_NOTIFY_ID));
    }
}
