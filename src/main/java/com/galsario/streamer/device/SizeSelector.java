/*
 * Keeps a primary and a fallback size and recomputes the selected size inside each setter, so
 * getSelectedSize reflects the latest pair without a separate update call.
 */
package com.galsario.streamer.device;

import android.graphics.Point;

// Selects the size with the smaller non-zero height of the two given sizes
public class SizeSelector {
    private Point primarySize;
    private Point selectedSize;
    private Point fallbackSize;

    public Point getPrimarySize() {
        return primarySize;
    }

    public Point getSelectedSize() {
        return selectedSize;
    }

    public Point getFallbackSize() {
        return fallbackSize;
    }

    /**
     * A null or zero-height size loses to the other one. On equal heights the fallback wins.
     * Example: primary 1280x720 against fallback 1920x1080 selects the primary, since 720 < 1080.
     */
    public void setPrimarySize(Point size) {
        primarySize = size;
        if (size == null) {
            selectedSize = fallbackSize;
        } else if (fallbackSize == null) {
            selectedSize = size;
        } else if (size.y == 0) {
            selectedSize = fallbackSize;
        } else if (fallbackSize.y == 0) {
            selectedSize = size;
        } else if (size.y < fallbackSize.y) {
            selectedSize = size;
        } else {
            selectedSize = fallbackSize;
        }
    }

    /**
     * Mirrors setPrimarySize, but equal heights keep the primary, so in both setters a tie goes to
     * the size that was not just set. With both sizes null the selection is null.
     */
    public void setFallbackSize(Point size) {
        fallbackSize = size;
        if (primarySize == null) {
            selectedSize = size;
        } else if (fallbackSize == null) {
            selectedSize = primarySize;
        } else if (fallbackSize.y == 0) {
            selectedSize = primarySize;
        } else if (primarySize.y == 0) {
            selectedSize = size;
        } else if (fallbackSize.y < primarySize.y) {
            selectedSize = size;
        } else {
            selectedSize = primarySize;
        }
    }
}
