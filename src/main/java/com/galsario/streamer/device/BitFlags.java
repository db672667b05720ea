/*
 * Reads single flags from an int flag word by converting it to a BitSet and testing one bit index;
 * the default is returned only when no BitSet is given.
 */
package com.galsario.streamer.device;

import androidx.annotation.Nullable;

import java.util.BitSet;

import com.galsario.streamer.utils.BitSetUtils;

/**
 * Simple utility class for translating from integer values to flags.
 *
 */
public final class BitFlags {

    public static boolean getFlag(int flagSet, int bit, boolean def) {
        return getBit(BitSetUtils.fromInt(flagSet), bit, def);
    }

    public static boolean getBit(@Nullable BitSet flagSet, int bit, boolean def) {
        if (flagSet == null) {
            return def;
        }

        return flagSet.get(bit);
    }
}
