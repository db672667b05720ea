/*
 * Abstract base for chain stages that transform a MediaFormat, holding the MIME type strings for
 * AVC and HEVC video.
 */
package com.galsario.media.video;

import android.media.MediaFormat;

import com.galsario.media.video.ListenerChain.ChainStage;

public abstract class MimeCodecFormatter extends ChainStage.ChainStageBase<MediaFormat> {
    public final static String MIME_AVC = "video/avc";
    public final static String MIME_HEVC = "video/hevc";

    public MimeCodecFormatter() {
        super();
    }

    public MimeCodecFormatter(ChainStage<MediaFormat> next) {
        super(next);
    }
}
