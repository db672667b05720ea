/*
 * Defines a one-method factory that yields a MediaCodec, with ready-made instances bound as method
 * references to the static creators in MediaCodecFactory. A caller such as the async decoder can
 * change how its codec is chosen just by holding a different instance. The interface also carries
 * the AVC and HEVC MIME constants those creators read, a case-insensitive name blacklist check and
 * a provider interface that hands out a factory.
 */
package com.galsario.media.video;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public interface CodecFactory {
    static String initMimeAvc() {
        return "video/avc";
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    CodecFactory avcEncoderFactory = MediaCodecFactory::createAvcEncoder;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    CodecFactory avcDecoderFactory = MediaCodecFactory::createAvcDecoder;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    CodecFactory h264EncoderFactory = MediaCodecFactory::createH264Encoder;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    CodecFactory h264DecoderFactory = MediaCodecFactory::createH264Decoder;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    CodecFactory hevcDecoderFactory = MediaCodecFactory::createHevcDecoder;

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    CodecFactory hevcEncoderFactory = MediaCodecFactory::createHevcEncoder;

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    CodecFactory googleHevcFactory = MediaCodecFactory::createGoogleHevcCodec;

    /**
     * Filled through a static interface method while the interface initializes; the creators read
     * it only later, when a factory's create is invoked.
     */
    String MIME_AVC = initMimeAvc();
    String MIME_HEVC = MediaFormat.MIMETYPE_VIDEO_HEVC;

    @Nullable
    MediaCodec create() throws Exception;

    public class CodecBlacklist {
        private static final String[] BLACKLIST = {
            "ARC.h264.decode",
        };

        /**
         * Returns false for a null or empty name without scanning. Otherwise it compares the name
         * against each entry ignoring case, so a name that differs only in letter case still
         * matches.
         */
        public static boolean isBlacklisted(@NonNull String codecName) {
            if (!TextUtils.isEmpty(codecName)) {
                for (String bl : BLACKLIST) {
                    if (bl.equalsIgnoreCase(codecName)) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    public interface CodecFactoryProvider {
        @NonNull
        CodecFactory getFactory();
    }
}
