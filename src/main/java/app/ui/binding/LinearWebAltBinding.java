/*
 * Binds a linear layout whose only bound child is a web view, giving callers a typed reference to
 * it. It uses the same web view id constant as LinearWebBinding but inflates a different layout
 * resource, and like the other bindings routes both inflate overloads through bind.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galsario.streamer.AppResources;

public final class LinearWebAltBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final WebView webView;

    private LinearWebAltBinding(@NonNull LinearLayout rootView, @NonNull WebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static LinearWebAltBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static LinearWebAltBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // A true attachToParent with a null parent fails at addView below.
        View root = inflater.inflate(AppResources.Layouts.linearWebAlt, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static LinearWebAltBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // findChildViewById searches beneath the root, so the web view must be a descendant,
            // not the root itself.
            id = AppResources.Ids.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // Casting to LinearLayout fails with ClassCastException for any other root type.
            return new LinearWebAltBinding((LinearLayout) rootView, webView);
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
