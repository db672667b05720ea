package com.galsario.streamer.session;

import androidx.annotation.NonNull;

import com.galsario.streamer.StreamerGlobal;
import com.galsario.streamer.session.voip.VoiceCallController;

import java.util.List;

/**
 * The registry of live sessions and what can be done to them, one by one or all together.
 */
public interface SessionManagerApi {
    VoiceCallController getVoipManager();

    List<SessionController> getSessions();

    void setAuthResult(long id, int result);

    boolean isEmpty();

    SessionController get(long id);

    void addSession(long id, @NonNull SessionController session);

    void remove(long id);

    void start();

    void stopAll(SessionController.StopReason reason);

    void stopSession(long id, SessionController.StopReason reason);

    void resumeSession(long id);

    void resumeAll();

    void pauseSession(long id);

    void pauseAll();

    boolean isMultiSession();

    void setMuted(long id, boolean muted, StreamerGlobal.ChannelType channel);

    void addPendingAuth(long id);

    void onSessionReleased(long id);
}
