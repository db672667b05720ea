/*
 * Chain stage that writes a fixed codec profile and level into each MediaFormat passed through it.
 */
package com.galsario.media.video;

import android.media.MediaFormat;

import com.galsario.media.video.ListenerChain.ChainStage;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sets the codec profile and level to the "profile" and "level" keys of the MediaFormat
 */
@RequiresApi(23)
public class ProfileLevelFormatter extends MimeCodecFormatter {
    private final static Logger logger = LoggerFactory.getLogger("ST-Media");

    final int profile;
    final int level;

    public ProfileLevelFormatter(ChainStage<MediaFormat> next, int profile, int level) {
        super(next);

        logger.trace("profile=0x{} level=0x{}", Integer.toHexString(profile), Integer.toHexString(level));

        this.profile = profile;
        this.level = level;
    }

    @Override
    public MediaFormat transform(@Nullable MediaFormat mediaFormat) {
        // A null format passes through unchanged; existing profile and level entries are
        // overwritten, and the same format object is returned rather than a copy.
        if (mediaFormat != null) {
            mediaFormat.setInteger("profile", profile);
            mediaFormat.setInteger("level", level);
        }

        logger.trace("fmt=<{}>", mediaFormat);
        return mediaFormat;
    }
}
