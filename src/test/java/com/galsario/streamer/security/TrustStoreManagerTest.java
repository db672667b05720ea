package com.galsario.streamer.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galsario.streamer.openssl.CertificateHelperTest;

import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrustStoreManagerTest {

    @Test
    public void trustedServerCertificateIsKeptInTheStoreFileUnderItsHost() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        X509Certificate cert = CertificateHelperTest.certificate(CertificateHelperTest.SIGNER_PEM);
        String alias = TrustStoreManager.getAliasFromUrl("srs.example.com:8443/path");
        assertEquals("srs.example.com", alias);

        new TrustStoreManager(new TrustStoreManager.TrustedStoreConfig(context, "pw"))
                .addTrustedCertificate(alias, new X509Certificate[]{cert}).save();

        TrustStoreManager reloaded = new TrustStoreManager(new TrustStoreManager.TrustedStoreConfig(context, "pw"));
        assertTrue(reloaded.containsAlias(alias));
        assertEquals(cert, reloaded.getKeyStore().getCertificate(alias));
        assertEquals(1, reloaded.getTrustManagers().length);

        reloaded.removeTrustedCertificate(alias).save();
        assertFalse(new TrustStoreManager(new TrustStoreManager.TrustedStoreConfig(context, "pw")).containsAlias(alias));
        assertFalse(reloaded.containsAlias(null));
    }
}
