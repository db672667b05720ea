/*
 * Null-tolerant helpers for reading and writing one bit of a BitSet, where setBitIfChanged tells
 * the caller whether the set was actually modified.
 */
package com.galsario.streamer.clipboard;

import androidx.annotation.Nullable;

import java.util.BitSet;

public final class BitSetUtils {
    public static boolean getBitOrDefault(@Nullable BitSet bitSet, int bitIndex, boolean defaultValue) {
        if (bitSet == null) {
            return defaultValue;
        }

        return bitSet.get(bitIndex);
    }

    /**
     * Returns false both for a null set and for a bit that already holds the value, so true means
     * the bit was flipped.
     */
    public static boolean setBitIfChanged(@Nullable BitSet bitSet, int bitIndex, boolean value) {
        if (bitSet == null) {
            return false;
        }

        final boolean oldValue = getBitOrDefault(bitSet, bitIndex, false);
        if (value == oldValue) {
            return false;
        }

        bitSet.set(bitIndex, value);
        return true;
    }
}
