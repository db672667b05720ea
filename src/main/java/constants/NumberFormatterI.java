/*
 * Wraps Integer.toString, so an int such as 255 turns into "255".
 */
package constants;

public final class NumberFormatterI {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
