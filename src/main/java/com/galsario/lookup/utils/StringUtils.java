package com.galsario.lookup.utils;

public class StringUtils {

    public static boolean isVersion(String version) {
        if(isEmpty(version)) {
            return false;
        }

        return version.matches("\\d+\\.\\d+\\.\\d+\\.[0-9a-zA-Z]+");
    }

    /**
     * format lookup output.  Format is like:
     * key/value1 value2 value3 value4
     *
     * @return The formatted lookup output string.
     */
    public static String formatLine(final String key,
                                    final String value1,
                                    final String value2,
                                    final String value3,
                                    final String value4) {
        // trim drops blanks left by empty trailing values: ("k","a","b","","") gives "k/a b". Null
        // values print as "null".
        return String.format("%s/%s %s %s %s", key, value1, value2, value3, value4).trim();
    }

    /**
     * format masked lookup output.
     *
     * @return The formatted masked lookup output string.
     */
    public static String formatMasked(final String key,
                                      final String value1,
                                      final String value2,
                                      final String value3,
                                      final String value4) {

        // value1 must be non-null; only ASCII letters are replaced, so "ab12" becomes "0012".
        final String maskedValue1 = value1.replaceAll("[a-zA-Z]", "0"); // mask alphabet characters to 0 for masked output
        return String.format("%s/%s %s %s %s", key, maskedValue1, value2, value3, value4).trim();
    }

    public static boolean isEmpty(CharSequence cs) {
        return cs == null || cs.length() == 0;
    }

}
