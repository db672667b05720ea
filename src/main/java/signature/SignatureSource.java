/*
 * Abstracts the lookup of a package's signatures, its signing history and its parsed certificates,
 * each keyed by package name.
 */
package signature;

import android.content.pm.Signature;

import java.security.cert.Certificate;

public interface SignatureSource {
    Certificate[] getCertificates(String packageName);

    Signature[] getSignatures(String packageName);

    Signature[] getSigningHistory(String packageName);
}
