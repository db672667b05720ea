/*
 * Turns the entries of a Java KeyStore into an X509Store and formats bytes as hex text. buildStore
 * walks every alias and adds each X.509 certificate it finds. loadAndroidCaStore opens the
 * platform's AndroidCAStore and passes it through buildStore. toHexString lays bytes out 16 to a
 * line.
 */
package com.galsario.streamer.openssl;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateHelper {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    public static X509Store buildStore(KeyStore keyStore) throws KeyStoreException, CertificateEncodingException {
        X509Store x509Store = new X509Store();

        // aliases() needs a loaded keystore, so callers must load it first, as loadAndroidCaStore
        // does.
        Enumeration<String> e = keyStore.aliases();
        while (e.hasMoreElements()) {
            String alias = e.nextElement();
            Certificate certificate = keyStore.getCertificate(alias);
            // A null or non-X.509 certificate is skipped without a log. A rejected add only logs a
            // warning, and the loop goes on.
            if (certificate instanceof X509Certificate &&
                    !x509Store.add((X509Certificate) certificate)) {
                logger.warn("Failed to add certificate");
            }
        }

        return x509Store;
    }

    public static String toHexString(byte[] data) {
        return toHexString(data, 0, data.length);
    }

    public static String toHexString(byte[] data, int offset, int len) {
        // Clamps len to the bytes left after offset. For 20 bytes with offset 0 and len 20, the
        // output is 16 values, a newline, then 4 values.
        len = Math.min(len, data.length - offset);
        final int WRAP = 16;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Negative bytes print as two unsigned hex digits, so -1 becomes ff.
            sb.append(String.format(Locale.US, "%02x", data[offset + i]));
            if ((i + 1) % WRAP == 0)
                sb.append("\n");
            else
                sb.append(" ");
        }
        // trim drops the separator written after the last byte.
        return sb.toString().trim();
    }

    public static X509Store loadAndroidCaStore() throws KeyStoreException, CertificateException,
            NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
        // This store type is loaded with null, with no stream or password.
        keyStore.load(null);

        return CertificateHelper.buildStore(keyStore);
    }
}
