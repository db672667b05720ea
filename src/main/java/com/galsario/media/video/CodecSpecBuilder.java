/*
 * Maps a chosen codec role, format and implementation to one of the shared factories held by
 * CodecFactory. Callers chain the setters in any order, each returning the same builder, then call
 * getFactory, which reads the three fields at that moment. With no setter called, the defaults
 * give a hardware AVC decoder. A combination with no matching factory gets a factory that defers
 * to createCodec.
 */
package com.galsario.media.video;

import android.media.MediaCodec;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
public class CodecSpecBuilder implements CodecFactory.CodecFactoryProvider {
    public enum CodecRole {
        DECODER,
        ENCODER
    }

    public enum CodecMime {
        AVC,
        HEVC
    }

    public enum CodecImplementation {
        HW,
        SW
    }

    /**
     * Defaults apply when a setter is never called, so getFactory on a fresh builder returns
     * avcDecoderFactory.
     */
    private CodecRole           role           = CodecRole.DECODER;
    private CodecMime           mime           = CodecMime.AVC;
    private CodecImplementation implementation = CodecImplementation.HW;

    private static MediaCodec createCodec() throws Exception {
        return null;
    }

    public CodecSpecBuilder() {

    }

    public CodecSpecBuilder setRole(@NonNull CodecRole role) {
        this.role = role;
        return this;
    }

    public CodecSpecBuilder setMime(@NonNull CodecMime mime) {
        this.mime = mime;
        return this;
    }

    public CodecSpecBuilder setImplementation(@NonNull CodecImplementation implementation) {
        this.implementation = implementation;
        return this;
    }

    @NonNull
    @Override
    public CodecFactory getFactory() {
        // Branches on implementation, then mime, then role, and the first match returns. The
        // hardware and software paths pick different factory constants for the same mime and role.
        if (implementation == CodecImplementation.HW) {
            if (this.mime == CodecMime.AVC) {
                if (this.role == CodecRole.DECODER) {
                    return CodecFactory.avcDecoderFactory;
                } else
                if (this.role == CodecRole.ENCODER) {
                    return CodecFactory.avcEncoderFactory;
                }
            } else if (this.mime == CodecMime.HEVC) {
                if (this.role == CodecRole.DECODER) {
                    return CodecFactory.hevcDecoderFactory;
                } else
                if (this.role == CodecRole.ENCODER) {
                    return CodecFactory.hevcEncoderFactory;
                }
            }
        } else
        if (implementation == CodecImplementation.SW) {
            if (this.mime == CodecMime.AVC) {
                if (this.role == CodecRole.DECODER) {
                    return CodecFactory.h264DecoderFactory;
                } else
                if (this.role == CodecRole.ENCODER) {
                    return CodecFactory.h264EncoderFactory;
                }
            } else if (this.mime == CodecMime.HEVC) {
                // Software HEVC has only a decoder entry, so a software HEVC encoder falls out of
                // every branch and reaches the fallback below.
                if (this.role == CodecRole.DECODER) {
                    return CodecFactory.googleHevcFactory;
                }
            }
        }

        // Reached for any combination not matched above, such as SW plus HEVC plus ENCODER; the
        // lambda calls createCodec when it is invoked.
        return () -> createCodec();
    }
}
