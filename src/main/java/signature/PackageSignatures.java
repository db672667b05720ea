/*
 * Reads an installed package's signing data through the Android PackageManager. On Android P and
 * later it uses the signing-certificates API, and on earlier versions the older signatures field.
 * getCertificates builds on getSignatures, parsing the bytes of each signature as an X.509
 * certificate. A package that cannot be found is logged; the two signature methods then return
 * null, and getCertificates returns an empty array.
 */
package signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackageSignatures implements SignatureSource {
    private static final Logger log = LoggerFactory.getLogger("ST-SRS");
    /**
     * Supplies the PackageManager used for every lookup.
     */
    private final Context context;

    public PackageSignatures(Context context) {
        this.context = context;
    }

    @Override
    public Certificate[] getCertificates(String packageName) {

        List<Certificate> certList = new ArrayList<>();
        // Null when the package is missing; the loop is then skipped and an empty array is
        // returned.
        Signature[] signatures = getSignatures(packageName);
        if (signatures != null) {
            for (Signature signature : signatures) {
                try {
                    // A signature that fails to parse is logged and left out, so the result can be
                    // shorter than the signature array.
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    ByteArrayInputStream in = new ByteArrayInputStream(signature.toByteArray());
                    Certificate cert = cf.generateCertificate(in);

                    certList.add(cert);
                } catch (CertificateException e) {
                    log.warn("Failed to generate certificate - {}", e.getMessage());
                }
            }
        }

        return certList.toArray(new Certificate[0]);
    }

    @Override
    public Signature[] getSigningHistory(String packageName) {
        try {
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] history = packageInfo.signingInfo.getSigningCertificateHistory();

                // With several signers the history is ignored and the current content signers are
                // returned instead; with a single signer the whole certificate history is
                // returned.
                return packageInfo.signingInfo.hasMultipleSigners() ? packageInfo.signingInfo.getApkContentsSigners() : history;
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                return packageInfo.signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.warn("Failed to get signature info - {}", e.getMessage());
        }
        // Reached only when the package lookup throws NameNotFoundException.
        return null;
    }

    @Override
    public Signature[] getSignatures(String packageName) {
        Signature[] signatures = null;

        try {
            PackageInfo packageInfo;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { // API 28
                packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                signatures = packageInfo.signingInfo.getApkContentsSigners();
            } else {
                packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }
        } catch (PackageManager.NameNotFoundException e) {
            log.warn("Failed to get signature info - {}", e.getMessage());
        }

        // Still null if the lookup threw.
        return signatures;
    }
}
