package signature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.util.Base64;

import com.galsario.utils.permission.PackageSignatureVerifier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSigningInfo;

import java.security.cert.Certificate;

@RunWith(RobolectricTestRunner.class)
public class PackageSignaturesTest {
    /** Self-signed test certificates (DER, base64). */
    private static final String PLATFORM_CERT =
            "MIICHDCCAYWgAwIBAgIUW+Brw9ZljW3Pa25InK1y9s1Ard0wDQYJKoZIhvcNAQELBQAwHzEdMBsGA1UEAwwUcGxhdGZvcm0g"
            + "dGVzdCBzaWduZXIwIBcNMjYxMjE0MjEwOTA5WhgPMjEyNjExMjAyMTA5MDlaMB8xHTAbBgNVBAMMFHBsYXRmb3JtIHRlc3Qg"
            + "c2lnbmVyMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDCwO2dnBarzY3r6RfkZZ6vhA4GMF1qXan3Jgst2iYbLul364cZ"
            + "GWao4SqR8LvyfYwV537qweCNzaH19Wc19xq1bx0uPln8cYZaZrbzGhjDSonNELZRp5kb7TAdUEtK2Uz42MapIzwsWYjbDzph"
            + "oCp/zUDBCGKLrBokbM5IiFfQDQIDAQABo1MwUTAdBgNVHQ4EFgQUh5/8AvjUiirlVYktvE+7nl8nhJUwHwYDVR0jBBgwFoAU"
            + "h5/8AvjUiirlVYktvE+7nl8nhJUwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOBgQBDpqGXeOHR04NgSSTqcl84"
            + "BPMeyFWm4MChvfVRkeuaivBrXpdxAQ6eTB1YHgCKwyZktnjDqdokrGgSzMuoAqQBGRcSgGFKyvd23qdUNgaLNWjBOefGLzUS"
            + "IRZZVkXPHAQEY3pUR//kxGD5sty0d7nkHDn+4/Lx91RbVzXg5cdtnA==";
    private static final String OTHER_CERT =
            "MIICFjCCAX+gAwIBAgIUJavaYdayzCjLrgb+J2Gn1fXKGHgwDQYJKoZIhvcNAQELBQAwHDEaMBgGA1UEAwwRb3RoZXIgdGVz"
            + "dCBzaWduZXIwIBcNMjYxMjE0MjEwOTA5WhgPMjEyNjExMjAyMTA5MDlaMBwxGjAYBgNVBAMMEW90aGVyIHRlc3Qgc2lnbmVy"
            + "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCub0fNHV8cFfRu+JW6KTB+jW/1COgiXtuU9fJL8LJ3svUIwPrBXbq/tR2g"
            + "gHBE54Wy01DRoSbmTkhgmxIHL9w5oq0AyXQpiTZrtXG9vhmcF3fLvKvqFpxZQYKDB3xjS7lghJTBlK5YGmZ7hw55LIj8pPjQ"
            + "nRDMaiXOE4swLMkguwIDAQABo1MwUTAdBgNVHQ4EFgQU52iPegA8HJbwGdZpBxoeLskWnsEwHwYDVR0jBBgwFoAU52iPegA8"
            + "HJbwGdZpBxoeLskWnsEwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOBgQBxiQ8JbRi7fh5o7Y5HxKNIStHy48dg"
            + "ef4y4v9/zQBA6vF9cXyrGYH3gGsG6/HhwLbU37PAQ1jQpjKeXnfdBZ0eOxVVDCiwB4pyJbVtiiklLZbLpgE29m7zpEPeZIxN"
            + "iClK99Tu+LJB5cBwL4k+LEx1u8cUbG76+3qYf5nkALJfWQ==";

    private final Application app = RuntimeEnvironment.getApplication();

    private void sign(String packageName, String cert) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signingInfo = new SigningInfo();
        ShadowSigningInfo signingInfo = Shadow.extract(info.signingInfo);
        signingInfo.setSignatures(new Signature[]{new Signature(Base64.decode(cert, Base64.DEFAULT))});
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void signerCertificateAndItsFingerprintAreRead() throws Exception {
        sign("android", PLATFORM_CERT);
        PackageSignatures signatures = new PackageSignatures(app);

        Certificate[] certificates = signatures.getCertificates("android");

        assertEquals(1, certificates.length);
        assertEquals("AACDD730CA66895FF41900D7EB6F673702F62C88CA8BAD0049B2BC3581C9B50C",
                Digests.sha256(certificates[0].getEncoded()));
        assertNull(signatures.getSignatures("com.example.missing"));
    }

    @Test
    public void callerIsTrustedOnlyWhenSignedLikeThePlatform() throws Exception {
        sign("android", PLATFORM_CERT);
        sign(app.getPackageName(), PLATFORM_CERT);
        PackageSignatureVerifier verifier = new PackageSignatureVerifier.TrustBuilder(app)
                .addPackageSigners("android")
                .build();

        verifier.checkCallingPackage();

        sign(app.getPackageName(), OTHER_CERT);
        assertThrows(SecurityException.class, verifier::checkCallingPackage);
    }
}
