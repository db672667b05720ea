/*
 * Converts an int to decimal text; for example, 65536 gives "65536".
 */
package constants;

public final class NumberFormatterZ {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
