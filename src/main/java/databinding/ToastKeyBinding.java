package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.o0_2;
import androidx.annotation.q0_2;

import h1.ViewBinding;
import h1.ViewBindings;
import k5.R;

/**
 * View binding for R.layout.toast_key. The root LinearLayout is also exposed as toastLayout.
 */
public final class ToastKeyBinding implements ViewBinding {
  @o0_2
  private final LinearLayout rootView;

  @o0_2
  public final TextView keyDescription;

  @o0_2
  public final ImageView keyIcon;

  @o0_2
  public final LinearLayout toastLayout;

  private ToastKeyBinding(@o0_2 LinearLayout rootView, @o0_2 TextView toastKeyDescription,
      @o0_2 ImageView toastKeyIcon, @o0_2 LinearLayout toastLayout) {
    this.rootView = rootView;
    this.keyDescription = toastKeyDescription;
    this.keyIcon = toastKeyIcon;
    this.toastLayout = toastLayout;
  }

  @Override
  @o0_2
  public LinearLayout getRoot() {
    return rootView;
  }

  @o0_2
  public static ToastKeyBinding inflate(@o0_2 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @o0_2
  public static ToastKeyBinding inflate(@o0_2 LayoutInflater inflater, @q0_2 ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated without attaching and added to the parent afterwards, so bind
    // receives the layout's own root rather than the parent. Passing attachToParent true with a
    // null parent fails at addView.
    View root = inflater.inflate(R.layout.toast_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @o0_2
  public static ToastKeyBinding bind(@o0_2 View rootView) {
    // Each lookup records its id so a missing view can be named in the exception.
    int id;
    missingId: {
      id = R.id.toast_key_description;
      TextView toastKeyDescription = (TextView) ViewBindings.findChildViewById(rootView, id);
      if (toastKeyDescription == null) {
        break missingId;
      }

      id = R.id.toast_key_icon;
      ImageView toastKeyIcon = (ImageView) ViewBindings.findChildViewById(rootView, id);
      if (toastKeyIcon == null) {
        break missingId;
      }

      // The root itself serves as the toast layout. A root that is not a LinearLayout fails here
      // with ClassCastException.
      LinearLayout toastLayout = (LinearLayout) rootView;

      return new ToastKeyBinding((LinearLayout) rootView, toastKeyDescription, toastKeyIcon, toastLayout);
    }
    // Reached only through a break, so id holds the first lookup that returned null. Later lookups
    // are not tried.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
