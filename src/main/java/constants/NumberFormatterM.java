/*
 * Returns Integer.toString of its argument, so 12 becomes "12".
 */
package constants;

public final class NumberFormatterM {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
