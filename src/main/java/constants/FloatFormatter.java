/*
 * Turns a float into text with Float.toString; for example, 1.5f gives "1.5".
 */
package constants;

public final class FloatFormatter {
    public static String floatToString(final float f) {
        return Float.toString(f);
    }
}
