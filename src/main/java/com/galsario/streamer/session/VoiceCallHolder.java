package com.galsario.streamer.session;

import com.galsario.streamer.session.voip.VoiceCallController;

/**
 * Gives access to the current call client and the controller driving it.
 */
public interface VoiceCallHolder {

    void setResolution(int width, int height);

    VoiceCallClient get();

    VoiceCallController getController();

}
