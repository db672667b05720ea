/*
 * Wraps a layout whose root is a LinearLayout and exposes no child views, so binding only checks
 * and casts the root. Both inflate overloads build the view from the linearLayout resource and
 * finish through bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galsario.streamer.AppResources;

public final class LinearLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    private LinearLayoutBinding(@NonNull LinearLayout rootView) {
        this.rootView = rootView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearLayoutBinding bind(@NonNull View rootView) {
        // A null root fails here with a message naming rootView; a non-null root that is not a
        // LinearLayout fails the cast below with ClassCastException.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }
        return new LinearLayoutBinding((LinearLayout) rootView);
    }

    @NonNull
    public static LinearLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LinearLayoutBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout params here; attachToParent true needs a non-null parent
        // for addView.
        View root = inflater.inflate(AppResources.Layouts.linearLayout, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
