/*
 * Binds the toast_key layout: a LinearLayout root holding a description text view and an icon
 * image view. inflate creates the layout and passes its root to bind. bind finds the two children
 * by id and throws, naming the first one absent. The toastLayout field is the root itself rather
 * than a separate child, so it and getRoot return the same view.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import k5.R;

public final class ToastKeyBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView keyDescription;

  @NonNull
  public final ImageView keyIcon;

  @NonNull
  public final LinearLayout toastLayout;

  /**
   * The parameter names differ from the fields they fill: toastKeyDescription goes to
   * keyDescription and toastKeyIcon goes to keyIcon.
   */
  private ToastKeyBinding(@NonNull LinearLayout rootView, @NonNull TextView toastKeyDescription,
      @NonNull ImageView toastKeyIcon, @NonNull LinearLayout toastLayout) {
    this.rootView = rootView;
    this.keyDescription = toastKeyDescription;
    this.keyIcon = toastKeyIcon;
    this.toastLayout = toastLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ToastKeyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ToastKeyBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.toast_key, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ToastKeyBinding bind(@NonNull View rootView) {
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

      // No lookup is done for toastLayout: the root is reused, so this step cannot fail and sets
      // no id.
      LinearLayout toastLayout = (LinearLayout) rootView;

      return new ToastKeyBinding((LinearLayout) rootView, toastKeyDescription, toastKeyIcon, toastLayout);
    }
    // Reached only by a break; id then holds whichever of the description or icon ids was not
    // found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
