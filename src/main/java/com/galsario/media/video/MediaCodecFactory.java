/*
 * Static creators that each build one MediaCodec. Some take the device's default decoder or
 * encoder for the AVC or HEVC MIME type from CodecFactory, the others look up a codec by a fixed
 * component name. CodecFactory exposes them as method references.
 */
package com.galsario.media.video;

import android.media.MediaCodec;

/*
 * Factory for simple lookup of codec
 */
public final class MediaCodecFactory {

    public static MediaCodec createAvcEncoder() throws Exception {
        return MediaCodec.createEncoderByType(CodecFactory.MIME_AVC);
    }

    public static MediaCodec createAvcDecoder() throws Exception {
        return MediaCodec.createDecoderByType(CodecFactory.MIME_AVC);
    }

    public static MediaCodec createH264Encoder() throws Exception {
        // createByCodecName fails when no codec with this exact name is installed, so this creator
        // can fail where a type-based one would still succeed.
        return MediaCodec.createByCodecName("OMX.google.h264.encoder");
    }

    public static MediaCodec createH264Decoder() throws Exception {
        return MediaCodec.createByCodecName("OMX.google.h264.decoder");
    }

    public static MediaCodec createHevcDecoder() throws Exception {
        return MediaCodec.createDecoderByType(CodecFactory.MIME_HEVC);
    }

    public static MediaCodec createHevcEncoder() throws Exception {
        return MediaCodec.createEncoderByType(CodecFactory.MIME_HEVC);
    }

    public static MediaCodec createGoogleHevcCodec() throws Exception {
        return MediaCodec.createByCodecName("OMX.google.hevc.decoder");
    }
}
