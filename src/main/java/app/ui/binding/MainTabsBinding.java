/*
 * Gives typed access to a CoordinatorLayout-rooted screen layout with an app bar, a toolbar, tabs,
 * a ViewPager2 pager, a card with two buttons, two text views, two ConstraintLayouts and a
 * LinearLayout. The inflate overloads build the tree from AppResources.Layouts.mainTabs and hand
 * it to bind, which requires every listed child. The root is reachable both through getRoot and
 * through the public coordinator field, and both refer to the same view. Any field of a returned
 * instance can be used without a null check, because bind throws before construction when a child
 * is absent.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.galsario.streamer.AppResources;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

public final class MainTabsBinding implements ViewBinding {

    @NonNull
    public final AppBarLayout appBar;

    @NonNull
    public final CardView card;

    @NonNull
    public final Button positiveButton;

    @NonNull
    public final Button negativeButton;

    @NonNull
    public final TextView titleText;

    @NonNull
    public final ConstraintLayout contentLayout;

    /**
     * Kept private and returned by getRoot. The public coordinator field holds the same reference.
     */
    @NonNull
    private final CoordinatorLayout rootView;

    /**
     * Not found by ID; bind casts the root itself into this field, so it is identical to the
     * object returned by getRoot.
     */
    @NonNull
    public final CoordinatorLayout coordinator;

    @NonNull
    public final ConstraintLayout headerLayout;

    @NonNull
    public final TextView subtitleText;

    @NonNull
    public final TabLayout tabs;

    @NonNull
    public final Toolbar toolbar;

    /**
     * A ViewPager2, unlike the ViewPager held by PagerBinding; the two are separate widget classes
     * and are not interchangeable.
     */
    @NonNull
    public final ViewPager2 pager;

    @NonNull
    public final LinearLayout container;

    private MainTabsBinding(@NonNull CoordinatorLayout rootView, @NonNull AppBarLayout appBar,
            @NonNull CardView card, @NonNull Button positiveButton, @NonNull Button negativeButton,
            @NonNull TextView titleText, @NonNull ConstraintLayout contentLayout,
            @NonNull CoordinatorLayout coordinator, @NonNull ConstraintLayout headerLayout,
            @NonNull TextView subtitleText, @NonNull TabLayout tabs, @NonNull Toolbar toolbar,
            @NonNull ViewPager2 pager, @NonNull LinearLayout container) {
        this.rootView = rootView;
        this.appBar = appBar;
        this.card = card;
        this.positiveButton = positiveButton;
        this.negativeButton = negativeButton;
        this.titleText = titleText;
        this.contentLayout = contentLayout;
        this.coordinator = coordinator;
        this.headerLayout = headerLayout;
        this.subtitleText = subtitleText;
        this.tabs = tabs;
        this.toolbar = toolbar;
        this.pager = pager;
        this.container = container;
    }

    @Override
    @NonNull
    public CoordinatorLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static MainTabsBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means no parent-derived layout parameters and no attachment.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static MainTabsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is given to the inflater only for layout parameters. Attaching follows as a
        // separate step, so a true attachToParent with a null parent throws from addView.
        View root = inflater.inflate(AppResources.Layouts.mainTabs, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * The lookups run in the order below. The first ID for which ViewBindings.findChildViewById returns null ends the block
     * and is named in a NullPointerException, and later IDs are not checked. The root must be a
     * CoordinatorLayout.
     */
    @NonNull
    public static MainTabsBinding bind(@NonNull View rootView) {
        int id;
        // id is reassigned before each lookup so that, after a break, it holds the missing view's
        // ID. For example, if headerLayout is absent, every lookup up to contentLayout succeeds,
        // the block breaks at headerLayout, and the message names AppResources.Ids.headerLayout.
        missingId: {
            id = AppResources.Ids.appBar;
            AppBarLayout appBar = (AppBarLayout) ViewBindings.findChildViewById(rootView, id);
            if (appBar == null) {
                break missingId;
            }

            id = AppResources.Ids.card;
            CardView card = (CardView) ViewBindings.findChildViewById(rootView, id);
            if (card == null) {
                break missingId;
            }

            id = AppResources.Ids.positiveButton;
            Button positiveButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (positiveButton == null) {
                break missingId;
            }

            id = AppResources.Ids.negativeButton;
            Button negativeButton = (Button) ViewBindings.findChildViewById(rootView, id);
            if (negativeButton == null) {
                break missingId;
            }

            id = AppResources.Ids.titleText;
            TextView titleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (titleText == null) {
                break missingId;
            }

            id = AppResources.Ids.contentLayout;
            ConstraintLayout contentLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
            if (contentLayout == null) {
                break missingId;
            }

            // The root view itself is also exposed as a field.
            CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

            // The root has already been cast to CoordinatorLayout just above. A root of another
            // type therefore throws a ClassCastException there, before headerLayout or any later
            // view is looked up.
            id = AppResources.Ids.headerLayout;
            ConstraintLayout headerLayout = (ConstraintLayout) ViewBindings.findChildViewById(rootView, id);
            if (headerLayout == null) {
                break missingId;
            }

            id = AppResources.Ids.subtitleText;
            TextView subtitleText = (TextView) ViewBindings.findChildViewById(rootView, id);
            if (subtitleText == null) {
                break missingId;
            }

            id = AppResources.Ids.tabs;
            TabLayout tabs = (TabLayout) ViewBindings.findChildViewById(rootView, id);
            if (tabs == null) {
                break missingId;
            }

            id = AppResources.Ids.toolbar;
            Toolbar toolbar = (Toolbar) ViewBindings.findChildViewById(rootView, id);
            if (toolbar == null) {
                break missingId;
            }

            id = AppResources.Ids.pager;
            ViewPager2 pager = (ViewPager2) ViewBindings.findChildViewById(rootView, id);
            if (pager == null) {
                break missingId;
            }

            id = AppResources.Ids.container;
            LinearLayout container = (LinearLayout) ViewBindings.findChildViewById(rootView, id);
            if (container == null) {
                break missingId;
            }

            // rootView and coordinator receive the same cast root, so the instance holds that view
            // in two fields.
            return new MainTabsBinding((CoordinatorLayout) rootView, appBar, card, positiveButton,
                    negativeButton, titleText, contentLayout, coordinator, headerLayout,
                    subtitleText, tabs, toolbar, pager, container);
        }
        // getResourceName throws Resources.NotFoundException if the ID is unknown to the root's
        // resources; otherwise its result becomes part of the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
