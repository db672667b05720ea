/*
 * Exposes the current voice call client and its controller, and takes voice actions given as an
 * origin and an action code.
 */
package com.galsario.streamer.session;

import com.galsario.streamer.session.voip.VoiceCallController;

public interface VoiceCallHolder {

    void onVoiceAction(int origin, int action);

    VoiceCallClient get();

    VoiceCallController getController();

}
