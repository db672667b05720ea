/*
 * Produces base-10 text for an int; for example, 7 gives "7" with no padding.
 */
package constants;

public final class NumberFormatterG0 {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
