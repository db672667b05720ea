package com.galsario.streamer.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.galsario.streamer.PortalActivity;
import com.galsario.streamer.R;
import com.galsario.streamer.openssl.CertificateHelperTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class SslCertDialogTest {

    /** The untrusted-certificate dialog shows the certificate's details and hands trust to its listener. */
    @Test
    public void showsCertificateDetailsAndTrustGoesToListener() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(PortalActivity.class).setup().get();
        X509Certificate cert = CertificateHelperTest.certificate(CertificateHelperTest.SIGNER_PEM);
        SslCertDialog dialog = new SslCertDialog.SslCertParams()
                .setMessage("Untrusted").setTitleRes(R.string.untrusted_cert_title)
                .setPositiveRes(R.string.untrusted_cert_positive).setNegativeRes(R.string.untrusted_cert_negative)
                .setCertificates(new X509Certificate[]{cert}).create();
        AtomicInteger trusted = new AtomicInteger();
        dialog.setPositiveListener((dlg, which) -> trusted.incrementAndGet());
        dialog.show(activity.getSupportFragmentManager(), SslCertDialog.SSL_CERT_TAG);
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog shown = dialog.getDialog();
        assertEquals("Untrusted", text(shown, R.id.error));
        assertEquals("Streamer Test Signer", text(shown, R.id.issued_to));
        byte[] sha = MessageDigest.getInstance("SHA256").digest(cert.getEncoded());
        assertEquals(String.format("%02X", sha[0]), text(shown, R.id.fingerprint_sha256).substring(0, 2));
        shown.findViewById(R.id.show_detail).performClick();
        assertEquals(View.VISIBLE, shown.findViewById(R.id.detail_layout).getVisibility());

        ((AlertDialog) shown).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, trusted.get());
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
