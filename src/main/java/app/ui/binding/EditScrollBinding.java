/*
 * Binds a layout whose root is a ScrollView to typed fields for an EditText, a CheckBox and two
 * TextViews. The inflate overloads create the tree from AppResources.Layouts.editScroll. bind then
 * finds the input, label, checkBox and hint views in that order and constructs the instance only
 * if all four exist. Otherwise it throws a NullPointerException naming the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.AppResources;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class EditScrollBinding implements ViewBinding {

    @NonNull
    public final EditText input;

    @NonNull
    public final TextView label;

    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final CheckBox checkBox;

    @NonNull
    public final TextView hint;

    private EditScrollBinding(@NonNull ScrollView rootView, @NonNull EditText input,
            @NonNull TextView label, @NonNull CheckBox checkBox, @NonNull TextView hint) {
        this.rootView = rootView;
        this.input = input;
        this.label = label;
        this.checkBox = checkBox;
        this.hint = hint;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static EditScrollBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static EditScrollBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The inflater receives the parent for layout parameters but never attaches. Attaching
        // happens below only when requested, and it needs a non-null parent.
        View root = inflater.inflate(AppResources.Layouts.editScroll, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static EditScrollBinding bind(@NonNull View rootView) {
        int id;
        // The order of the lookups decides which ID is reported. If both label and hint are
        // absent, only label's ID appears in the message, because the block is left at the first
        // null.
        missingId: {
            id = AppResources.Ids.input;
            EditText input = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (input == null) {
                break missingId;
            }

            id = AppResources.Ids.label;
            TextView label = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (label == null) {
                break missingId;
            }

            id = AppResources.Ids.checkBox;
            CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            id = AppResources.Ids.hint;
            TextView hint = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (hint == null) {
                break missingId;
            }

            // The cast to ScrollView happens only after every child is found, so a root of another
            // type surfaces as a ClassCastException, not as a missing-ID error.
            return new EditScrollBinding((ScrollView) rootView, input, label, checkBox, hint);
        }
        // The error path is reached only through a break, so id always holds the ID of the lookup
        // that failed.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
