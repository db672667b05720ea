/*
 * Returns an int as decimal text; for example, 100 becomes "100" and -100 becomes "-100".
 */
package constants;

public final class NumberFormatterT {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
