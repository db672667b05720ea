/*
 * Forwards local clipboard changes for one session to a ClipSink. Each ClipContent is converted
 * with ClipboardHelper.toSessionClips and passed on together with the session id this receiver was
 * built with.
 */
package com.galsario.streamer.clipboard;

import android.content.Context;

import com.galsario.utils.clipboard.ClipContent;
import com.galsario.utils.clipboard.ClipListener;

import java.lang.ref.WeakReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClipContentReceiver implements ClipListener {
    private static final Logger logger = LoggerFactory.getLogger("ST-Clip");

    private final long sessionId;
    /**
     * Held weakly so that registering this listener does not keep the sink alive; once the sink is
     * collected, changes are dropped silently.
     */
    private final WeakReference<ClipSink> senderRef;
    private final Context context;

    public ClipContentReceiver(Context context, long id, ClipSink sender) {
        logger.trace("id:{} sender:{}", id, sender);
        this.context = context;
        this.sessionId = id;
        this.senderRef = new WeakReference<>(sender);
    }

    @Override
    public void onClipChanged(ClipContent content) {
        logger.trace("id:{} clipContent:{}", sessionId, content.toString());

        final ClipSink sender = senderRef.get();
        if (sender != null) {
            // The array passed on is null when the content has no items.
            sender.onClips(sessionId, ClipboardHelper.toSessionClips(content, context));
        }
    }
}
