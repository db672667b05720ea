/*
 * Holds typed references to an AppBarLayout, a FrameLayout and a Toolbar under a CoordinatorLayout
 * root. It mirrors AppBarFrameBinding, but it inflates AppResources.Layouts.toolbarFrame and finds
 * its frame under a different ID. The inflate overloads build the tree and delegate to bind. bind
 * returns an instance only when all three children exist and throws a NullPointerException naming
 * the first missing ID otherwise.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.galsario.streamer.AppResources;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class ToolbarFrameBinding implements ViewBinding {

    @NonNull
    private final CoordinatorLayout rootView;

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final FrameLayout contentFrame;

    @NonNull
    public final Toolbar toolbar;

    private ToolbarFrameBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
            @NonNull FrameLayout contentFrame, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.contentFrame = contentFrame;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ToolbarFrameBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ToolbarFrameBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only supplies layout parameters during inflation. When attachToParent is
        // true, the parent must not be null, because addView is called on it.
        View root = inflater.inflate(AppResources.Layouts.toolbarFrame, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ToolbarFrameBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // Each failed lookup leaves the block with id pointing at the view that was not found.
            id = AppResources.Ids.appBar;
            AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            // The content frame is found under AppResources.Ids.contentFrame2, not
            // AppResources.Ids.contentFrame as in AppBarFrameBinding. Changing the ID in one
            // binding does not affect the other.
            id = AppResources.Ids.contentFrame2;
            FrameLayout contentFrame = (FrameLayout) ViewBindings.findChildViewById(rootView, id);
            if (contentFrame == null) {
                break missingId;
            }

            id = AppResources.Ids.toolbar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The root is cast to CoordinatorLayout only here, after every lookup succeeds.
            return new ToolbarFrameBinding((CoordinatorLayout) rootView, appBar, contentFrame,
                    toolbar);
        }
        // The resource name of the failed ID becomes part of the exception message.
        // getResourceName throws Resources.NotFoundException for an ID the root's resources do not
        // know.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
