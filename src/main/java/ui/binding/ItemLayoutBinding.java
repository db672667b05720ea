/*
 * Typed view binding for R.layout.item_layout: inflate builds the view tree and bind finds the
 * icon ImageView and title TextView in it, holding them with the LinearLayout root in final
 * fields. bind is the only caller of the private constructor and throws NullPointerException
 * naming the first required child it cannot find.
 */
package ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import res.R;

/**
 * View binding for the item layout.
 */
public final class ItemLayoutBinding implements ViewBinding {
    @NonNull
    private final LinearLayout root;

    @NonNull
    public final ImageView icon;

    @NonNull
    public final TextView title;

    private ItemLayoutBinding(@NonNull LinearLayout root, @NonNull ImageView icon, @NonNull TextView title) {
        this.root = root;
        this.icon = icon;
        this.title = title;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return root;
    }

    @NonNull
    public static ItemLayoutBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemLayoutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Never attaches here, so the returned view is the layout root rather than the parent;
        // attaching happens below.
        View root = inflater.inflate(R.layout.item_layout, parent, false);
        if (attachToParent) {
            // Needs a non-null parent when attachToParent is true; the one-argument overload
            // passes false, so null is fine there.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemLayoutBinding bind(@NonNull View rootView) {
        int id;
        // Each failed lookup breaks out with id holding the missing view's id; icon found but
        // title absent leaves id equal to R.id.title for the message.
        missingId:
        {

            id = R.id.icon;
            ImageView icon = (ImageView) ViewBindings.findChildViewById(rootView, id);
            if (icon != null) {

                id = R.id.title;
                TextView title = (TextView) ViewBindings.findChildViewById(rootView, id);
                if (title != null) {
                    return new ItemLayoutBinding((LinearLayout) rootView, icon, title);
                } else
                    break missingId;
            } else
                break missingId;
        }
        String resourceName = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }
}
