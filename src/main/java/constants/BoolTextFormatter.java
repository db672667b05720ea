/*
 * Renders ints as decimal text, and renders booleans as "1" or "0" by passing them through
 * intToString.
 */
package constants;

public final class BoolTextFormatter {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }

    public static String boolToString(final boolean b) {
        return intToString(b ? 1 : 0);
    }
}
