/*
 * Returns decimal text for an int, so an input of -2147483648 gives "-2147483648".
 */
package constants;

public final class NumberFormatterZ0 {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
