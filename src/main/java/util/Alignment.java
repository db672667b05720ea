package util;

/**
 * Rounds sizes to the alignment a codec asks for.
 */
public final class Alignment {

    private Alignment() {
    }

    /**
     * Rounds value down to a multiple of alignment (alignment 0 or 1 keeps it).
     */
    public static int align(int value, int alignment) {
        if (alignment <= 1) {
            return value;
        }
        return value / alignment * alignment;
    }
}
