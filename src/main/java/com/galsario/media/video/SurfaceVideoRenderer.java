/*
 * Drives a SurfaceView as the video output. Surface creation and destruction go to the base
 * renderer's surface hooks, and each size change is recorded as the video size. Layout moves and
 * scales the whole view, while the base class decides when layoutVideo runs.
 */
package com.galsario.media.video;

import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SurfaceVideoRenderer extends VideoRenderer implements SurfaceHolder.Callback {
    private final Logger logger = LoggerFactory.getLogger("ST-Media");

    private final SurfaceView surfaceView;

    public SurfaceVideoRenderer(SurfaceView surfaceView) {
        logger.trace("");
        this.surfaceView = surfaceView;
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    protected void layoutVideo(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int rotation) {
        if (viewWidth == 0 || viewHeight == 0) {
            logger.debug("view:{} x {} invalid",
                    viewWidth, viewHeight);
            return;
        }
        if (videoWidth == 0 || videoHeight == 0) {
            logger.debug("video:{} x {} invalid",
                    videoWidth, videoHeight);
            return;
        }

        logger.trace("view:{} x {} video:{} x {} @{}",
                viewWidth, viewHeight,
                videoWidth, videoHeight,
                rotation);

        // Each scale is zoom times the ratio of the two size arguments; e.g. zoom 2, videoWidth
        // 540, viewWidth 1080 gives scaleX 2 * 540 / 1080 = 1.0. Rotation is only logged here, and
        // the view is never rotated.
        float scaleW = getZoom() * videoWidth / viewWidth;
        float scaleH = getZoom() * videoHeight / viewHeight;

        surfaceView.setTranslationX(getOffsetX());
        surfaceView.setTranslationY(getOffsetY());
        // The pivot sits at the top-left corner, so scaling grows right and down from the
        // translated origin instead of around the view's centre.
        surfaceView.setPivotX(0);
        surfaceView.setPivotY(0);
        surfaceView.setScaleX(scaleW);
        surfaceView.setScaleY(scaleH);

        surfaceView.invalidate();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        setVideoSize(width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        onSurfaceAvailable(holder.getSurface());
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        onSurfaceReleased(holder.getSurface());
    }
}
