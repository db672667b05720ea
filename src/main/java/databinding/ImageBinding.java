package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.o0_2;
import androidx.annotation.q0_2;

import h1.ViewBinding;
import k5.R;

/**
 * Binding for R.layout.image. Its root is the ImageView itself, so there are no child lookups.
 */
public final class ImageBinding implements ViewBinding {
  @o0_2
  private final ImageView rootView;

  private ImageBinding(@o0_2 ImageView rootView) {
    this.rootView = rootView;
  }

  @Override
  @o0_2
  public ImageView getRoot() {
    return rootView;
  }

  @o0_2
  public static ImageBinding inflate(@o0_2 LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @o0_2
  public static ImageBinding inflate(@o0_2 LayoutInflater inflater, @q0_2 ViewGroup parent,
      boolean attachToParent) {
    // The layout is inflated unattached and added afterwards, so bind receives the ImageView
    // itself, never the parent.
    View root = inflater.inflate(R.layout.image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @o0_2
  public static ImageBinding bind(@o0_2 View rootView) {
    // A null root fails here with the message rootView. A root of another type fails with
    // ClassCastException at the cast below.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ImageBinding((ImageView) rootView);
  }
}
