package graphics.canvas;

import android.graphics.Canvas;
import android.graphics.RectF;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * Compat helpers for {@link Canvas}.
 * */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class CanvasCompat {
    /**
     * Callback that draws on a canvas.
     * */
    public interface DrawCallback {
        public void onDraw(@NonNull Canvas canvas);
    }

    /**
     * Private constructor: only static helpers, so the class is never instantiated.
     */
    private CanvasCompat() {
    }

    /**
     * Saves a layer with the given alpha; passes {@link Canvas#ALL_SAVE_FLAG} on API 21 and lower.
     *
     * @see #saveLayerAlphaCompat(Canvas, float, float, float, float, int)
     */
    public static int saveLayerAlphaCompat(@NonNull final Canvas canvas, @Nullable final RectF bounds, int alpha) {
        // Returns the save count to pass to restoreToCount; bounds may be null for an unbounded
        // layer, and alpha runs from 0 to 255.
        if (android.os.Build.VERSION.SDK_INT <= 21)
            return canvas.saveLayerAlpha(bounds, alpha, Canvas.ALL_SAVE_FLAG);
        else
            return canvas.saveLayerAlpha(bounds, alpha);
    }

    /**
     * Saves a layer with the given alpha; passes {@link Canvas#ALL_SAVE_FLAG} on API 21 and lower.
     */
    public static int saveLayerAlphaCompat(@NonNull final Canvas canvas, float left, float top, float right, float bottom, int alpha) {
        // Same API level split as the RectF overload, with the bounds given as four edges.
        if (android.os.Build.VERSION.SDK_INT <= 21)
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha, Canvas.ALL_SAVE_FLAG);
        else
            return canvas.saveLayerAlpha(left, top, right, bottom, alpha);
    }
}
