/*
 * Provides activity helpers that each install a window-insets listener on a view, turning system
 * bar, display cutout and keyboard insets into padding or margins. A view has only one such
 * listener, so calling a second helper on the same view replaces the first. Every listener returns
 * CONSUMED, so the insets are not passed on to the view's children.
 */
package com.galsario.utils.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class InsetsAwareActivity extends AppCompatActivity {

    /**
     * Top padding follows the system bars, left and right padding follow the display cutout, and
     * left and right margins follow the system bars. Bottom padding is kept.
     */
    protected void applyInsetPadding(final View view) {

        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                final Insets insetTop = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                final Insets insetHV = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                view.setPadding(insetHV.left, insetTop.top, insetHV.right, view.getPaddingBottom());

                // The view's layout params must be MarginLayoutParams, or this cast throws
                // ClassCastException.
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                mlp.leftMargin = insetTop.left;
                mlp.rightMargin = insetTop.right;

                view.setLayoutParams(mlp);
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }

    /**
     * Left and right padding are zeroed and the top padding follows the system bars. The margins
     * take the per-side maximum of system bars and cutout, so a left cutout of 80 with no left bar
     * gives leftMargin 80.
     */
    protected void applyTopPaddingAndHorizontalMargins(final View view) {

        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                final Insets insetTop = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setPadding(0, insetTop.top, 0, view.getPaddingBottom());

                int mask = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
                final Insets insetHV = insets.getInsets(mask);

                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                mlp.leftMargin = insetHV.left;
                mlp.rightMargin = insetHV.right;

                view.setLayoutParams(mlp);
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }

    /**
     * Top padding is kept. The other sides use the largest of the cutout, keyboard and navigation
     * bar insets, so with the keyboard at 900 and the navigation bar at 48 the bottom padding
     * becomes 900.
     */
    protected void applySystemBarPadding(final View view) {

        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                final Insets inset = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.ime() | WindowInsetsCompat.Type.navigationBars());

                view.setPadding(inset.left, view.getPaddingTop(), inset.right, inset.bottom);
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }

    /**
     * All four paddings are replaced by the display cutout insets and the margins are left alone,
     * so any padding set in the layout is lost.
     */
    protected void applyHorizontalMarginsAndTopPadding(final View view) {

        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                final Insets inset = insets.getInsets(WindowInsetsCompat.Type.displayCutout());

                view.setPadding(inset.left, inset.top, inset.right, inset.bottom);
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }

    protected void addInsetPadding(final View view) {
        // Read once when the helper runs, so repeated inset passes do not pile up. An initial top
        // of 16 with a status bar of 24 gives 40 on every pass.
        final int initialStart = view.getPaddingStart();
        final int initialTop = view.getPaddingTop();
        final int initialEnd = view.getPaddingEnd();
        final int initialBottom = view.getPaddingBottom();
        ViewCompat.setOnApplyWindowInsetsListener(view, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                final int mask = WindowInsetsCompat.Type.displayCutout()
                        | WindowInsetsCompat.Type.ime()
                        | WindowInsetsCompat.Type.systemBars();

                final Insets inset = insets.getInsets(mask);

                // Inset values are added to the padding the view had when the listener was
                // installed instead of replacing it, so padding from layout is kept.
                view.setPadding(initialStart + inset.left,
                        initialTop + inset.top,
                        initialEnd + inset.right,
                        initialBottom + inset.bottom);
                return WindowInsetsCompat.CONSUMED;
            }
        });
    }

}
