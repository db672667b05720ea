/*
 * Callbacks for sessions being added or removed, overlay permission changes and overlay mode
 * actions from a session.
 */
package com.galsario.streamer.overlay;

import com.galsario.streamer.session.StreamerSession;

public interface SessionOverlayListener {
    void onSessionAdded(StreamerSession session);

    void setEnabled(boolean granted);

    void onSessionRemoved(StreamerSession session);

    void onSessionAction(StreamerSession session, @OverlayMode.OverlayModeDef int action);
}
