/*
 * Binds a ScrollView-rooted layout that holds one EditText and one TextView. The inflate overloads
 * create the tree from AppResources.Layouts.inputScroll and pass it to bind. bind needs both
 * children to be present and throws a NullPointerException naming the first missing ID otherwise.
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

import com.galsario.streamer.AppResources;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class InputScrollBinding implements ViewBinding {

    @NonNull
    public final EditText input;

    @NonNull
    public final TextView label;

    @NonNull
    private final ScrollView rootView;

    private InputScrollBinding(@NonNull ScrollView rootView, @NonNull EditText input,
            @NonNull TextView label) {
        this.rootView = rootView;
        this.input = input;
        this.label = label;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static InputScrollBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static InputScrollBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only shapes the layout parameters here. Attaching is done separately and
        // needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(AppResources.Layouts.inputScroll, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static InputScrollBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The input and label fields are found under AppResources.Ids.inputField and
            // AppResources.Ids.inputLabel, not under the input and label IDs that
            // EditScrollBinding uses for fields with the same names.
            id = AppResources.Ids.inputField;
            EditText input = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (input == null) {
                break missingId;
            }

            id = AppResources.Ids.inputLabel;
            TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            // The root is cast after both lookups succeed, so a root that is not a ScrollView
            // fails here with a ClassCastException.
            return new InputScrollBinding((ScrollView) rootView, input, label);
        }
        // id still holds the ID of the failed lookup, so the exception names inputField when both
        // views are missing.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
