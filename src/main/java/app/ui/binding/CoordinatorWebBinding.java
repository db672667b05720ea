/*
 * Binds a coordinator layout holding a progress bar and a web view, so callers get both as typed,
 * non-null fields. Inflation runs through bind, which resolves the two children by id and fails
 * with the missing view's resource name if either is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galsario.streamer.AppResources;

public final class CoordinatorWebBinding implements ViewBinding {
    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final ProgressBar progressBar;

    @NonNull
    public final WebView webView;

    private CoordinatorWebBinding(@NonNull CoordinatorLayout rootView,
            @NonNull ProgressBar progressBar, @NonNull WebView webView) {
        this.rootView = rootView;
        this.progressBar = progressBar;
        this.webView = webView;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static CoordinatorWebBinding inflate(@NonNull LayoutInflater inflater) {
        // Shorthand for inflating with no parent and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static CoordinatorWebBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only informs the inflated root's layout parameters here; attaching is done by
        // the addView below when asked, and needs a non-null parent.
        View root = inflater.inflate(AppResources.Layouts.coordinatorWeb , parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static CoordinatorWebBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The progress bar is checked first, so when both views are missing the error names
            // the progress bar.
            id = AppResources.Ids.progressBar;
            ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
            if (progressBar == null) {
                break missingId;
            }

            id = AppResources.Ids.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // The root must be a CoordinatorLayout; the cast throws ClassCastException otherwise.
            return new CoordinatorWebBinding((CoordinatorLayout) rootView, progressBar, webView);
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
