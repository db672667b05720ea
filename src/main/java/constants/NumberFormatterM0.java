/*
 * Formats an int as plain decimal text; 0 returns "0" and -9 returns "-9".
 */
package constants;

public final class NumberFormatterM0 {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
