/*
 * Adds a repeat-previous-frame delay to a format passed along the chain given to the superclass,
 * so the encoder re-sends the last frame when no new one arrives in time.
 */
package com.galsario.media.video;

import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(Build.VERSION_CODES.KITKAT)
public class RepeatFormatConfigurator extends MimeCodecFormatter {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    final int   repeatInterval;

    public RepeatFormatConfigurator(ListenerChain.ChainStage<MediaFormat> chain, int repeatInterval) {
        super(chain);
        LOG.trace("repeatInterval=<{}>", repeatInterval);
        this.repeatInterval = repeatInterval;
    }

    @Override
    public MediaFormat transform(@Nullable MediaFormat format) {
        if (format != null) {
            // repeatInterval is in seconds and the key takes microseconds, so 2 becomes 2000000. A
            // null format is returned unchanged.
            format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, TimeUnit.SECONDS.toMicros(repeatInterval));
        }
        LOG.trace("fmt=<{}>", format);
        return format;
    }
}
