/*
 * Converts an int to its decimal string: zero yields "0", and negative values get a leading minus.
 */
package constants;

public final class NumberFormatterE {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
