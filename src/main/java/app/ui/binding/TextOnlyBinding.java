/*
 * Wraps a layout whose root is itself a text view, so there are no children to look up and both
 * fields refer to the same view.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.galsario.streamer.AppResources;

public final class TextOnlyBinding implements ViewBinding {
    @NonNull
    private final TextView rootView;

    @NonNull
    public final TextView textView;

    private TextOnlyBinding(@NonNull TextView rootView, @NonNull TextView textView) {
        this.rootView = rootView;
        this.textView = textView;
    }

    @Override
    @NonNull
    public TextView getRoot() {
        return rootView;
    }

    @NonNull
    public static TextOnlyBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TextOnlyBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching, when requested, happens in addView below and needs a non-null parent.
        View root = inflater.inflate(AppResources.Layouts.textOnly, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TextOnlyBinding bind(@NonNull View rootView) {
        // Casting null succeeds silently, so without this check a binding holding null views would
        // be built.
        if (rootView == null) {
            throw new NullPointerException("rootView");
        }

        // A root that is not a TextView throws ClassCastException here.
        TextView textView = (TextView) rootView;

        // The same view is passed twice, making getRoot and textView return one object.
        return new TextOnlyBinding((TextView) rootView, textView);
    }
}
