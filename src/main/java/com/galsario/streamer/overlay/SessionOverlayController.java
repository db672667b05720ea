package com.galsario.streamer.overlay;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.session.StreamerSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every session's overlay mode in step with the overlay permission, and shares one overlay
 * window among all sessions. The sessions list is guarded by its own lock.
 */
public class SessionOverlayController implements SessionOverlayListener {
    private final Context context;
    private final ServiceContext host;
    private final OverlayWindowController overlayWindow;
    private final List<StreamerSession> sessions = new ArrayList<>();

    private boolean overlayShown = false;

    public SessionOverlayController(Context context, ServiceContext host) {
        this.context = context;
        this.host = host;
        overlayWindow = new OverlayWindowController(context);
    }

    private void dispatchMode(@OverlayMode.OverlayModeDef int mode) {
        synchronized (sessions) {
            for (StreamerSession session : sessions) {
                if (session == null) {
                    continue;
                }

                session.setSessionMode(mode);
            }
        }
    }

    @Override
    public void onSessionAdded(StreamerSession session) {
        // Without the draw-overlay permission (API 23 and up), a new session starts UNSET. Below
        // API 23 the permission is implied.
        @OverlayMode.OverlayModeDef int sessionMode = OverlayMode.MODE_OFF;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context)) {
                sessionMode = OverlayMode.MODE_UNSET;
            }
        }

        // Listed first, so the first session that finds the permission is told OFF as well.
        synchronized (sessions) {
            sessions.add(session);
        }

        // Enable once permission is detected for the first time.
        if (!overlayShown && sessionMode == OverlayMode.MODE_OFF) {
            overlayShown = true;
            dispatchMode(OverlayMode.MODE_OFF);
        } else {
            session.setSessionMode(sessionMode);
        }

        // Always attach the overlay window controller
        session.setOverlayController(overlayWindow);
    }

    @Override
    public void setEnabled(boolean granted) {
        // A grant after a loss moves all sessions to OFF once. A revoke sets them all to UNSET and
        // lets the next grant do so again.
        if (granted) {
            if (!overlayShown) {
                overlayShown = true;
                dispatchMode(OverlayMode.MODE_OFF);
            }
        } else {
            overlayShown = false;
            dispatchMode(OverlayMode.MODE_UNSET);
        }
    }

    @Override
    public void onSessionRemoved(StreamerSession session) {
        // Release the session's overlay before dropping it
        onSessionAction(session, 3);

        synchronized (sessions) {
            sessions.remove(session);
        }
    }

    @Override
    public void onSessionAction(StreamerSession session, @OverlayMode.OverlayModeDef int action) {
        // MODE_ON only clears the shared window; no session is told.
        if (action == OverlayMode.MODE_ON) {
            overlayWindow.setOverlayMode(OverlayMode.MODE_ON);
        } else if (action == 3) {
            // Release the overlay window, unless another session still uses it.
            session.handleDrawAction(action);
            StreamerSession remote = null;
            // Look for another session that has the overlay enabled
            synchronized (sessions) {
                for (StreamerSession other : sessions) {
                    if (other != null && other != session && other.isOverlayEnabled()) {
                        remote = other;
                        break;
                    }
                }
            }
            // Runs while the closing session is still listed; the scan skips it by identity.
            if (remote == null) {
                // No other session uses the overlay
                overlayWindow.setOverlayMode(action);
            }
        } else {
            // Any other action, OFF and LASER included, needs the permission first. Without it
            // every session goes back to UNSET and the host is asked for the permission.
            boolean overlaysPermitted = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {
                    overlaysPermitted = false;
                }
            }

            overlayShown = overlaysPermitted;
            if (!overlaysPermitted) {
                // No permission to display overlay view, iterate and reset registered sessions
                dispatchMode(OverlayMode.MODE_UNSET);
                host.requestPermission(ServiceContext.PermissionType.PERM_SYSTEM_OVERLAY, null);
                return;
            }

            // The window's mode changes before any session is told.
            overlayWindow.setOverlayMode(action);

            // Apply mode change to local session
            session.handleDrawAction(action);

            // Apply the same mode to the other sessions that have the overlay enabled
            synchronized (sessions) {
                for (StreamerSession other : sessions) {
                    if (other != null && other != session && other.isOverlayEnabled()) {
                        other.handleDrawAction(action);
                    }
                }
            }
        }
    }

}
