/*
 * Reinterprets an int's bit pattern as a float; for example, 0x3F800000 gives 1.0f.
 */
package util;

import kotlin.internal.InlineOnly;

public final class FloatBits {
    @InlineOnly
    public static final float fromBits(int bits) {
        return Float.intBitsToFloat(bits);
    }
}
