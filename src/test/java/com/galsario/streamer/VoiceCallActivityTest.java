package com.galsario.streamer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.galsario.streamer.session.VoiceCallClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceCallActivityTest {

    private final List<String> peer = new ArrayList<>();

    /** A ringing call on the service's voice controller, its answers recorded as the peer hears them. */
    private VoiceCallActivity ring() {
        return ringing().get();
    }

    private ActivityController<VoiceCallActivity> ringing() {
        StreamerService service = MainActivityTest.startStreamerService();
        VoiceCallClient call = new VoiceCallClient(new VoiceCallClient.CallHandler() {
            public void reject(int reason) { peer.add("reject " + reason); }
            public void hangup() { peer.add("hangup"); }
            public long getCallId() { return 5; }
            public void accept() { peer.add("accept"); }
            public void setMute(boolean mute) { peer.add("mute " + mute); }
        });
        service.getSessionManager().getVoipManager().attach(call);
        call.notifyIncomingCall();
        Application app = RuntimeEnvironment.getApplication();
        VoiceCallActivity.start(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityController<VoiceCallActivity> activity = Robolectric.buildActivity(VoiceCallActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** With the microphone allowed, the user accepts the call and mutes the microphone. */
    @Test
    public void acceptAndMuteGoToThePeer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        VoiceCallActivity activity = ring();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.accept).getVisibility());
        activity.findViewById(R.id.accept).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.toggleMic).performClick();
        assertEquals(List.of("accept", "mute true"), peer);
    }

    /** The ringing screen asks for the microphone; refusing it rejects the call with cause 4. */
    @Test
    public void recordAudioDenialRejectsWithFour() {
        VoiceCallActivity activity = ring();
        assertEquals(105, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(105, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(List.of("reject 4"), peer);
    }

    /** The system prompt pauses the screen, so the refusal arrives before it resumes; the call is still rejected. */
    @Test
    public void recordAudioDenialWhilePausedRejectsOnResume() {
        ActivityController<VoiceCallActivity> screen = ringing();
        screen.pause();
        screen.get().onRequestPermissionsResult(105, new String[]{Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED});
        screen.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("reject 4"), peer);
    }

    /** Insets dispatched again, as when the keyboard shows or the screen turns, leave the call screen's padding as it was. */
    @Test
    public void repeatedInsetsKeepTheCallScreenPadding() {
        VoiceCallActivity activity = ring();
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48)).build();

        ViewCompat.dispatchApplyWindowInsets(root, insets);
        int top = root.getPaddingTop();
        int bottom = root.getPaddingBottom();
        ViewCompat.dispatchApplyWindowInsets(root, insets);

        assertEquals(top, root.getPaddingTop());
        assertEquals(bottom, root.getPaddingBottom());
    }
}
