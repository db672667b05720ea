/*
 * Binds a CoordinatorLayout-rooted layout containing a LinearLayout, a ViewPager and a Toolbar.
 * The inflate overloads inflate AppResources.Layouts.pager and pass the tree to bind. bind finds
 * the three children in order and builds the instance only when all are present. Otherwise it
 * throws a NullPointerException with the resource name of the first missing ID.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;

import com.galsario.streamer.AppResources;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class PagerBinding implements ViewBinding {

    @NonNull
    public final LinearLayout container;

    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * A ViewPager, not the ViewPager2 used by MainTabsBinding, so pager code written for one does
     * not apply to the other.
     */
    @NonNull
    public final ViewPager pager;

    @NonNull
    public final Toolbar toolbar;

    private PagerBinding(@NonNull CoordinatorLayout rootView, @NonNull LinearLayout container,
            @NonNull ViewPager pager, @NonNull Toolbar toolbar) {
        this.rootView = rootView;
        this.container = container;
        this.pager = pager;
        this.toolbar = toolbar;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static PagerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static PagerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflated detached with the parent used only for layout parameters. Attaching below needs
        // a non-null parent.
        View root = inflater.inflate(AppResources.Layouts.pager, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static PagerBinding bind(@NonNull View rootView) {
        int id;
        missingId: {
            // The container field is found under AppResources.Ids.containerLayout, which differs
            // from the AppResources.Ids.container ID that MainTabsBinding uses for its container.
            id = AppResources.Ids.containerLayout;
            LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            // The pager is looked up under AppResources.Ids.oldPager and cast to ViewPager, so the
            // view with that ID must be of that class.
            id = AppResources.Ids.oldPager;
            ViewPager pager = (ViewPager) ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }

            id = AppResources.Ids.toolbar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            // The CoordinatorLayout cast happens only once all lookups succeed, so a wrong root
            // type shows up as a ClassCastException.
            return new PagerBinding((CoordinatorLayout) rootView, container, pager, toolbar);
        }
        // id names the lookup that broke the block. For example, if container exists but the pager
        // does not, the message names AppResources.Ids.oldPager.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
