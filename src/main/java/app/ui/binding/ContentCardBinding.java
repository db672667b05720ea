/*
 * Wraps a layout whose root is a ConstraintLayout and exposes its title, subtitle, icon, body,
 * guideline and two AppCompatButtons. Both inflate overloads inflate
 * AppResources.Layouts.contentCard and pass the tree to bind. bind looks up each child by ID in a
 * fixed order and stops at the first one that is missing, throwing a NullPointerException that
 * names that ID. The root is also exposed as the public innerLayout field, so callers can reach it
 * either through that field or through getRoot.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.galsario.streamer.AppResources;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ContentCardBinding implements ViewBinding {

    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final TextView title;

    @NonNull
    public final TextView subtitle;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final AppCompatButton positiveButton;

    /**
     * Always the same object as rootView; it is taken from the root in bind rather than found by
     * an ID lookup.
     */
    @NonNull
    public final ConstraintLayout innerLayout;

    @NonNull
    public final AppCompatButton negativeButton;

    @NonNull
    public final TextView body;

    @NonNull
    public final Guideline guideline;

    private ContentCardBinding(@NonNull ConstraintLayout rootView, @NonNull TextView title,
            @NonNull TextView subtitle, @NonNull ImageView icon,
            @NonNull AppCompatButton positiveButton, @NonNull ConstraintLayout innerLayout,
            @NonNull AppCompatButton negativeButton, @NonNull TextView body,
            @NonNull Guideline guideline) {
        this.rootView = rootView;
        this.title = title;
        this.subtitle = subtitle;
        this.icon = icon;
        this.positiveButton = positiveButton;
        this.innerLayout = innerLayout;
        this.negativeButton = negativeButton;
        this.body = body;
        this.guideline = guideline;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ContentCardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ContentCardBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Attaching is left to the next step even when a parent is given. A true attachToParent
        // with a null parent makes addView throw.
        View root = inflater.inflate(AppResources.Layouts.contentCard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ContentCardBinding bind(@NonNull View rootView) {
        int id;
        // id is updated before each lookup, so when a lookup returns null and the block is left,
        // id names the view that was missing.
        missingId: {
            id = AppResources.Ids.title;
            TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (title == null) {
                break missingId;
            }

            id = AppResources.Ids.subtitle;
            TextView subtitle = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitle == null) {
                break missingId;
            }

            id = AppResources.Ids.icon;
            ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (icon == null) {
                break missingId;
            }

            // The field is named positiveButton but is found under the ID
            // AppResources.Ids.positiveButton2; renaming either side must keep this pairing.
            id = AppResources.Ids.positiveButton2;
            AppCompatButton positiveButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
            if (positiveButton == null) {
                break missingId;
            }

            // The root view itself is also exposed as a field.
            ConstraintLayout innerLayout = (ConstraintLayout) rootView;

            // innerLayout is cast from the root just above, so a root that is not a
            // ConstraintLayout throws a ClassCastException at that point. In that case
            // negativeButton, body and guideline are never looked up.
            id = AppResources.Ids.negativeButton2;
            AppCompatButton negativeButton = (AppCompatButton) ViewBindings.findChildViewById(rootView, id);
            if (negativeButton == null) {
                break missingId;
            }

            id = AppResources.Ids.body;
            TextView body = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (body == null) {
                break missingId;
            }

            id = AppResources.Ids.guideline;
            Guideline guideline = (Guideline) ViewBindings.findChildViewById(rootView, id);
            if (guideline == null) {
                break missingId;
            }

            // The root reference is passed twice, once as rootView and once as innerLayout, so
            // both fields point to one view.
            return new ContentCardBinding((ConstraintLayout) rootView, title, subtitle, icon,
                    positiveButton, innerLayout, negativeButton, body, guideline);
        }
        // getResourceName converts the int ID into its resource name for the message. It throws
        // Resources.NotFoundException if the root's resources do not know the ID.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
