/*
 * Binds a LinearLayout-rooted panel holding two Buttons, a CheckBox and a WebView. bind finds the
 * four children beneath the root in that order and builds the binding only when all are present,
 * otherwise throwing with the first missing ID. The inflate overloads inflate the webPanel
 * resource, optionally attach it to a parent, and then call bind, so the same checks cover both
 * paths.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galsario.streamer.AppResources;

public final class WebPanelBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final Button firstButton;

    @NonNull
    public final Button secondButton;

    @NonNull
    public final CheckBox checkBox;

    @NonNull
    public final WebView webView;

    private WebPanelBinding(@NonNull LinearLayout rootView, @NonNull Button firstButton,
                            @NonNull Button secondButton, @NonNull CheckBox checkBox,
                            @NonNull WebView webView) {
        this.rootView = rootView;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.checkBox = checkBox;
        this.webView = webView;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WebPanelBinding bind(@NonNull View rootView) {
        int id = AppResources.Ids.firstButton;
        // Typed as Button, so the view with this ID may be any Button subclass, but a plain
        // TextView there fails with ClassCastException.
        Button firstButton = ViewBindings.findChildViewById(rootView, id);
        if (firstButton != null) {
            id = AppResources.Ids.secondButton;
            Button secondButton = ViewBindings.findChildViewById(rootView, id);
            if (secondButton != null) {
                id = AppResources.Ids.checkBox;
                // CheckBox is itself a Button subclass, yet this step needs the CheckBox type, so
                // a plain Button with this ID fails the cast.
                CheckBox checkBox = ViewBindings.findChildViewById(rootView, id);
                if (checkBox != null) {
                    id = AppResources.Ids.webView;
                    WebView webView = ViewBindings.findChildViewById(rootView, id);
                    if (webView != null) {
                        return new WebPanelBinding((LinearLayout) rootView, firstButton, secondButton, checkBox, webView);
                    }
                }
            }
        }
        // id still holds the lookup that returned null, for example webView when only the WebView
        // is absent, and that resource name goes into the message.
        String name = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(name));
    }

    @NonNull
    public static WebPanelBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WebPanelBinding inflate(@NonNull LayoutInflater inflater,
                                          @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(AppResources.Layouts.webPanel, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }
}
