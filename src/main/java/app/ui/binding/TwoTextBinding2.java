/*
 * Binds a LinearLayout-rooted layout to its two TextViews, primaryText and secondaryText. bind
 * searches for primaryText first and secondaryText second and builds the binding only when both
 * exist; the inflate overloads inflate the twoText resource, optionally add it to a parent, and
 * delegate to bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galsario.streamer.AppResources;

public final class TwoTextBinding2 implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView primaryText;

    @NonNull
    public final TextView secondaryText;

    private TwoTextBinding2(@NonNull LinearLayout rootView, @NonNull TextView primaryText,
                            @NonNull TextView secondaryText) {
        this.rootView = rootView;
        this.primaryText = primaryText;
        this.secondaryText = secondaryText;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TwoTextBinding2 bind(@NonNull View rootView) {
        // The ID of the current lookup stays in id, so the failure path below reports primaryText
        // when it is missing and secondaryText otherwise.
        int id = AppResources.Ids.primaryText;
        TextView primaryText = ViewBindings.findChildViewById(rootView, id);
        if (primaryText != null) {
            id = AppResources.Ids.secondaryText;
            TextView secondaryText = ViewBindings.findChildViewById(rootView, id);
            if (secondaryText != null) {
                return new TwoTextBinding2((LinearLayout) rootView, primaryText, secondaryText);
            }
        }
        // Reached only when a lookup returned null; the ID is turned into its resource name for
        // the NullPointerException message.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    @NonNull
    public static TwoTextBinding2 inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TwoTextBinding2 inflate(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup parent, boolean attachToParent) {
        // False is passed so the inflater only derives layout params from parent; the explicit
        // addView then attaches the root, which requires a non-null parent.
        View root = inflater.inflate(AppResources.Layouts.twoText, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
