/*
 * Drives a TextureView as the video output through one transform matrix: scale, then a
 * quarter-turn rotation, then pan. The SurfaceTexture is wrapped in a Surface that is held until
 * destruction, so the base class gets the same object on availability and on release. Size
 * callbacks go to setVideoSize, which decides when layout runs.
 */
package com.galsario.media.video;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextureVideoRenderer extends VideoRenderer implements TextureView.SurfaceTextureListener{
    private final Logger logger = LoggerFactory.getLogger("ST-Media");

    private final TextureView textureView;
    /**
     * Wraps the current SurfaceTexture; null before availability and after destruction.
     */
    private Surface surface2;

    public TextureVideoRenderer(TextureView textureView) {
        logger.trace("");
        this.textureView = textureView;
        textureView.setSurfaceTextureListener(this);
    }

    @Override
    protected void layoutVideo(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int rotation) {
        if (viewWidth == 0 || viewHeight == 0) {
            logger.debug("view:{}x{} invalid",
                    viewWidth, viewHeight);
            return;
        }
        if (videoWidth == 0 || videoHeight == 0) {
            logger.debug("video:{}x{} invalid",
                    videoWidth, videoHeight);
            return;
        }

        logger.trace("view:{}x{} video:{}x{}@{}, zoom:{}",
                viewWidth, viewHeight,
                videoWidth, videoHeight,
                rotation,
                getZoom());

        android.graphics.Matrix matrix = textureView.getTransform(null);
        // Normalizes into 0..359, e.g. -90 becomes 270, so the branches below can match it.
        while (rotation < 0) {
            rotation += 360;
        }
        rotation %= 360;

        float scaleW = getZoom() * videoWidth / viewWidth;
        float scaleH = getZoom() * videoHeight / viewHeight;

        // setScale replaces the whole matrix, so the transform fetched above is fully overwritten.
        matrix.setScale(scaleW, scaleH, 0, 0);

        // A 90 degree turn about the origin moves the scaled content into negative x. Shifting it
        // right by its scaled height (videoHeight times zoom) brings it back into view. Angles
        // other than 90, 180 and 270 get only the scale.
        if (rotation == 90) {
            final int height = videoHeight;
            matrix.postRotate(rotation, 0, 0);
            matrix.postTranslate(height * getZoom(), 0);
        } else if (rotation == 180) {
            // Turning about the centre of the scaled content keeps it in the same rectangle.
            float width = videoWidth * getZoom();
            float height = videoHeight * getZoom();
            matrix.postRotate(rotation, width / 2, height / 2);
        } else if (rotation == 270) {
            matrix.postRotate(rotation, 0, 0);
            matrix.postTranslate(0, videoWidth * getZoom());
        }
        // Pan is added last, so the offsets move the content along screen axes whatever the
        // rotation.
        matrix.postTranslate(getOffsetX(), getOffsetY());
        textureView.setTransform(matrix);

        textureView.invalidate();
    }

    //
    // android.view.TextureView.SurfaceTextureListener impl.
    //
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surface2 = new Surface(surface);
        onSurfaceAvailable(surface2);
        setVideoSize(width, height);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        setVideoSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        onSurfaceReleased(surface2);
        // This class created the Surface, so it releases it here. Returning true lets the
        // TextureView release the SurfaceTexture itself.
        surface2.release();
        surface2 = null;
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
