/*
 * Binds a layout whose root is a ScrollView holding two EditText fields and a TextView, found by
 * ID beneath the root. bind looks them up in the order firstInput, statusText, secondInput and
 * stops at the first one that is missing. The inflate overloads create the view from the
 * scrollView resource and then run bind, so a layout lacking any of the three fails at inflation
 * time.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galsario.streamer.AppResources;

public final class ScrollViewBinding implements ViewBinding {
    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final EditText firstInput;

    @NonNull
    public final TextView statusText;

    @NonNull
    public final EditText secondInput;

    private ScrollViewBinding(@NonNull ScrollView rootView, @NonNull EditText firstInput,
                              @NonNull TextView statusText, @NonNull EditText secondInput) {
        this.rootView = rootView;
        this.firstInput = firstInput;
        this.statusText = statusText;
        this.secondInput = secondInput;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ScrollViewBinding bind(@NonNull View rootView) {
        // id always holds the ID last looked up, so when a lookup returns null the message after
        // the checks names that view; for example, if statusText is absent, secondInput is never
        // searched and the error names statusText.
        int id = AppResources.Ids.firstInput;
        EditText firstInput = ViewBindings.findChildViewById(rootView, id);
        if (firstInput != null) {
            id = AppResources.Ids.statusText;
            TextView statusText = ViewBindings.findChildViewById(rootView, id);
            if (statusText != null) {
                id = AppResources.Ids.secondInput;
                EditText secondInput = ViewBindings.findChildViewById(rootView, id);
                if (secondInput != null) {
                    // The root is cast only after all three children are found, so a root of the
                    // wrong type surfaces as ClassCastException rather than as the missing-view
                    // error.
                    return new ScrollViewBinding((ScrollView) rootView, firstInput, statusText, secondInput);
                }
            }
        }
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    @NonNull
    public static ScrollViewBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScrollViewBinding inflate(@NonNull LayoutInflater inflater,
                                            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(AppResources.Layouts.scrollView, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
