/*
 * Binds a LinearLayout-rooted layout holding two TextViews. The inflate overloads create the tree
 * from AppResources.Layouts.twoText and pass it to bind. bind requires both TextViews and throws a
 * NullPointerException naming the first missing ID if either is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.AppResources;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class TwoTextBinding implements ViewBinding {

    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TextView first;

    @NonNull
    public final TextView second;

    private TwoTextBinding(@NonNull LinearLayout rootView, @NonNull TextView first,
            @NonNull TextView second) {
        this.rootView = rootView;
        this.first = first;
        this.second = second;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static TwoTextBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static TwoTextBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached, then attached only on request. That step needs a non-null parent.
        View root = inflater.inflate(AppResources.Layouts.twoText, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static TwoTextBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = AppResources.Ids.first;
            TextView first = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (first == null) {
                break missingId;
            }

            // The second field is found under AppResources.Ids.secondText, the same ID constant
            // that FormScrollBinding uses for label2.
            id = AppResources.Ids.secondText;
            TextView second = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (second == null) {
                break missingId;
            }

            // The cast to LinearLayout happens only after both TextViews are found, so a different
            // root type gives a ClassCastException.
            return new TwoTextBinding((LinearLayout) rootView, first, second);
        }
        // If first is missing, the message names AppResources.Ids.first and second is never looked
        // up.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
