/*
 * Stand-in for the native library libmedia-celt-jni behind EncoderImplCelt: its four native
 * methods, handing the encoding to OpusPacketEncoder (Concentus). Registered in
 * robolectric.properties.
 */
package com.galsario.media.celt;

import com.galsario.media.OpusPacketEncoder;

import io.github.jaredmdobson.concentus.OpusException;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EncoderImplCelt.class)
public class ShadowEncoderImplCelt {
    private OpusPacketEncoder encoder;

    @Implementation
    protected long nativeCreate(int sampleRate, int channels, int bufferCapacity, int bufferCount)
            throws OpusException {
        encoder = new OpusPacketEncoder(sampleRate, channels, bufferCapacity, bufferCount);
        return 1;
    }

    @Implementation
    protected void nativeRelease(long handle) {
        encoder = null;
    }

    @Implementation
    protected ByteBuffer nativeProcess(long handle, ByteBuffer buffer, int offset, int len)
            throws OpusException {
        return encoder.encode(buffer, offset, len);
    }

    @Implementation
    protected ByteBuffer nativeProcessArray(long handle, byte[] array, int offset, int len)
            throws OpusException {
        return encoder.encode(ByteBuffer.wrap(array), offset, len);
    }
}
