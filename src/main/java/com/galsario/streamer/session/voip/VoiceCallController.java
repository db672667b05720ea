/*
 * Controls one attached VoiceCallClient for the UI: attach and detach bind it, getStatus exposes
 * its status as LiveData, and the remaining methods forward call actions.
 */
package com.galsario.streamer.session.voip;

import androidx.lifecycle.LiveData;

import com.galsario.streamer.session.VoiceCallClient;

public interface VoiceCallController {
    void attach(VoiceCallClient client);

    VoiceCallClient get();

    LiveData<VoiceCallStatus> getStatus();

    void accept();

    void reject(int rejectCause);

    void hangup();

    void toggleAudioMute();

    void setMinimized(boolean minimized);

    boolean isConnected();

    void toggleMicMute();

    void detach();
}
