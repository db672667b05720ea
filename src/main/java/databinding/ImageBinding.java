/*
 * Wraps the image layout, whose root is itself an ImageView with no children to look up. inflate
 * builds the layout and passes its root to bind, which only checks for null and casts.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import k5.R;

public final class ImageBinding implements ViewBinding {
  @NonNull
  private final ImageView rootView;

  private ImageBinding(@NonNull ImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ImageView getRoot() {
    return rootView;
  }

  @NonNull
  public static ImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ImageBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // Inflated detached and then attached by hand, so that bind receives the ImageView root and
    // not the parent.
    View root = inflater.inflate(R.layout.image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ImageBinding bind(@NonNull View rootView) {
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    // Throws ClassCastException if the given view is not an ImageView.
    return new ImageBinding((ImageView) rootView);
  }
}
