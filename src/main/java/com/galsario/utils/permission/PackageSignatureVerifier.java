/*
 * Decides whether an Android package is accepted by comparing its signer certificates, read
 * through PackageManager, against a fixed list. TrustBuilder gathers that list from asset files,
 * asset folders, other installed packages or given certificates and then builds the verifier.
 * trustPackage loads a package's signers and throws SecurityException unless one of them equals a
 * listed certificate or verifies against a listed public key. checkCallingPackage runs the same
 * test on the package of the current Binder caller, and the static helpers only log certificate
 * details and fingerprints.
 */
package com.galsario.utils.permission;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads signer certificates through {@link PackageManager}. Verifies at runtime whether a
 * package, such as the caller of an IPC, is signed with a trusted certificate.
 */
public class PackageSignatureVerifier {
    private static final Logger logger = LoggerFactory.getLogger("ST-Util");

    private final PackageManager packageManager;
    /**
     * Names already accepted once; only read to keep the acceptance log line to one per package.
     */
    private final Set<String> trustedPackages = new HashSet<>();
    /**
     * Compared against in matchesTrusted; an empty array makes every package fail.
     */
    private final Certificate[] trustedCertificates;
    private final CertificateFactory certificateFactory;

    public PackageSignatureVerifier(PackageManager pm,
                                    Certificate[] trustedCertificates,
                                    CertificateFactory certificateFactory) {
        this.packageManager = pm;
        this.trustedCertificates = trustedCertificates;
        this.certificateFactory = certificateFactory;
    }

    /**
     * Logs signer certificate information
     */
    public static void logCertificate(Certificate cert) {
        if (cert instanceof X509Certificate) {
            X509Certificate x509 = (X509Certificate) cert;
            logger.debug(
                    "Cert serial:<{}>\nsubject:<{}>\nissuer:<{}>\nnotBefore:<{}>\nnotAfter:<{}>",
                    x509.getSerialNumber(),
                    x509.getSubjectX500Principal().getName(),
                    x509.getIssuerX500Principal().getName(),
                    x509.getNotBefore(),
                    x509.getNotAfter());
        } else {
            logger.debug("Cert {}", cert);
        }
        // Each fingerprint is null when that digest or the certificate encoding is unavailable,
        // and is logged as such.
        logger.debug("{}:<{}>", "MD5", fingerprint(cert, "MD5"));
        logger.debug("{}:<{}>", "SHA1", fingerprint(cert, "SHA1"));
        logger.debug("{}:<{}>", "SHA256", fingerprint(cert, "SHA256"));
    }

    public static void logSignature(Signature sig) {
        try {
            byte[] signature = sig.toByteArray();
            // Signature bytes are the encoded X.509 certificate of the signer, so they parse
            // directly; a parse failure is logged as a warning and nothing else is logged.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Certificate cert = cf.generateCertificate(new ByteArrayInputStream(signature));
            logCertificate(cert);
        } catch (CertificateException e) {
            logger.warn("Failed to load certificate - {}", e.getMessage());
        }
    }


    /**
     * @return the signer certificates of the package
     * @throws PackageManager.NameNotFoundException if the package does not exist
     */
    @SuppressLint("PackageManagerGetSignatures")
    private static Certificate[] loadSignerCertificates(PackageManager pm, CertificateFactory cf, String packageName)
            throws PackageManager.NameNotFoundException, CertificateException {
        Signature[] signatures;
        // From Android P the signing info is used: normally the signing certificate history, but
        // when the APK has several signers, the current set of content signers instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            signatures = pi.signingInfo.getSigningCertificateHistory();
            if (pi.signingInfo.hasMultipleSigners()) signatures = pi.signingInfo.getApkContentsSigners();
        } else {
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            signatures = pi.signatures;
        }
        List<Certificate> certificates = new ArrayList<>();
        // Each signature becomes one certificate in the same order; a single certificate that
        // fails to parse aborts the whole load with CertificateException.
        for (Signature signature : signatures) {
            Certificate cert = cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
            certificates.add(cert);
        }
        return certificates.toArray(new Certificate[0]);
    }

    private static String fingerprint(Certificate certificate, String algorithm) {
        try {
            MessageDigest md = MessageDigest.getInstance(algorithm);
            md.update(certificate.getEncoded());
            byte[] digest = md.digest();

            StringBuilder sb = new StringBuilder();
            // Each digest byte becomes two uppercase hex digits, e.g. byte -1 gives "FF" and 10
            // gives "0A", so a SHA256 digest yields 64 characters.
            for (byte aDigest : digest) {
                sb.append(String.format(Locale.US, "%02X", aDigest));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
            logger.warn("Failed to generate digest - {}", e.getMessage());
        }
        return null;
    }

    /**
     * Checks to see if the package identified by the caller of the current IPC is trusted
     *
     * @throws SecurityException if the caller is not from a trusted package
     */
    public void checkCallingPackage() throws SecurityException {
        // Outside an incoming Binder call getCallingUid returns this process's own uid, so the
        // test then applies to this app's own package.
        int uid = Binder.getCallingUid();
        String packageName = packageManager.getNameForUid(uid);
        trustPackage(packageName);
    }

    public boolean matchesTrusted(Certificate incomingCert) {
        // Listed certificates are tried in order and the first match ends the loop, e.g. a
        // certificate issued by a listed CA certificate verifies with its key; an empty list
        // returns false.
        for (Certificate trustedCert : trustedCertificates) {
            if (incomingCert.equals(trustedCert)) {
                return true;
            }
            try {
                // The incoming certificate is also accepted when it was signed
                // with the key of this trusted certificate.
                incomingCert.verify(trustedCert.getPublicKey());
                return true;
            } catch (GeneralSecurityException e) {
                // not signed by trustedCert
            }
        }
        return false;
    }

    /**
     * @throws SecurityException if the {@code packageName} is not the trusted package
     */
    public void trustPackage(String packageName) throws SecurityException {
        Certificate[] certificates;
        try {
            // Lookup and parse failures are both turned into SecurityException so callers handle a
            // single failure type.
            certificates = loadSignerCertificates(packageManager, certificateFactory, packageName);
        } catch (CertificateException | PackageManager.NameNotFoundException e) {
            throw new SecurityException("Unable to obtain package signer: " + packageName, e);
        }

        // One matching signer is enough and the remaining ones are not examined; a package with no
        // signers falls through to the exception.
        for (Certificate incomingCert : certificates) {
            if (!matchesTrusted(incomingCert)) {
                continue;
            }

            // Logging happens only on the first acceptance of a name and only for X.509
            // certificates; later calls for the same name return silently.
            if (!trustedPackages.contains(packageName)) {
                trustedPackages.add(packageName);
                if (incomingCert instanceof X509Certificate) {
                    X509Certificate x509 = (X509Certificate) incomingCert;
                    X500Principal principal = x509.getSubjectX500Principal();
                    logger.info("trust '{}' with certificate '{}'", packageName, principal.getName());
                }
            }
            return;
        }

        throw new SecurityException(packageName + " is not trusted");
    }


    /**
     * Returns the package's signer certificates, or null after logging when the package is unknown
     * or a certificate fails to parse.
     */
    public Certificate[] getPackageCertificates(String packageName) {
        try {
            return loadSignerCertificates(packageManager, certificateFactory, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            logger.error("package:<{}> not found\n", packageName, e);
        } catch (CertificateException e) {
            logger.error("obtain package:<{}> certificate failed\n", packageName, e);
        }
        return null;
    }

    /**
     * Collects certificates from several sources, logging and skipping any source that fails, so
     * build still produces a verifier even when nothing was collected.
     */
    public static class TrustBuilder {
        private final ArrayList<Certificate> certificates = new ArrayList<>();
        private final CertificateFactory certificateFactory;
        private final PackageManager packageManager;
        private final AssetManager assetManager;

        /**
         * Throws if no X.509 CertificateFactory is available; the same factory then parses assets
         * and package signers and is handed on to the verifier.
         */
        public TrustBuilder(Context context) throws CertificateException {
            this.certificateFactory = CertificateFactory.getInstance("X.509");
            this.packageManager = context.getPackageManager();
            this.assetManager = context.getAssets();
        }

        public TrustBuilder addAsset(String assetPath) {
            try {
                InputStream in = assetManager.open(assetPath);
                // The stream is still closed after a parse failure, because that failure is caught
                // inside this inner block.
                try {
                    Certificate cert = certificateFactory.generateCertificate(in);
                    addCertificate(cert);
                } catch (CertificateException e) {
                    logger.warn("Failed to load certificate <{}> - {}", assetPath, e.getMessage());
                }
                in.close();
            } catch (IOException e) {
                logger.warn("Failed to load assets <{}> - {}", assetPath, e.getMessage());
            }
            return this;
        }

        public TrustBuilder addAssetDir(String assetDir) {
            try {
                for (String assetPath : assetManager.list(assetDir)) {
                    // Entries are joined to the folder path with "/" and loaded one by one, so a
                    // file that is not a certificate is logged and skipped without stopping the
                    // rest.
                    addAsset(assetDir + "/" + assetPath);
                }
            } catch (IOException e) {
                logger.warn("Failed to load asset dir <{}> - {}", assetDir, e.getMessage());
            } catch (NullPointerException e) {
                // no asset dir
            }
            return this;
        }

        public TrustBuilder addCertificate(Certificate cert) {
            // Null is ignored; duplicates are kept.
            if (cert != null) certificates.add(cert);
            return this;
        }

        public TrustBuilder addPackageSigners(String packageName) {
            try {
                // All signers of that package are added, so the verifier accepts any package
                // sharing one of them.
                Certificate[] signers = loadSignerCertificates(packageManager, certificateFactory, packageName);
                for (Certificate cert : signers) {
                    addCertificate(cert);
                }
            } catch (PackageManager.NameNotFoundException e) {
                logger.warn("Package {} not found - {}", packageName, e.getMessage());
            } catch (CertificateException e) {
                logger.warn("Package {} get signature failed - {}", packageName, e.getMessage());
            }
            return this;
        }

        public PackageSignatureVerifier build() {
            // toArray takes a snapshot, so certificates added to the builder afterwards do not
            // reach this verifier.
            return new PackageSignatureVerifier(packageManager, certificates.toArray(new Certificate[0]), certificateFactory);
        }
    }
}
