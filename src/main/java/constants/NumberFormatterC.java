/*
 * Formats an int as base-10 text, so 1000 becomes "1000" with no grouping separators.
 */
package constants;

public final class NumberFormatterC {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
