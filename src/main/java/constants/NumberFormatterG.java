/*
 * Gives the decimal form of an int through Integer.toString; Integer.MIN_VALUE yields
 * "-2147483648".
 */
package constants;

public final class NumberFormatterG {
    public static String intToString(final int i) {
        return Integer.toString(i);
    }
}
