package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.o0_2;
import androidx.annotation.q0_2;
import androidx.core.widget.NestedScrollView;

import h1.ViewBinding;
import h1.ViewBindings;
import k5.R;

/**
 * View binding for R.layout.cert_detail, with one field per required child plus the LinearLayout
 * root. After bind returns, every field is non-null, because any missing child stops construction
 * before the constructor runs.
 */
public final class CertDetailBinding implements ViewBinding {
  @o0_2
  private final LinearLayout rootView;

  @o0_2
  public final Spinner certSpinner;

  @o0_2
  public final NestedScrollView detailLayout;

  @o0_2
  public final TextView error;

  @o0_2
  public final TextView expiresOn;

  @o0_2
  public final TextView fingerprintSha1;

  @o0_2
  public final TextView fingerprintSha256;

  @o0_2
  public final TextView ignoreText;

  @o0_2
  public final TextView issuedBy;

  @o0_2
  public final TextView issuedByOrg;

  @o0_2
  public final TextView issuedByOrgUnit;

  @o0_2
  public final TextView issuedOn;

  @o0_2
  public final TextView issuedT;

  @o0_2
  public final TextView issuedTo;

  @o0_2
  public final TextView issuedToOrg;

  @o0_2
  public final TextView issuedToOrgUnit;

  @o0_2
  public final TextView serialNumber;

  @o0_2
  public final TextView showDetail;

  private CertDetailBinding(@o0_2 LinearLayout rootView, @o0_2 Spinner certSpinner,
      @o0_2 NestedScrollView detailLayout, @o0_2 TextView error, @o0_2 TextView expiresOn,
      @o0_2 TextView fingerprintSha1, @o0_2 TextView fingerprintSha256, @o0_2 TextView ignoreText,
      @o0_2 TextView issuedBy, @o0_2 TextView issuedByOrg, @o0_2 TextView issuedByOrgUnit,
      @o0_2 TextView issuedOn, @o0_2 TextView issuedT, @o0_2 TextView issuedTo,
      @o0_2 TextView issuedToOrg, @o0_2 TextView issuedToOrgUnit, @o0_2 TextView serialNumber,
      @o0_2 TextView showDetail) {
    this.rootView = rootView;
    this.certSpinner = certSpinner;
    this.detailLayout = detailLayout;
    this.error = error;
    this.expiresOn = expiresOn;
    this.fingerprintSha1 = fingerprintSha1;
    this.fingerprintSha256 = fingerprintSha256;
    this.ignoreText = ignoreText;
    this.issuedBy = issuedBy;
    this.issuedByOrg = issuedByOrg;
    this.issuedByOrgUnit = issuedByOrgUnit;
    this.issuedOn = issuedOn;
    this.issuedT = issuedT;
    this.issuedTo = issuedTo;
    this.issuedToOrg = issuedToOrg;
    this.issuedToOrgUnit = issuedToOrgUnit;
    this.serialNumber = serialNumber;
    this.showDetail = showDetail;
  }

  @Override
  @o0_2
  public LinearLayout getRoot() {
    return rootView;
  }

  @o0_2
  public static CertDetailBinding inflate(@o0_2 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @o0_2
  public static CertDetailBinding inflate(@o0_2 LayoutInflater inflater, @q0_2 ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated without attaching and added afterwards, so bind works on the
    // cert_detail root itself. Passing attachToParent true with a null parent fails at addView.
    View root = inflater.inflate(R.layout.cert_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @o0_2
  public static CertDetailBinding bind(@o0_2 View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Lookups run in a fixed order and stop at the first missing child, so the exception names
    // only that view even if later ones are missing too. Adding a view means adding its lookup
    // here, a final field, and a constructor parameter in the matching position.
    missingId: {
      id = R.id.cert_spinner;
      Spinner certSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (certSpinner == null) {
        break missingId;
      }

      id = R.id.detail_layout;
      // The cast assumes the found view is a NestedScrollView. A view of another type throws
      // ClassCastException, not the missing-view exception.
      NestedScrollView detailLayout = (NestedScrollView) ViewBindings.findChildViewById(rootView, id);
      if (detailLayout == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.expires_on;
      TextView expiresOn = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (expiresOn == null) {
        break missingId;
      }

      id = R.id.fingerprint_sha1;
      TextView fingerprintSha1 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fingerprintSha1 == null) {
        break missingId;
      }

      id = R.id.fingerprint_sha256;
      TextView fingerprintSha256 = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (fingerprintSha256 == null) {
        break missingId;
      }

      id = R.id.ignore_text;
      TextView ignoreText = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (ignoreText == null) {
        break missingId;
      }

      id = R.id.issued_by;
      TextView issuedBy = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (issuedBy == null) {
        break missingId;
      }

      id = R.id.issued_by_org;
      TextView issuedByOrg = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (issuedByOrg == null) {
        break missingId;
      }

      id = R.id.issued_by_org_unit;
      TextView issuedByOrgUnit = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (issuedByOrgUnit == null) {
        break missingId;
      }

      id = R.id.issued_on;
      TextView issuedOn = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (issuedOn == null) {
        break missingId;
      }

      id = R.id.issued_t;
      TextView issuedT = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (issuedT == null) {
        break missingId;
      }

      id = R.id.issued_to;
      TextView issuedTo = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (issuedTo == null) {
        break missingId;
      }

      id = R.id.issued_to_org;
      TextView issuedToOrg = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (issuedToOrg == null) {
        break missingId;
      }

      id = R.id.issued_to_org_unit;
      TextView issuedToOrgUnit = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (issuedToOrgUnit == null) {
        break missingId;
      }

      id = R.id.serial_number;
      TextView serialNumber = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (serialNumber == null) {
        break missingId;
      }

      id = R.id.show_detail;
      TextView showDetail = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (showDetail == null) {
        break missingId;
      }

      // The root is cast rather than looked up, so it must be a LinearLayout. The arguments follow
      // the constructor's parameter order, and fifteen of them are TextViews, so swapping two
      // still compiles but binds the wrong views.
      return new CertDetailBinding((LinearLayout) rootView, certSpinner, detailLayout, error,
          expiresOn, fingerprintSha1, fingerprintSha256, ignoreText, issuedBy, issuedByOrg,
          issuedByOrgUnit, issuedOn, issuedT, issuedTo, issuedToOrg, issuedToOrgUnit, serialNumber,
          showDetail);
    }
    // getResourceName turns the failing id into its package:type/entry name for the message. If
    // the id is not known to these resources, it throws Resources.NotFoundException instead.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
