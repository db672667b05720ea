/*
 * CoordinatorLayout that takes part in Material circular reveal by handing the
 * CircularRevealWidget calls to a CircularRevealHelper built on itself. Drawing and opacity go
 * through the helper once it exists, and actualDraw gives the helper a way to reach the layout's
 * plain drawing.
 */
package reveal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.circularreveal.CircularRevealHelper;
import com.google.android.material.circularreveal.CircularRevealWidget;

public class RevealFrameLayout extends CoordinatorLayout implements CircularRevealWidget {
    @NonNull
    private final CircularRevealHelper revealHelper;

    public RevealFrameLayout(@NonNull Context context) {
        this(context, null);
    }

    public RevealFrameLayout(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        // Built after super returns, so the field is still null while the superclass constructor
        // runs.
        this.revealHelper = new CircularRevealHelper(this);
    }

    @Override
    public void a() {
        // a, b and the getters and setters below pass straight to the helper.
        this.revealHelper.a();
    }

    @Override
    public void b() {
        this.revealHelper.b();
    }

    @Override
    public void actualDraw(Canvas canvas) {
        // Calls CoordinatorLayout's draw directly, because calling draw here would route back into
        // the helper.
        super.draw(canvas);
    }

    @Override
    public void draw(Canvas canvas) {
        CircularRevealHelper revealHelper = this.revealHelper;
        // The field is null only during superclass construction, and then the plain draw is used.
        if (revealHelper != null) {
            revealHelper.draw(canvas);
        } else {
            super.draw(canvas);
        }
    }

    @Override
    public boolean e() {
        // Exposes the base opacity, bypassing the override below.
        return super.isOpaque();
    }

    @Override
    @Nullable
    public Drawable getCircularRevealOverlayDrawable() {
        return this.revealHelper.g();
    }

    @Override
    public int getCircularRevealScrimColor() {
        return this.revealHelper.h();
    }

    @Override
    @Nullable
    public CircularRevealWidget.RevealInfo getRevealInfo() {
        return this.revealHelper.j();
    }

    @Override
    public boolean isOpaque() {
        CircularRevealHelper revealHelper = this.revealHelper;
        if (revealHelper != null) {
            // Once the helper exists, it decides opacity.
            return revealHelper.l();
        }
        return super.isOpaque();
    }

    @Override
    public void setCircularRevealOverlayDrawable(@Nullable Drawable drawable) {
        this.revealHelper.setCircularRevealOverlayDrawable(drawable);
    }

    @Override
    public void setCircularRevealScrimColor(@ColorInt int color) {
        this.revealHelper.setCircularRevealScrimColor(color);
    }

    @Override
    public void setRevealInfo(@Nullable CircularRevealWidget.RevealInfo revealInfo) {
        this.revealHelper.setRevealInfo(revealInfo);
    }
}
