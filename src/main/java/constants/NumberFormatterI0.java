/*
 * Turns an int into decimal text; positive values carry no plus sign, so 5 gives "5".
 */
package constants;

public final class NumberFormatterI0 {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
