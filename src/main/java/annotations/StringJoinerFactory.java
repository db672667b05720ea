/*
 * Builds a java.util.StringJoiner whose output is the prefix, then the added parts separated by
 * the delimiter, then the suffix.
 */
package annotations;

import java.util.StringJoiner;

public final class StringJoinerFactory {
    public static StringJoiner newJoiner(CharSequence delimiter,
                                         CharSequence prefix,
                                         CharSequence suffix) {
        // A null argument makes this constructor throw NullPointerException.
        return new StringJoiner(delimiter, prefix, suffix);
    }
}
