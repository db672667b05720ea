package s4;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galsario.streamer.AppResources;

/**
 * Binding for the terms of service layout: a FrameLayout root holding one WebView.
 */
public final class FragmentTermsOfServiceBinding implements ViewBinding {
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final WebView webView;

    private FragmentTermsOfServiceBinding(@NonNull FrameLayout rootView, @NonNull WebView webView) {
        this.rootView = rootView;
        this.webView = webView;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentTermsOfServiceBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(AppResources.Layouts.fragmentTermsOfService, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentTermsOfServiceBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            id = AppResources.Ids.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            return new FragmentTermsOfServiceBinding((FrameLayout) rootView, webView);
        }
        final String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
