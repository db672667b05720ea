/*
 * Renders an int as decimal digits; for example, 2147483647 gives "2147483647".
 */
package constants;

public final class NumberFormatterK0 {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
