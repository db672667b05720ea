/*
 * Draws overlay content from touch events that another class passes to handleTouch: freehand
 * strokes, or in laser mode a pointer image at the last touch point. Finished strokes are kept in
 * paths and are redrawn, along with the stroke in progress, on every onDraw. init must run before
 * anything appears, because until then the paint and the pointer image stay null and onDraw skips
 * them.
 */
package com.galsario.streamer.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import res.R;

public class LaserOverlayView extends View {
    private static final Logger logger = LoggerFactory.getLogger("ST-SRS");

    /**
     * Completed strokes, added on each ACTION_UP in drawing mode and emptied only by clear.
     */
    private final List<Path> paths = new ArrayList<>();

    private boolean laserMode;
    private Paint paint;
    /**
     * Stroke being drawn. It stays set after ACTION_UP and is replaced at the next ACTION_DOWN.
     */
    private Path path;

    private Drawable laserDrawable;
    /**
     * Top-left corner of the pointer image; a 0 in either coordinate hides it.
     */
    private int laserX;
    private int laserY;

    public LaserOverlayView(Context context) {
        this(context, null);
    }

    public LaserOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LaserOverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void clear() {
        if (path != null) {
            // Resets the current stroke in place, so it draws as empty even though path still
            // refers to it.
            path.reset();
        }
        paths.clear();
        invalidate();
    }

    public void init() {
        paint = new Paint();
        paint.setColor(getResources().getColor(R.color.draw_stroke));
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);

        laserDrawable = ContextCompat.getDrawable(getContext(), R.drawable.laser_pointer);
    }

    /**
     * Recycles the event once handled, so the caller must not touch it after passing it in.
     * Actions other than DOWN, UP and MOVE only trigger a redraw.
     */
    public void handleTouch(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (laserMode) {
                    laserX = (int) event.getX();
                    laserY = (int) event.getY();
                } else {
                    path = new Path();
                    path.reset();
                    path.moveTo(event.getX(), event.getY());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (laserMode) {
                    laserX = 0;
                    laserY = 0;
                } else {
                    // In drawing mode, an UP with no DOWN before it adds null, which onDraw skips.
                    paths.add(path);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (laserMode) {
                    laserX = (int) event.getX();
                    laserY = (int) event.getY();
                } else if (path != null) {
                    path.lineTo(event.getX(), event.getY());
                }
                break;
        }
        invalidate();
        event.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Path savedPath : paths) {
            if (savedPath != null && paint != null) {
                canvas.drawPath(savedPath, paint);
            }
        }

        if (path != null && paint != null) {
            canvas.drawPath(path, paint);
        }

        // The image's top-left corner sits at the touch point and the image keeps its intrinsic
        // size. A touch exactly on the left or top edge hides it, just as the reset after
        // ACTION_UP does.
        if (laserMode && laserX != 0 && laserY != 0 && laserDrawable != null) {
            laserDrawable.setBounds(
                    laserX,
                    laserY,
                    laserX + laserDrawable.getIntrinsicWidth(),
                    laserY + laserDrawable.getIntrinsicHeight());
            laserDrawable.draw(canvas);
        }
    }

    /**
     * Does not redraw; the change shows on the next touch.
     */
    public void setLaserMode(boolean laserMode) {
        this.laserMode = laserMode;
    }
}
