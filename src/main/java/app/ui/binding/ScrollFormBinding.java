/*
 * Binds a nested scroll view holding a form with two input layouts and their edit texts, two text
 * views, an image view and a button. Bind casts the root once and uses it both as the root and as
 * the scroll view field, then finds the eight remaining children by id, throwing with the first
 * missing id's resource name. Both inflate overloads end in bind, so every path either yields a
 * complete binding or throws.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputLayout;
import com.galsario.streamer.AppResources;

public final class ScrollFormBinding implements ViewBinding {
    /**
     * Same instance as scrollView; getRoot returns it as a NestedScrollView.
     */
    @NonNull
    private final NestedScrollView rootView;

    @NonNull
    public final Button button;

    @NonNull
    public final EditText firstEditText;

    @NonNull
    public final TextInputLayout firstInputLayout;

    @NonNull
    public final TextView firstTextView;

    @NonNull
    public final EditText secondEditText;

    @NonNull
    public final TextInputLayout secondInputLayout;

    @NonNull
    public final TextView secondTextView;

    @NonNull
    public final ImageView imageView;

    /**
     * Not looked up by id: bind fills it from the root, since a child lookup does not search the
     * root itself.
     */
    @NonNull
    public final NestedScrollView scrollView;

    private ScrollFormBinding(@NonNull NestedScrollView rootView, @NonNull Button button,
            @NonNull EditText firstEditText, @NonNull TextInputLayout firstInputLayout,
            @NonNull TextView firstTextView, @NonNull EditText secondEditText,
            @NonNull TextInputLayout secondInputLayout, @NonNull TextView secondTextView,
            @NonNull ImageView imageView, @NonNull NestedScrollView scrollView) {
        this.rootView = rootView;
        this.button = button;
        this.firstEditText = firstEditText;
        this.firstInputLayout = firstInputLayout;
        this.firstTextView = firstTextView;
        this.secondEditText = secondEditText;
        this.secondInputLayout = secondInputLayout;
        this.secondTextView = secondTextView;
        this.imageView = imageView;
        this.scrollView = scrollView;
    }

    @Override
    @NonNull
    public NestedScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ScrollFormBinding inflate(@NonNull LayoutInflater inflater) {
        // Delegates with no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScrollFormBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflates without attaching so the addView below is the only attach step; a true flag
        // with a null parent throws there.
        View root = inflater.inflate(AppResources.Layouts.scrollForm, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScrollFormBinding bind(@NonNull View rootView) {
        int id;
        // The cast inside this block runs before any lookup, so a root that is not a
        // NestedScrollView throws ClassCastException before a missing view could be reported.
        missingId: {
            // The root view doubles as the scroll view
            NestedScrollView scrollView = (NestedScrollView) rootView;
            id = AppResources.Ids.scrollFormButton;
            Button button = ViewBindings.findChildViewById(rootView, id);
            if (button == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollFormFirstEditText;
            EditText firstEditText = ViewBindings.findChildViewById(rootView, id);
            if (firstEditText == null) {
                break missingId;
            }

            // Each edit text and its input layout are looked up separately, edit text first, so
            // when both are missing the edit text's id is reported.
            id = AppResources.Ids.scrollFormFirstInputLayout;
            TextInputLayout firstInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (firstInputLayout == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollFormFirstTextView;
            TextView firstTextView = ViewBindings.findChildViewById(rootView, id);
            if (firstTextView == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollFormSecondEditText;
            EditText secondEditText = ViewBindings.findChildViewById(rootView, id);
            if (secondEditText == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollFormSecondInputLayout;
            TextInputLayout secondInputLayout = ViewBindings.findChildViewById(rootView, id);
            if (secondInputLayout == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollFormSecondTextView;
            TextView secondTextView = ViewBindings.findChildViewById(rootView, id);
            if (secondTextView == null) {
                break missingId;
            }

            // The image view is the last lookup; only if it succeeds does the constructor run.
            id = AppResources.Ids.scrollFormImageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            // The cast root goes in twice, as rootView and as scrollView, so both fields point at
            // one view.
            return new ScrollFormBinding(scrollView, button, firstEditText,
                    firstInputLayout, firstTextView, secondEditText, secondInputLayout,
                    secondTextView, imageView, scrollView);
        }
        // The id variable still holds the last attempted id, which is the missing one.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
