/*
 * Stand-in for the OpenSSL certificate store in the native streamer-jni library (the natives of
 * {@link X509Store}). Each store is a list of parsed certificates under a handle; a DER blob that
 * does not parse as X.509 is rejected, and a certificate already held is kept once.
 * Register with {@code @Config(shadows = ShadowX509Store.class)}.
 */
package com.galsario.stubs.openssl;

import com.galsario.streamer.openssl.X509Store;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

@Implements(X509Store.class)
public class ShadowX509Store {
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, List<X509Certificate>> stores = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeCreate() {
        final long handle = nextHandle.getAndIncrement();
        stores.put(handle, new CopyOnWriteArrayList<>());
        return handle;
    }

    @Implementation
    protected static boolean nativeAdd(long handle, byte[] der) {
        final List<X509Certificate> store = stores.get(handle);
        if (store == null || der == null) {
            return false;
        }
        final X509Certificate certificate;
        try {
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
        } catch (CertificateException e) {
            return false;
        }
        if (!store.contains(certificate)) {
            store.add(certificate);
        }
        return true;
    }

    /** The certificates the native side holds for the handle (empty for an unknown handle). */
    public static List<X509Certificate> getCertificates(long handle) {
        final List<X509Certificate> store = stores.get(handle);
        return store == null ? new ArrayList<>() : new ArrayList<>(store);
    }
}
