/*
 * Computes a message digest of a byte array and returns it as an uppercase hexadecimal string.
 * md5, sha1 and sha256 each pass a fixed algorithm name to digest. An algorithm name that the
 * runtime does not recognise is logged and gives null, not an exception.
 */
package signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Digests {
    public static final String MD5 = "MD5";
    public static final String SHA1 = "SHA1";
    public static final String SHA256 = "SHA256";
    private static final Logger log = LoggerFactory.getLogger("ST-SRS");

    public static String digest(byte[] data, String name) {
        try {
            MessageDigest digest = MessageDigest.getInstance(name);
            digest.update(data);
            byte[] result = digest.digest();
            StringBuilder fingerprint = new StringBuilder();
            for (int i = 0; i < result.length; i++) {
                // %02X pads each byte to two uppercase digits, and a negative byte such as -1
                // formats as FF, so a 16-byte MD5 result becomes 32 characters.
                String s = String.format(Locale.US, "%02X", result[i]);
                fingerprint.append(s);
            }
            return fingerprint.toString();
        } catch (NoSuchAlgorithmException e) {
            log.warn("Failed to generate digest - {}", e.getMessage());
        }
        return null;
    }

    public static String md5(byte[] data) {
        return digest(data, MD5);
    }

    public static String sha256(byte[] data) {
        return digest(data, SHA256);
    }

    public static String sha1(byte[] data) {
        return digest(data, SHA1);
    }
}
