/*
 * Maps an int to its decimal string; for example, -300 gives "-300".
 */
package constants;

public final class NumberFormatterO0 {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
