/*
 * Binds the inflated button-and-text linear layout, exposing its two buttons and two text views as
 * final fields. Callers inflate through either inflate overload or pass an existing root to bind;
 * both paths end in bind, which resolves the four children by id and returns a binding only when
 * none is missing, throwing otherwise.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galsario.streamer.AppResources;

public final class ButtonTextBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button firstButton;

    @NonNull
    public final Button secondButton;

    @NonNull
    public final TextView firstTextView;

    @NonNull
    public final TextView secondTextView;

    private ButtonTextBinding(@NonNull LinearLayout rootView, @NonNull Button firstButton,
            @NonNull Button secondButton, @NonNull TextView firstTextView,
            @NonNull TextView secondTextView) {
        this.rootView = rootView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.firstTextView = firstTextView;
        this.secondTextView = secondTextView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ButtonTextBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with a null parent and no attach, leaving placement entirely to the caller.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ButtonTextBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attach is always false in this call; attaching, when requested, happens through addView
        // afterwards, which needs a non-null parent.
        View root = inflater.inflate(AppResources.Layouts.buttonText, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ButtonTextBinding bind(@NonNull View rootView) {
        int id;
        // Each null lookup jumps past the constructor to the error path; lookups run in the order
        // below, so with several views missing only the first, such as the first button, is named.
        missingId: {
            id = AppResources.Ids.buttonTextFirstButton;
            Button firstButton = ViewBindings.findChildViewById(rootView, id);
            if (firstButton == null) {
                break missingId;
            }

            id = AppResources.Ids.buttonTextSecondButton;
            Button secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton == null) {
                break missingId;
            }

            id = AppResources.Ids.buttonTextFirstTextView;
            TextView firstTextView = ViewBindings.findChildViewById(rootView, id);
            if (firstTextView == null) {
                break missingId;
            }

            id = AppResources.Ids.buttonTextSecondTextView;
            TextView secondTextView = ViewBindings.findChildViewById(rootView, id);
            if (secondTextView == null) {
                break missingId;
            }

            // Reached only when all four lookups returned views; the root is cast to LinearLayout,
            // which throws ClassCastException for any other root type.
            return new ButtonTextBinding((LinearLayout) rootView, firstButton, secondButton,
                    firstTextView, secondTextView);
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
