/*
 * Shows a dialog about an SSL certificate problem: an error message, an optional expandable
 * details panel with a spinner over the certificate chain, and a configurable title and buttons.
 * Callers fill an SslCertParams builder and call create(), which stores the params as a
 * Serializable in the fragment arguments; onCreate and onCreateDialog read them back through
 * getParams. onCreateDialog inflates the detail layout, binds it, then builds an AlertDialog whose
 * button clicks arrive at onClick and go to the listeners set through the setters. Those listeners
 * are plain fields and are not stored in the arguments.
 */
package com.galsario.streamer.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Paint;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import databinding.CertDetailBinding;
import res.ByteUnits;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SslCertDialog extends DialogFragment implements DialogInterface.OnClickListener {
    private final Logger LOG = LoggerFactory.getLogger("ST-SSLCertAlertDialog");
    public static final String SSL_CERT_TAG = "DIALOG_SSL_CERT_TAG";
    private static final String DATA_KEY = "DATA";

    /**
     * Assigned in onCreateDialog; bindViews, setupChainSpinner and showCertificate all write
     * through it, so they must run only after that assignment.
     */
    private CertDetailBinding binding;
    private DialogInterface.OnClickListener positiveListener;
    private DialogInterface.OnClickListener negativeListener;

    /**
     * After the message and a newline, appends one block per certificate with serial, subject,
     * issuer and validity range, separated by dashed lines and with no newline after the last
     * block; a null or empty array returns the message unchanged.
     */
    private static String buildChainText(String message, X509Certificate[] x509Certificates) {
        if (x509Certificates == null
                || x509Certificates.length == 0) {
            return message;
        }

        StringBuilder builder = new StringBuilder(message);
        builder.append("\n");

        for (int i = 0; i < x509Certificates.length; i++) {
            builder.append("------------");
            builder.append("\n");
            builder.append("Serial:  ");
            builder.append(x509Certificates[i].getSerialNumber());
            builder.append("\n");
            builder.append("Subject: ");
            builder.append(x509Certificates[i].getSubjectX500Principal().getName());
            builder.append("\n");
            builder.append("Issuer:  ");
            builder.append(x509Certificates[i].getIssuerX500Principal().getName());
            builder.append("\n");
            builder.append("Validation: [ ");
            builder.append(x509Certificates[i].getNotBefore());
            builder.append(" - ");
            builder.append(x509Certificates[i].getNotAfter());
            builder.append(" ]");
            if (i < x509Certificates.length - 1) {
                builder.append("\n");
            }
        }
        return builder.toString();
    }

    /**
     * Formats each byte as two uppercase hex digits with the delimiter only between bytes, so
     * {0x0A, 0xFF} with ':' gives "0A:FF" and an empty array gives an empty string; %X treats a
     * negative byte as unsigned, so -1 prints as FF.
     */
    private static String toHexString(final byte[] bytes, final char delimiter) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            builder.append(String.format("%02X", bytes[i]));
            if (i != bytes.length - 1) {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

    /**
     * Builder for dialog options; every setter returns this for chaining. For the title and both
     * buttons, onCreateDialog prefers a non-null text over the resource id, and an id of 0 counts
     * as unset.
     */
    public static class SslCertParams implements Serializable {
        @StringRes
        private int titleRes;
        private String title;
        @StringRes
        private int messageRes;
        private String message;
        private boolean hideDetails;
        private boolean expandOnOpen;
        private X509Certificate[] certificates;
        private boolean cancelable;
        private boolean canceledOnTouchOutside;
        @StringRes
        private int positiveRes;
        private String positiveText;
        @StringRes
        private int negativeRes;
        private String negativeText;

        public SslCertParams setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public SslCertParams setCanceledOnTouchOutside(boolean canceledOnTouchOutside) {
            this.canceledOnTouchOutside = canceledOnTouchOutside;
            return this;
        }

        public SslCertParams setCertificates(X509Certificate[] certificates) {
            this.certificates = certificates;
            return this;
        }

        /**
         * Only the params travel in the arguments bundle; click listeners must be attached to the
         * returned dialog with setPositiveListener and setNegativeListener.
         */
        public SslCertDialog create() {
            SslCertDialog certAlertDialog = new SslCertDialog();
            Bundle bundle = new Bundle();
            bundle.putSerializable(DATA_KEY, this);
            certAlertDialog.setArguments(bundle);
            return certAlertDialog;
        }

        public SslCertParams setHideDetails(boolean hideDetails) {
            this.hideDetails = hideDetails;
            return this;
        }

        public SslCertParams setMessageRes(@StringRes int messageRes) {
            this.messageRes = messageRes;
            return this;
        }

        public SslCertParams setMessage(String message) {
            this.message = message;
            return this;
        }

        public SslCertParams setPositiveRes(@StringRes int positiveRes) {
            this.positiveRes = positiveRes;
            return this;
        }

        public SslCertParams setPositiveText(String positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public SslCertParams setNegativeRes(@StringRes int negativeRes) {
            this.negativeRes = negativeRes;
            return this;
        }

        public SslCertParams setNegativeText(String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        public SslCertParams setExpandOnOpen(boolean expandOnOpen) {
            this.expandOnOpen = expandOnOpen;
            return this;
        }

        public SslCertParams setTitleRes(@StringRes int titleRes) {
            this.titleRes = titleRes;
            return this;
        }

        public SslCertParams setTitle(String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * Returns null when getArguments() yields no bundle or nothing is stored under DATA_KEY.
     */
    @Nullable
    private SslCertParams getParams() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            return (SslCertParams) bundle.getSerializable(DATA_KEY);
        }

        return null;
    }

    /**
     * Hashes the certificate's encoded form with the named digest and renders it as
     * space-separated hex; a null certificate, an encoding error or an unknown algorithm all yield
     * an empty string, so the field shows blank instead of failing.
     */
    private static String computeFingerprint(X509Certificate cert,
                                             String algorithm) {
        if (cert == null) {
            return "";
        } else {
            try {
                final byte[] encoded = cert.getEncoded();
                final MessageDigest digest = MessageDigest.getInstance(algorithm);
                return toHexString(digest.digest(encoded), ' ');
            } catch (CertificateEncodingException | NoSuchAlgorithmException e) {
                return "";
            }
        }
    }

    /**
     * Builds one label per certificate in array order, so a spinner position indexes straight into
     * chains; the label is the subject common name, or the unit name when the common name is
     * empty.
     */
    private void setupChainSpinner(X509Certificate[] chains) {
        List<String> spinnerCerts = new ArrayList<>();
        for (X509Certificate cert : chains) {
            SslCertificate sslCertificate = new SslCertificate(cert);
            if (!TextUtils.isEmpty(sslCertificate.getIssuedTo().getCName())) {
                spinnerCerts.add(sslCertificate.getIssuedTo().getCName());
            } else {
                spinnerCerts.add(sslCertificate.getIssuedTo().getUName());
            }

        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerCerts);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        binding.certSpinner.setAdapter(adapter);

        binding.certSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Each selection replaces all detail fields with the chosen certificate's values.
                X509Certificate cert = chains[position];
                showCertificate(cert);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }

    /**
     * Sets up the message, the details link and the spinner from the params. With no certificates
     * the link is hidden and the method returns before any spinner or detail setup, so the panel
     * can never be opened. Otherwise the first certificate is shown at once, and expandOnOpen
     * applies the same visibility changes as clicking the link.
     */
    private void bindViews(@NonNull View view, @NonNull SslCertParams p) {
        // hideDetails hides only the ignore text; the details link is handled separately below.
        binding.ignoreText.setVisibility(p.hideDetails ? View.GONE : View.VISIBLE);

        // An empty message leaves whatever text the layout already holds.
        if (!TextUtils.isEmpty(p.message)) {
            binding.error.setText(p.message);
        }

        if (p.certificates == null || p.certificates.length == 0) {
            binding.showDetail.setVisibility(View.GONE);
            return;
        }

        binding.showDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                binding.detailLayout.setVisibility(View.VISIBLE);
                binding.certSpinner.setVisibility(View.VISIBLE);
                binding.showDetail.setVisibility(View.GONE);
            }
        });
        // Adds underline to the existing paint flags instead of replacing them.
        binding.showDetail.setPaintFlags(binding.showDetail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        setupChainSpinner(p.certificates);

        showCertificate(p.certificates[0]);
        if (p.expandOnOpen) {
            binding.detailLayout.setVisibility(View.VISIBLE);
            binding.certSpinner.setVisibility(View.VISIBLE);
            binding.showDetail.setVisibility(View.GONE);
        }
    }

    /**
     * Null or empty names become the empty-entry placeholder string, so blank organization fields
     * still show text.
     */
    private static String textOrDefault(final Resources resources, final String string) {
        if (TextUtils.isEmpty(string)) {
            return resources.getString(ByteUnits.ErrorStringResources.empty_entry);
        }
        return string;
    }

    private void showCertificate(@NonNull X509Certificate x509Certificate) {
        SslCertificate sslCertificate = new SslCertificate(x509Certificate);
        SslCertificate.DName issuedTo = sslCertificate.getIssuedTo();
        SslCertificate.DName issuedBy = sslCertificate.getIssuedBy();

        // BigInteger.toByteArray is two's complement, so a serial of 0x80 gives bytes {0x00, 0x80}
        // and shows as "00:80".
        String serialNum = toHexString(x509Certificate.getSerialNumber().toByteArray(), ':');
        // Day, month and AM/PM names follow the device's default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy, hh:mm:ss a", Locale.getDefault());
        String issuedOn = simpleDateFormat.format(sslCertificate.getValidNotBeforeDate());
        String expiresOn = simpleDateFormat.format(sslCertificate.getValidNotAfterDate());
        String fingerprintSHA256 = computeFingerprint(x509Certificate, "SHA256");
        String fingerprintSHA1 = computeFingerprint(x509Certificate, "SHA1");

        // Common names go in as given; only organization and unit fields get the placeholder.
        binding.issuedTo.setText(issuedTo.getCName());
        binding.issuedToOrg.setText(textOrDefault(getResources(), issuedTo.getOName()));
        binding.issuedToOrgUnit.setText(textOrDefault(getResources(), issuedTo.getUName()));
        binding.serialNumber.setText(serialNum);
        binding.issuedBy.setText(issuedBy.getCName());
        binding.issuedByOrg.setText(textOrDefault(getResources(), issuedBy.getOName()));
        binding.issuedByOrgUnit.setText(textOrDefault(getResources(), issuedBy.getUName()));
        binding.issuedOn.setText(issuedOn);
        binding.expiresOn.setText(expiresOn);
        binding.fingerprintSha256.setText(fingerprintSHA256);
        binding.fingerprintSha1.setText(fingerprintSHA1);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied here as well as on the builder; missing params leave the fragment's default
        // cancelable setting.
        final SslCertParams p = getParams();
        if (p != null) {
            setCancelable(p.cancelable);
        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The layout is inflated without a parent; setView on the builder supplies its container.
        final View certDetailView = getActivity().getLayoutInflater().inflate(ByteUnits.LayoutResources.cert_detail, null);
        binding = CertDetailBinding.bind(certDetailView);

        final SslCertParams p = getParams();
        // Missing params are fatal here, unlike in onCreate where they are skipped.
        if (p == null) {
            throw new IllegalArgumentException("SSLCertAlertDialog create with illegal argument");
        }

        bindViews(certDetailView, p);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(certDetailView)
                .setCancelable(p.cancelable);

        // A literal title takes priority; with no text and a resource id of 0 the dialog has no
        // title.
        if (p.title != null) {
            builder.setTitle(p.title);
        } else if (p.titleRes != 0) {
            builder.setTitle(p.titleRes);
        }

        // Buttons are added only when text or a non-zero resource id is given, and both route
        // clicks to this fragment's onClick.
        if (p.positiveText != null) {
            builder.setPositiveButton(p.positiveText, this);
        } else if (p.positiveRes != 0) {
            builder.setPositiveButton(p.positiveRes, this);
        }
        if (p.negativeText != null) {
            builder.setNegativeButton(p.negativeText, this);
        } else if (p.negativeRes != 0) {
            builder.setNegativeButton(p.negativeRes, this);
        }

        final Dialog dialog = builder.create();
        // Applied to the built dialog, separately from setCancelable on the builder.
        dialog.setCanceledOnTouchOutside(p.canceledOnTouchOutside);

        return dialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // Neutral and other button values are ignored, and a button whose listener is unset does
        // nothing beyond the dialog's default dismissal.
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                if (positiveListener != null) {
                    positiveListener.onClick(dialogInterface, which);
                }
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                if (negativeListener != null) {
                    negativeListener.onClick(dialogInterface, which);
                }
                break;
            default:
                break;
        }
    }

    public void setNegativeListener(DialogInterface.OnClickListener onClickListener) {
        negativeListener = onClickListener;
    }

    /**
     * Can be called after create(); only the reference is kept, and each call replaces any earlier
     * listener.
     */
    public void setPositiveListener(DialogInterface.OnClickListener onClickListener) {
        positiveListener = onClickListener;
    }
}
