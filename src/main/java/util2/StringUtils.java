package util2;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * String helpers shared by the app and its libraries.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static String nullIfEmpty(String s) {
        return isEmpty(s) ? null : s;
    }

    /**
     * Trims the address, gives it "https://" when it has no scheme and drops trailing slashes, so
     * "host/" and "https://host" name the same server. Empty input is returned as is.
     */
    public static String sanitize(String url) {
        if (isEmpty(url)) {
            return url;
        }
        String s = url.trim();
        if (!s.contains("://")) {
            s = "https://" + s;
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /** The same as {@link #sanitize}. */
    public static String normalizeUrl(String url) {
        return sanitize(url);
    }

    public static URL parseUrl(String url) throws MalformedURLException {
        return new URL(sanitize(url));
    }

    /**
     * The text percent-encoded as UTF-8 (a space as %20), so a URL travels as one parameter value.
     */
    public static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * The inverse of {@link #encode}: %XX escapes become their UTF-8 text, anything else (a plain
     * address, a token) stays as it is, '+' included.
     */
    public static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
