/*
 * Exposes a ScrollView-rooted form layout as typed fields: a CheckBox, two EditTexts and two
 * TextViews. Either inflate overload inflates AppResources.Layouts.formScroll and delegates to
 * bind. bind looks up the five children one at a time and builds the instance only when all of
 * them are present. The first absent child ends the lookup with a NullPointerException that
 * carries its resource name.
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

public final class FormScrollBinding implements ViewBinding {

    @NonNull
    private final ScrollView rootView;

    @NonNull
    public final CheckBox checkBox;

    @NonNull
    public final EditText input1;

    @NonNull
    public final EditText input2;

    @NonNull
    public final TextView label1;

    @NonNull
    public final TextView label2;

    private FormScrollBinding(@NonNull ScrollView rootView, @NonNull CheckBox checkBox,
            @NonNull EditText input1, @NonNull EditText input2, @NonNull TextView label1,
            @NonNull TextView label2) {
        this.rootView = rootView;
        this.checkBox = checkBox;
        this.input1 = input1;
        this.input2 = input2;
        this.label1 = label1;
        this.label2 = label2;
    }

    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    @NonNull
    public static FormScrollBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FormScrollBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The layout is always inflated detached and then attached by hand if asked. A true
        // attachToParent therefore requires a non-null parent.
        View root = inflater.inflate(AppResources.Layouts.formScroll, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FormScrollBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The field checkBox is bound to the ID AppResources.Ids.formCheckBox, not to
            // AppResources.Ids.checkBox, which EditScrollBinding uses.
            id = AppResources.Ids.formCheckBox;
            CheckBox checkBox = (CheckBox) ViewBindings.findChildViewById(rootView, id);
            if (checkBox == null) {
                break missingId;
            }

            id = AppResources.Ids.input1;
            EditText input1 = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (input1 == null) {
                break missingId;
            }

            id = AppResources.Ids.input2;
            EditText input2 = (EditText) ViewBindings.findChildViewById(rootView, id);
            if (input2 == null) {
                break missingId;
            }

            id = AppResources.Ids.label1;
            TextView label1 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (label1 == null) {
                break missingId;
            }

            // label2 is found under AppResources.Ids.secondText, the same ID constant that
            // TwoTextBinding uses for its second field, not under an ID named after label2.
            id = AppResources.Ids.secondText;
            TextView label2 = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (label2 == null) {
                break missingId;
            }

            // The ScrollView cast happens only after all five lookups pass, so a wrong root type
            // gives a ClassCastException.
            return new FormScrollBinding((ScrollView) rootView, checkBox, input1, input2, label1,
                    label2);
        }
        // The message uses the resource name of whichever ID was being looked up when the block
        // broke. For example, if only input2 is missing, it names AppResources.Ids.input2.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
