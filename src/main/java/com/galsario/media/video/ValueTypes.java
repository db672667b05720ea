package com.galsario.media.video;

import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

/**
 * MediaFormatBuilder.put matches these codes by number, so they must not change. Unsupported types
 * throw instead of returning a code.
 */
public final class ValueTypes {
    /**
     * return the value type code for some value
     *
     * @param value a value of type Integer, Long, Float, String or ByteBuffer, or null
     * @return 0 for null, 1 Integer, 2 Long, 3 Float, 4 String, 5 ByteBuffer
     */
    public static int typeOf(@Nullable Object value) {
        if (value == null) {
            return 0;
        } else if (value instanceof Integer) {
            return 1;
        } else if (value instanceof Long) {
            return 2;
        } else if (value instanceof Float) {
            return 3;
        } else if (value instanceof String) {
            return 4;
        } else if (value instanceof ByteBuffer) {
            return 5;
        } else {
            throw new RuntimeException("invalid value for key");
        }
    }
}
