/*
 * Gives the decimal string of an int with no leading zeros, so 8 yields "8".
 */
package constants;

public final class NumberFormatterQ0 {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
