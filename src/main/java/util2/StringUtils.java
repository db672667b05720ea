package util2;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
    public static String normalizeUrl(String url) {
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

    public static URL parseUrl(String url) throws MalformedURLException {
        return new URL(normalizeUrl(url));
    }

    /**
     * The text's UTF-8 bytes in URL-safe Base64 without padding, so it travels as one opaque
     * parameter value.
     */
    public static String encode(String s) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /** The inverse of {@link #encode}. */
    public static String decode(String s) {
        return new String(Base64.getUrlDecoder().decode(s), StandardCharsets.UTF_8);
    }
}
