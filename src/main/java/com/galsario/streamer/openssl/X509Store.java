package com.galsario.streamer.openssl;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

/**
 * Trust store of the native TLS: an OpenSSL certificate store held by the native engine
 * (streamer-jni, loaded by StreamerGlobal). The handle goes to the engine at initialize.
 */
public class X509Store {
    private final long nativeHandle;

    public X509Store() {
        nativeHandle = nativeCreate();
    }

    /**
     * Adds the certificate in DER form; false when the store rejects it.
     */
    public boolean add(X509Certificate certificate) throws CertificateEncodingException {
        return nativeAdd(nativeHandle, certificate.getEncoded());
    }

    public long getNativeHandle() {
        return nativeHandle;
    }

    private static native long nativeCreate();

    private static native boolean nativeAdd(long handle, byte[] der);
}
