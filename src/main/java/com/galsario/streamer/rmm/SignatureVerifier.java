/*
 * Produces and checks SHA256withRSA signatures over a package name followed by its certificate
 * bytes. VerifierBuilder turns X.509-encoded public-key bytes into a PublicKey and builds a
 * SignatureVerifier. SignerBuilder takes a PKCS#8 private key and signs the same data in the same
 * order, so its output verifies against the matching public key. Key parsing throws checked
 * exceptions, while signing and verifying report failure through their return values instead.
 */
package com.galsario.streamer.rmm;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Verifies an RSA signature over a package name and its signing certificate.
 */
public class SignatureVerifier {

    final private String pkgName;
    final private byte[] pkgCert;
    final private PublicKey publicKey;

    /**
     * The third argument is the package's certificate bytes, stored as pkgCert, not a signature.
     */
    public SignatureVerifier(PublicKey publicKey, String pkgName, byte[] signature) {
        this.publicKey = publicKey;
        this.pkgName = pkgName;
        this.pkgCert = signature;
    }

    /**
     * Takes the signature to check; any exception, such as a missing key or a null name or
     * certificate, yields false rather than an error.
     */
    public boolean verify(byte[] key) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initVerify(publicKey);

            // The name is encoded with the platform default charset, and the name-then-certificate
            // order must match SignerBuilder.sign for verification to pass.
            signature.update(pkgName.getBytes());
            signature.update(pkgCert);
            return signature.verify(key);
        } catch (Exception e) {
            return false;
        }
    }

    public static class VerifierBuilder {
        private String pkgName;
        private byte[] pkgCert;
        private PublicKey publicKey;

        public SignatureVerifier build() {
            return new SignatureVerifier(publicKey, pkgName, pkgCert);
        }

        public VerifierBuilder withPkgName(String pkgName) {
            this.pkgName = pkgName;
            return this;
        }

        public VerifierBuilder withPkgCert(byte[] cert) {
            this.pkgCert = cert;
            return this;
        }

        /**
         * Throws on malformed key bytes; if build is called without this step, the verifier's key
         * is null and verify returns false.
         */
        public VerifierBuilder withPublicKey(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            this.publicKey = factory.generatePublic(new X509EncodedKeySpec(key));
            return this;
        }
    }

    public static class SignerBuilder {
        private String pkgName;
        private byte[] pkgCert;
        private PrivateKey privateKey;

        public SignerBuilder withPkgName(String pkgName) {
            this.pkgName = pkgName;
            return this;
        }

        public SignerBuilder withPkgCert(byte[] cert) {
            this.pkgCert = cert;
            return this;
        }

        public SignerBuilder withPkcs8Key(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
            KeyFactory factory = KeyFactory.getInstance("RSA");
            this.privateKey = factory.generatePrivate(new PKCS8EncodedKeySpec(key));
            return this;
        }

        /**
         * Returns null on any failure, for example when withPkcs8Key was never called or the name
         * or certificate is unset.
         */
        public byte[] sign() {
            try {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(privateKey);

                signature.update(pkgName.getBytes());
                signature.update(pkgCert);
                return signature.sign();
            } catch (Exception e) {
                return null;
            }
        }
    }
}
