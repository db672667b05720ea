/*
 * Connects a streaming session's clipboard traffic with the local Clipboard. For incoming data,
 * createDescriptor answers per format whether a file descriptor is needed. onClipsReceived then
 * converts the delivered SessionClipData into a ClipContent and stores it under the session id.
 * For outgoing data, sendClip registers a listener under a session key, cancel removes it, and
 * release shuts the clipboard down.
 */
package com.galsario.streamer.clipboard;

import android.app.Application;

import androidx.annotation.NonNull;

import com.galsario.streamer.service.OptionHolder;
import com.galsario.streamer.service.ServiceContext;
import com.galsario.streamer.session.SessionController;
import com.galsario.streamer.session.SessionManager;
import com.galsario.streamer.session.StreamerSession;
import com.galsario.utils.clipboard.ClipContent;
import com.galsario.utils.clipboard.ClipListener;
import com.galsario.utils.clipboard.Clipboard;
import com.galsario.utils.clipboard.ClipboardProvider;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipSessionHandler {
    private static final Logger logger = LoggerFactory.getLogger("ST-Clip");

    private final Clipboard clipboard;
    private final WeakReference<Application> appRef;
    private final SessionManager sessionManager;

    public ClipSessionHandler(Clipboard clipboard, Application context, SessionManager sessionManager) {
        this.clipboard = clipboard;
        this.appRef = new WeakReference<>(context);
        this.sessionManager = sessionManager;
    }

    /**
     * Returns a detached descriptor for image formats or one of the negative CLIP_DESCRIPTOR
     * codes. Unknown sessions and sessions that are not StreamerSession are not rejected here;
     * only a StreamerSession whose isVoiceCallAllowed is false gets CANCEL.
     */
    public int createDescriptor(long id, long timestamp, int format) {
        logger.trace("sessionId={} timestamp={} fmt={}", id, timestamp, format);

        SessionController session = sessionManager.get(id);

        if (session instanceof StreamerSession && !((StreamerSession) session).isVoiceCallAllowed()) {
            return SessionClipData.CLIP_DESCRIPTOR_CANCEL;
        }

        // Text, HTML and MIME description travel inline in the data bytes, so they need no
        // descriptor. Formats 8 and 64 get a fresh file in the clipboard directory with a matching
        // suffix, so format 64 yields a descriptor for a file named by the current time in
        // milliseconds plus .png.
        switch (format) {
            case 16:
            case 1:
                return SessionClipData.CLIP_DESCRIPTOR_NO_FD;

            case 8:
                return ClipboardHelper.createClipFd(ClipboardProvider.getClipboardDir(), ".bmp");

            case 64:
                return ClipboardHelper.createClipFd(ClipboardProvider.getClipboardDir(), ".png");

            case 128:
                return SessionClipData.CLIP_DESCRIPTOR_NO_FD;

            default:
                return SessionClipData.CLIP_DESCRIPTOR_NOT_SUPPORTED;
        }
    }

    public void onClipStatus(long id, long timestamp, int format, int status) {
    }

    public void onClipsReceived(long id, long timestamp, @NonNull SessionClipData[] clipDatas) {
        logger.trace("id:{} timestamp:{} clips:{}", id, timestamp, clipDatas.length);

        SessionController session = sessionManager.get(id);
        // Unlike createDescriptor, this requires a StreamerSession with isVoiceCallAllowed true;
        // any other session drops the clips.
        if (!(session instanceof StreamerSession) || !((StreamerSession) session).isVoiceCallAllowed()) {
            return;
        }

        boolean extractHtmlStr = false;
        // The application context must be a ServiceContext or the cast throws; without settings,
        // HTML is kept whole.
        OptionHolder optionHolder = ((ServiceContext) appRef.get().getApplicationContext()).getServiceSettings();
        if (optionHolder != null) {
            // option 37: extract the fragment from Windows CF_HTML content
            extractHtmlStr = (Boolean) optionHolder.get(37);
        }

        // A null result means no text, HTML or image was found, so the current clip is left
        // untouched.
        ClipContent clipContent = ClipboardHelper.toClipContent(clipDatas, appRef.get(), extractHtmlStr);
        if (clipContent != null) {
            clipboard.setClip(String.valueOf(id), clipContent);
        }
    }

    /**
     * Registers the listener with the clipboard under this key; cancel with the same key removes
     * it.
     */
    public void sendClip(String sessionId, ClipListener sender) {
        clipboard.addListener(sessionId, sender);
    }

    public void release() {
        logger.trace("");
        if (clipboard != null)
            clipboard.release();
    }

    public void cancel(String id) {
        clipboard.removeListener(id);
    }
}
