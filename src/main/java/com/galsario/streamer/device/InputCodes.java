package com.galsario.streamer.device;

public class InputCodes {
    public static final int SOURCE_SHIFT = 16;

    public static final int TYPE_SHIFT = 12;

    public static final int CODE_ZERO = encodeCode(48);

    public static final int CODE_ONE = encodeCode(49);

    /**
     * Maps a code into the extended code space by keeping its low 16 bits and
     * setting {@code 0xC0000}.
     *
     * @param code The value to encode
     * @return A value within the extended code space
     */
    public static int encodeCode(int code) {
        // Only the low 16 bits survive: encodeCode(48) is 0xC0030, and encodeCode(0x12345) is
        // 0xC2345.
        return 0xC0000 | (code & 0xFFFF);

    }

    /**
     * Checks whether a code lies outside the 16-bit range ({@code code >= 0x10000}).
     */
    public static boolean isExtended(int code) {
        // Every encodeCode result is at least 0xC0000, so it counts as extended. Negative codes
        // never do.
        return code >= 0x10000;
    }

    public interface EventFilter {
        boolean test(int code, long timestamp);
    }
}
