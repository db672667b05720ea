/*
 * Converts an int to base-10 text with Integer.toString; for example, 42 gives "42".
 */
package constants;

public final class NumberFormatterQ {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
