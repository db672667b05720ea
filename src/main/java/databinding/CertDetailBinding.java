/*
 * Holds typed references to the views of the cert_detail layout: a spinner, a scrolling detail
 * area, and text views named for issuer, subject, dates, serial number and SHA-1 and SHA-256
 * fingerprints. inflate builds the layout and hands its root to bind. bind looks up every child by
 * id and fails fast with the resource name of the first one absent. The root itself must be a
 * LinearLayout because bind casts it.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import k5.R;

/**
 * Every public field is set once a binding exists, because bind calls the constructor only after
 * every lookup has succeeded.
 */
public final class CertDetailBinding implements ViewBinding {
  /**
   * Kept private and exposed only through getRoot, as the ViewBinding interface requires.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Spinner certSpinner;

  @NonNull
  public final NestedScrollView detailLayout;

  @NonNull
  public final TextView error;

  @NonNull
  public final TextView expiresOn;

  @NonNull
  public final TextView fingerprintSha1;

  @NonNull
  public final TextView fingerprintSha256;

  @NonNull
  public final TextView ignoreText;

  @NonNull
  public final TextView issuedBy;

  @NonNull
  public final TextView issuedByOrg;

  @NonNull
  public final TextView issuedByOrgUnit;

  @NonNull
  public final TextView issuedOn;

  @NonNull
  public final TextView issuedT;

  @NonNull
  public final TextView issuedTo;

  @NonNull
  public final TextView issuedToOrg;

  @NonNull
  public final TextView issuedToOrgUnit;

  @NonNull
  public final TextView serialNumber;

  @NonNull
  public final TextView showDetail;

  /**
   * Private so that only bind creates instances; it just stores the views it is given.
   */
  private CertDetailBinding(@NonNull LinearLayout rootView, @NonNull Spinner certSpinner,
      @NonNull NestedScrollView detailLayout, @NonNull TextView error, @NonNull TextView expiresOn,
      @NonNull TextView fingerprintSha1, @NonNull TextView fingerprintSha256, @NonNull TextView ignoreText,
      @NonNull TextView issuedBy, @NonNull TextView issuedByOrg, @NonNull TextView issuedByOrgUnit,
      @NonNull TextView issuedOn, @NonNull TextView issuedT, @NonNull TextView issuedTo,
      @NonNull TextView issuedToOrg, @NonNull TextView issuedToOrgUnit, @NonNull TextView serialNumber,
      @NonNull TextView showDetail) {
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

  /**
   * Returns the LinearLayout root that bind received, not one of its children.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater does not apply the root's layout_* attributes, and the view
   * stays detached.
   */
  @NonNull
  public static CertDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CertDetailBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Passes false here so that inflate returns the layout's own root rather than the parent;
    // attaching is done by hand below.
    View root = inflater.inflate(R.layout.cert_detail, parent, false);
    if (attachToParent) {
      // Asking to attach requires a non-null parent.
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the children in a fixed order, so when several are missing the exception names only
   * the first one.
   */
  @NonNull
  public static CertDetailBinding bind(@NonNull View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    // Leaving this labeled block by break is the only way to reach the throw below; a full pass
    // returns from inside it.
    missingId: {
      id = R.id.cert_spinner;
      // findChildViewById searches below rootView. If a view with this id has another type, the
      // cast throws ClassCastException rather than the NullPointerException below.
      Spinner certSpinner = (Spinner) ViewBindings.findChildViewById(rootView, id);
      if (certSpinner == null) {
        break missingId;
      }

      // The remaining views follow the same steps: set id, look up, break on null.
      id = R.id.detail_layout;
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

      // The root is cast to LinearLayout only here, so a root of another type fails only after
      // every child has been found.
      return new CertDetailBinding((LinearLayout) rootView, certSpinner, detailLayout, error,
          expiresOn, fingerprintSha1, fingerprintSha256, ignoreText, issuedBy, issuedByOrg,
          issuedByOrgUnit, issuedOn, issuedT, issuedTo, issuedToOrg, issuedToOrgUnit, serialNumber,
          showDetail);
    }
    // getResourceName turns the numeric id into a package:type/entry name, so a missing
    // detail_layout is reported as a name ending in id/detail_layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
