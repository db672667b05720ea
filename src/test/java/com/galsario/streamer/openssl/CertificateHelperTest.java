package com.galsario.streamer.openssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.galsario.stubs.openssl.ShadowX509Store;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowX509Store.class)
public class CertificateHelperTest {
    public static final String SIGNER_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBljCCATugAwIBAgIUPJb70z3wbBFEGBcEM24EN4zrLKowCgYIKoZIzj0EAwIw\n"
            + "HzEdMBsGA1UEAwwUU3RyZWFtZXIgVGVzdCBTaWduZXIwIBcNMjYxMjE0MjEwOTI0\n"
            + "WhgPMjEyNjExMjAyMTA5MjRaMB8xHTAbBgNVBAMMFFN0cmVhbWVyIFRlc3QgU2ln\n"
            + "bmVyMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEtXeH3iT2WhZTejS+7n/yTXMA\n"
            + "X//BaRKdROS8UuCfBx4PeqQzYux6mdv0kt1w2t8L5KyEw5TairsC+idBQR+g8KNT\n"
            + "MFEwHQYDVR0OBBYEFJwP7JEE+VHuIBlMjeDxwZXztX/JMB8GA1UdIwQYMBaAFJwP\n"
            + "7JEE+VHuIBlMjeDxwZXztX/JMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwID\n"
            + "SQAwRgIhAM52EOCieqxl1V6CMFMN3FfAwWgsls9BpZmaxZo3PVUuAiEA7m2ge8QS\n"
            + "EgiUy6RMg4flisYRef95UmnBgztcbyKi22o=\n"
            + "-----END CERTIFICATE-----\n";
    public static final String OTHER_PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBhTCCASugAwIBAgIUaYp9nnnL1XqdteCK9EpHEV2M7b0wCgYIKoZIzj0EAwIw\n"
            + "FzEVMBMGA1UEAwwMT3RoZXIgU2lnbmVyMCAXDTI2MTIxNDIxMDkyNFoYDzIxMjYx\n"
            + "MTIwMjEwOTI0WjAXMRUwEwYDVQQDDAxPdGhlciBTaWduZXIwWTATBgcqhkjOPQIB\n"
            + "BggqhkjOPQMBBwNCAASUN4a2AM15jhAw05Vbe4hTN2ISCoc1QUWBbGVFwYT1dD/u\n"
            + "mdcxEG35igv2ArCkw/83F6VXXFSrpzxidHXO8Fm9o1MwUTAdBgNVHQ4EFgQUJwP4\n"
            + "r2ifaVW3QpVRDBr9McXRg5AwHwYDVR0jBBgwFoAUJwP4r2ifaVW3QpVRDBr9McXR\n"
            + "g5AwDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiAota79uuXNSJrv\n"
            + "NeXA7szM/hoLXEB5fMWFu8EkkpSmiwIhAN7CzI1knee1s2/6XUWnSEmtowTRF0zr\n"
            + "3oRRg/ICYYIl\n"
            + "-----END CERTIFICATE-----\n";

    public static X509Certificate certificate(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
    }

    @Test
    public void buildStoreCopiesEveryCertificateEntry() throws Exception {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("signer", certificate(SIGNER_PEM));
        keyStore.setCertificateEntry("other", certificate(OTHER_PEM));

        final X509Store store = CertificateHelper.buildStore(keyStore);

        assertNotEquals(0, store.getNativeHandle());
        assertEquals(2, ShadowX509Store.getCertificates(store.getNativeHandle()).size());
        assertEquals(0, ShadowX509Store.getCertificates(new X509Store().getNativeHandle()).size());
    }
}
