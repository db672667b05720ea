/*
 * A view group that serves as the root of a full-screen overlay window and lays out its children
 * in display coordinates rather than in the window's visible frame. When the view is attached, it
 * records the window or display size and registers for display changes, and each change refreshes
 * that size and asks for insets again. System window insets arrive through fitSystemWindows or
 * onApplyWindowInsets and are stored. onLayout then combines them with the visible display frame
 * to find one offset that is applied to every visible child, and onMeasure sizes each child
 * exactly to the display.
 */
package com.galsario.streamer.overlay;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;

public class OverlayRootLayout extends ViewGroup implements DisplayManager.DisplayListener {

    private final WindowManager windowManager;

    /**
     * Display size in pixels, set on attach and on each display change; both stay zero until the
     * first attach, so children measured before then get zero size.
     */
    private int displayWidth;
    private int displayHeight;
    /**
     * Latest system window insets, written by both inset callbacks and read only in onLayout.
     */
    private final Rect insets = new Rect();
    /**
     * Scratch rectangle reused on every layout pass; after the first steps of onLayout, right and
     * bottom hold distances from the display's right and bottom edges, not coordinates.
     */
    private final Rect visibleFrame = new Rect();
    /**
     * Receives Display.getRealSize output on releases before API 30.
     */
    private final Point realSize = new Point();

    public OverlayRootLayout(Context context) {
        super(context);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.insets.set(insets);
        requestLayout();
        // Returning true marks the insets as consumed by this view.
        return true;
    }

    @Override
    public WindowInsets onApplyWindowInsets(WindowInsets insets) {
        this.insets.set(
                insets.getSystemWindowInsetLeft(),
                insets.getSystemWindowInsetTop(),
                insets.getSystemWindowInsetRight(),
                insets.getSystemWindowInsetBottom()
        );
        requestLayout();
        // Consuming the system window insets stops them from being applied again further down the
        // hierarchy.
        return insets.consumeSystemWindowInsets();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // From API 30 the current window metrics bounds give the size; older releases use
        // Display.getRealSize, which includes the area under the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            displayWidth = bounds.width();
            displayHeight = bounds.height();
        } else {
            getDisplay().getRealSize(realSize);
            displayWidth = realSize.x;
            displayHeight = realSize.y;
        }

        ((DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE)).registerDisplayListener(this, new Handler());
    }

    @Override
    protected void onDetachedFromWindow() {
        ((DisplayManager) getContext().getSystemService(Context.DISPLAY_SERVICE)).unregisterDisplayListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDisplayChanged(int displayId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            displayWidth = bounds.width();
            displayHeight = bounds.height();
        } else {
            getDisplay().getRealSize(realSize);
            displayWidth = realSize.x;
            displayHeight = realSize.y;
        }
        // Requesting insets again leads to onApplyWindowInsets, which stores the new insets and
        // requests layout, so the updated size is used.
        requestApplyInsets();
    }

    @Override
    public void onDisplayAdded(int displayId) {

    }

    @Override
    public void onDisplayRemoved(int displayId) {

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Example: with a 1080x2400 display and a visible frame of (0, 80, 1080, 2280), right
        // becomes 0 and bottom 120; with insets top 80 and bottom 120, both become 0, so children
        // are placed at offset (0, 0).
        getWindowVisibleDisplayFrame(visibleFrame);
        visibleFrame.right = displayWidth - visibleFrame.right;
        visibleFrame.bottom = displayHeight - visibleFrame.bottom;

        visibleFrame.left -= insets.left;
        // The top inset is subtracted only when the frame starts below the top edge, so a frame
        // already at the top does not go negative.
        if (visibleFrame.top > 0) {
            visibleFrame.top -= insets.top;
        }
        visibleFrame.right -= insets.right;
        visibleFrame.bottom -= insets.bottom;

        final int childCount = getChildCount();
        // Children are shifted by the remaining left and top gap, so a child's origin lands on the
        // display's origin; a left gap of 0 and a top gap of 80 give offsets (0, -80).
        final int offsetX = -visibleFrame.left;
        final int offsetY = -visibleFrame.top;
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(offsetX, offsetY,
                        offsetX + child.getMeasuredWidth(), offsetY + child.getMeasuredHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Children are measured exactly to the display size, whatever specs this view receives,
        // while the root takes its own size from super.onMeasure.
        measureChildren(MeasureSpec.makeMeasureSpec(displayWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(displayHeight, MeasureSpec.EXACTLY));
    }
}
