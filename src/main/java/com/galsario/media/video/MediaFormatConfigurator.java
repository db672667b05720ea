/*
 * Builds a video encoder format from fixed settings given at construction: mime, size, frame rate,
 * bit rate and key-frame interval. transform ignores any incoming format and creates a new one on
 * each call. It sets the color format that marks encoder input as coming from a Surface.
 */
package com.galsario.media.video;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MediaFormatConfigurator extends MimeCodecFormatter {
    private static final Logger LOG = LoggerFactory.getLogger("ST-Media");

    final String mime;
    final int    width;
    final int    height;
    final int    frameRate;
    final int    bitRate;
    final int    keyFrameInterval;

    public MediaFormatConfigurator(String mime, int width, int height, int frameRate, int bitRate, int keyFrameInterval) {
        LOG.trace("mime=<{}> width={} height={} frameRate={} bitRate={} keyFrameInterval={}",
                   mime,
                   width,
                   height,
                   frameRate,
                   bitRate,
                   keyFrameInterval);
        this.mime             = mime;
        this.width            = width;
        this.height           = height;
        this.frameRate        = frameRate;
        this.bitRate          = bitRate;
        this.keyFrameInterval = keyFrameInterval;
    }

    /**
     * The format parameter is never read, so any changes made by an earlier stage are replaced,
     * not merged.
     */
    @Override
    public MediaFormat transform(@Nullable MediaFormat format) {
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(mime, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        // MediaFormat reads this key as seconds between key frames, so keyFrameInterval must be
        // given in seconds.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);

        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        LOG.trace("fmt=<{}>", mediaFormat);
        return mediaFormat;
    }
}
