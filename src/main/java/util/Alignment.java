package util;

/**
 * Rounds sizes to the multiples a codec accepts.
 */
public final class Alignment {

    private Alignment() {
    }

    /**
     * Rounds value down to a multiple of alignment, so an aligned size never exceeds the size it
     * came from. An alignment of 1 or less leaves the value as it is.
     */
    public static int align(int value, int alignment) {
        if (alignment <= 1) {
            return value;
        }
        return value - value % alignment;
    }
}
