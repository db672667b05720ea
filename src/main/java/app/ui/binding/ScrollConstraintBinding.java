/*
 * Binds a scroll view whose content includes a constraint layout, one image view and nine numbered
 * text views, all exposed as final fields. Inflation goes through bind, which resolves the eleven
 * children by id in a fixed sequence and builds the binding only if every one is found. A missing
 * child stops the sequence at that point and throws with its resource name, so a returned binding
 * holds no null views.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galsario.streamer.AppResources;

public final class ScrollConstraintBinding implements ViewBinding {
    /**
     * Typed as ScrollView, distinct from the constraint layout field, which is a descendant found
     * by id.
     */
    @NonNull
    private final ScrollView rootView;

    /**
     * Looked up as a child of the scroll view rather than taken from the root, so it must carry
     * its own id in the layout.
     */
    @NonNull
    public final ConstraintLayout constraintLayout;

    @NonNull
    public final TextView textView1;

    @NonNull
    public final ImageView imageView;

    @NonNull
    public final TextView textView2;

    @NonNull
    public final TextView textView3;

    @NonNull
    public final TextView textView4;

    @NonNull
    public final TextView textView5;

    @NonNull
    public final TextView textView6;

    @NonNull
    public final TextView textView7;

    @NonNull
    public final TextView textView8;

    @NonNull
    public final TextView textView9;

    /**
     * Parameters follow the lookup order in bind, with the image view placed between the first and
     * second text views.
     */
    private ScrollConstraintBinding(@NonNull ScrollView rootView,
            @NonNull ConstraintLayout constraintLayout, @NonNull TextView textView1,
            @NonNull ImageView imageView, @NonNull TextView textView2, @NonNull TextView textView3,
            @NonNull TextView textView4, @NonNull TextView textView5, @NonNull TextView textView6,
            @NonNull TextView textView7, @NonNull TextView textView8, @NonNull TextView textView9) {
        this.rootView = rootView;
        this.constraintLayout = constraintLayout;
        this.textView1 = textView1;
        this.imageView = imageView;
        this.textView2 = textView2;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.textView5 = textView5;
        this.textView6 = textView6;
        this.textView7 = textView7;
        this.textView8 = textView8;
        this.textView9 = textView9;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static ScrollConstraintBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so nothing is attached and no container contributes layout
        // parameters.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ScrollConstraintBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is never left to the inflater; the addView below does it, and needs parent
        // non-null when attachToParent is true.
        View root = inflater.inflate(AppResources.Layouts.scrollConstraint, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ScrollConstraintBinding bind(@NonNull View rootView) {
        // Records the id under lookup so the error path can name whichever one failed.
        int id;
        missingId: {
            // The constraint layout is checked first; if it is absent, none of the ten lookups
            // after it run and its id is reported.
            id = AppResources.Ids.constraintLayout;
            ConstraintLayout constraintLayout = ViewBindings.findChildViewById(rootView, id);
            if (constraintLayout == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollConstraintTextView1;
            TextView textView1 = ViewBindings.findChildViewById(rootView, id);
            if (textView1 == null) {
                break missingId;
            }

            // The image view check sits between the first and second text views, so a layout
            // missing both the image and, say, the fifth text view reports the image.
            id = AppResources.Ids.scrollConstraintImageView;
            ImageView imageView = ViewBindings.findChildViewById(rootView, id);
            if (imageView == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollConstraintTextView2;
            TextView textView2 = ViewBindings.findChildViewById(rootView, id);
            if (textView2 == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollConstraintTextView3;
            TextView textView3 = ViewBindings.findChildViewById(rootView, id);
            if (textView3 == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollConstraintTextView4;
            TextView textView4 = ViewBindings.findChildViewById(rootView, id);
            if (textView4 == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollConstraintTextView5;
            TextView textView5 = ViewBindings.findChildViewById(rootView, id);
            if (textView5 == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollConstraintTextView6;
            TextView textView6 = ViewBindings.findChildViewById(rootView, id);
            if (textView6 == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollConstraintTextView7;
            TextView textView7 = ViewBindings.findChildViewById(rootView, id);
            if (textView7 == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollConstraintTextView8;
            TextView textView8 = ViewBindings.findChildViewById(rootView, id);
            if (textView8 == null) {
                break missingId;
            }

            id = AppResources.Ids.scrollConstraintTextView9;
            TextView textView9 = ViewBindings.findChildViewById(rootView, id);
            if (textView9 == null) {
                break missingId;
            }

            // Reached only after all eleven lookups succeed; the cast throws ClassCastException if
            // the root is not a ScrollView.
            return new ScrollConstraintBinding((ScrollView) rootView, constraintLayout, textView1,
                    imageView, textView2, textView3, textView4, textView5, textView6, textView7,
                    textView8, textView9);
        }
        // Converts the failing id, which bind left in the id variable, to its resource name for
        // the exception message.
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
