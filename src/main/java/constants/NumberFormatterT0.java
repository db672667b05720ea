/*
 * Produces the base-10 string for an int; for example, -5 gives "-5".
 */
package constants;

public final class NumberFormatterT0 {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
