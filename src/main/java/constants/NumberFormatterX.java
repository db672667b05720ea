/*
 * Turns an int into decimal text with Integer.toString; for example, 31 gives "31".
 */
package constants;

public final class NumberFormatterX {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
