/*
 * Turns storage mount and unmount broadcasts into MediaListener calls. register and unregister
 * bracket the receiver's lifetime, and a flag lets unregister be called more than once or before
 * register. Callbacks run on the given Handler's thread, or on the main thread when none is given.
 */
package com.galsario.streamer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receiver on MEDIA_MOUNTED / MEDIA_UNMOUNT for storage.
 */
public class MediaMountReceiver extends BroadcastReceiver {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    private final Context context;
    private final MediaListener listener;
    private final Handler handler;
    /**
     * Set by register and cleared by unregister, so a second unregister does nothing.
     */
    private boolean registered;

    public interface MediaListener {
        void onMounted(Uri data);
        void onUnmounted(Uri data);
    }

    public MediaMountReceiver(Context context, MediaListener listener) {
        this(context, listener, null);
    }

    /**
     * A null handler makes registerReceiver deliver broadcasts on the main thread.
     */
    public MediaMountReceiver(Context context, MediaListener listener, Handler handler) {
        logger.trace("listener:{}", listener);
        this.context = context;
        this.listener = listener;
        this.handler = handler;
    }

    public void register() {
        logger.trace("");
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Mount broadcasts carry file: URIs, and a filter with no data scheme does not match
        // intents that carry data, so without this line nothing would be received.
        filter.addDataScheme("file");
        context.registerReceiver(this, filter, null, handler);
        registered = true;
    }

    public void unregister() {
        logger.trace("");
        if (registered) {
            registered = false;
            // If the receiver was already unregistered elsewhere, the IllegalArgumentException is
            // logged and not thrown.
            try {
                context.unregisterReceiver(this);
            } catch (IllegalArgumentException e) {
                logger.warn("Failed to unregister receiver - {}", e.getMessage());
            }
        }
    }

    /**
     * Intents or actions that are null, and any other action, are ignored. The intent's data URI
     * is passed to the listener as it stands and may be null.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        if (intent.getAction() == null) {
            return;
        }
        logger.trace("action:{} data:{}", intent.getAction(), intent.getData());

        switch (intent.getAction()) {
            case Intent.ACTION_MEDIA_MOUNTED: {
                if (listener != null) {
                    listener.onMounted(intent.getData());
                }
                break;
            }

            case Intent.ACTION_MEDIA_UNMOUNTED: {
                if (listener != null) {
                    listener.onUnmounted(intent.getData());
                }
                break;
            }
        }
    }

}
