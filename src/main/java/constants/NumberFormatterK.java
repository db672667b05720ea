/*
 * Converts an int to a base-10 string; for example, -1 returns "-1".
 */
package constants;

public final class NumberFormatterK {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
