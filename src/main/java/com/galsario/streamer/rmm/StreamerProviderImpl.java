package com.galsario.streamer.rmm;

import android.content.Context;
import android.os.Binder;

import com.galsario.streamer.StreamerControl;
import com.galsario.streamer.service.ServiceContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binder handed to apps that bind the service with com.galsario.streamer.api.BIND. No call of this
 * API is named anywhere in the app, so the binder answers only the framework's own transactions
 * (ping, interface descriptor, dump); every other code is refused by Binder.onTransact.
 */
public final class StreamerProviderImpl extends Binder {
    private final Logger log = LoggerFactory.getLogger("ST-SRS");

    public StreamerProviderImpl(Context context, StreamerControl streamer, ServiceContext host) {
        log.trace("package:{}", context.getPackageName());
    }
}
