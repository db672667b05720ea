/*
 * Observable model of the zoom: ratio limits, surface and video sizes, pan, margins, and the
 * strategy that sets the starting view. Setters clamp their input and mark a change when a value
 * moves, then notify at once or leave it to notifyIfChanged. Either size setter reruns initialize,
 * which needs all four sizes to be nonzero.
 */
package zoom;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The state of Zoom, encapsulated pan, zoom
 */
public class ZoomState extends Observable {
    private final static boolean DEBUG = ZoomConstants.DEBUG;
    private final Logger logger = LoggerFactory.getLogger("ST-Zoom");

    /**
     * The ratio stays at or below 10 unless minRatio is set above it, since no setter changes
     * maxRatio.
     */
    private float maxRatio = 10f;
    private float minRatio = 1f;
    private float currentRatio = 1f;
    private int videoWidth = 0, videoHeight = 0;
    private int surfaceWidth = 0, surfaceHeight = 0;
    private int panX = 0, panY = 0;
    private int marginLeft = 0, marginRight = 0, marginTop = 0, marginBottom = 0;
    private ZoomStrategy zoomStrategy;

    public ZoomState(ZoomStrategy zoomStrategy) {
        setZoomStrategy(zoomStrategy);
    }

    /**
     * Inverse of toScreen: with ratio 2 and pan 50, screen 150 maps to content 50.
     */
    public Point2 toContent(float screenX, float screenY) {
        return new Point2((screenX - panX) / currentRatio, (screenY - panY) / currentRatio);
    }

    public Point2 toScreen(float contentX, float contentY) {
        return new Point2(contentX * currentRatio + panX, contentY * currentRatio + panY);
    }

    public boolean isOutside(float screenX, float screenY) {
        Point2 point = toContent(screenX, screenY);
        return point.posX < 0 || point.posX > videoWidth
                || point.posY < 0 || point.posY > videoHeight;
    }

    public void notifyIfChanged() {
        if (hasChanged()) {
            notifyObservers();
        }
    }

    /**
     * Does nothing until all four sizes are nonzero, whichever size setter runs first.
     */
    public void initialize() {
        if (surfaceWidth == 0 || surfaceHeight == 0 || videoWidth == 0
                || videoHeight == 0) {
            return;
        }

        zoomStrategy.apply(this, surfaceWidth, surfaceHeight, videoWidth, videoHeight);
        logger.info("Zoom initialize");
        logger.info("Surface:{}x{}", surfaceWidth, surfaceHeight);
        logger.info("Video:{}x{}", videoWidth, videoHeight);
        logger.info("Min ratio:{}, Max ratio:{}", minRatio, maxRatio);
        // Notifies even if nothing changed. Strategies that call setRatio and setPan with notify
        // true can trigger earlier notifications as well.
        setChanged();
        notifyObservers();
    }

    /**
     * The bounds depend on currentRatio, so the ratio is set before the pan. With surface 1000,
     * video 500 and ratio 1, the pan may be 0 to 500. At ratio 4 the video is 2000 wide and the
     * pan runs from -1000 to 0, which keeps the surface covered.
     */
    public void setPan(int targetX, int targetY, boolean notify) {
        int boundX = surfaceWidth - (int) (videoWidth * currentRatio) - marginRight;
        int boundY = surfaceHeight - (int) (videoHeight * currentRatio) - marginBottom;

        int minX = Math.min(marginLeft, boundX);
        int maxX = Math.max(marginLeft, boundX);
        int minY = Math.min(marginTop, boundY);
        int maxY = Math.max(marginTop, boundY);

        targetX = targetX < minX ? minX : targetX;
        targetX = targetX > maxX ? maxX : targetX;
        targetY = targetY < minY ? minY : targetY;
        targetY = targetY > maxY ? maxY : targetY;

        if (panX != targetX || panY != targetY) {
            panX = targetX;
            panY = targetY;
            setChanged();
            if (notify) notifyObservers();
        }
    }

    /**
     * The order is top, right, bottom, left. The current pan is re-clamped to the new bounds, with
     * a notification if it moves.
     */
    public void setMargins(int marginTop, int marginRight, int marginBottom, int marginLeft) {
        this.marginTop = marginTop;
        this.marginRight = marginRight;
        this.marginBottom = marginBottom;
        this.marginLeft = marginLeft;
        setPan(panX, panY, true);
    }

    public float setRatio(float ratio, boolean notify) {
        float oldRatio = currentRatio;
        // Max is applied before min, so if minRatio exceeds maxRatio the result is minRatio. The
        // pan is not re-clamped here.
        currentRatio = Math.min(maxRatio, ratio);
        currentRatio = Math.max(minRatio, currentRatio);

        if (oldRatio != currentRatio) {
            setChanged();
            if (notify) notifyObservers();
        }
        return currentRatio;
    }

    /**
     * Takes effect at the next initialize, and returns the previous strategy, which is null the
     * first time.
     */
    public ZoomStrategy setZoomStrategy(ZoomStrategy zoomStrategy) {
        ZoomStrategy old = this.zoomStrategy;
        this.zoomStrategy = zoomStrategy;
        return old;
    }

    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        this.surfaceWidth = surfaceWidth;
        this.surfaceHeight = surfaceHeight;
        // Every size change reapplies the strategy, which resets ratio and pan.
        initialize();
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        initialize();
    }

    public void setMinRatio(float minRatio) {
        // Does not clamp currentRatio; the new floor applies from the next setRatio.
        this.minRatio = minRatio;
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public int getMarginRight() {
        return marginRight;
    }

    public int getMarginTop() {
        return marginTop;
    }

    public float getCurrentRatio() {
        return currentRatio;
    }

    public int getPanY() {
        return panY;
    }

    public int getPanX() {
        return panX;
    }

    public int getMinPanY() {
        // Gap between the scaled video's bottom edge and the surface's: surface 1000, scaled
        // height 800 and pan 100 give 100. The value is negative when the video runs past the
        // bottom.
        return surfaceHeight - (int) (videoHeight * currentRatio) - panY;
    }

    public int getMinPanX() {
        return surfaceWidth - (int) (videoWidth * currentRatio) - panX;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public static class Point2 {
        public float posX;
        public float posY;

        public Point2() {
        }

        public Point2(float x, float y) {
            this.posX = x;
            this.posY = y;
        }
    }
}
