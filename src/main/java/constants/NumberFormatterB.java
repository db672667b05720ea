/*
 * Returns the decimal text of an int through Integer.toString; for example, -42 becomes "-42".
 */
package constants;

public final class NumberFormatterB {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
