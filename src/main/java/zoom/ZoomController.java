/*
 * Turns zoom and pan gestures into updates on a ZoomState it owns, and passes size changes,
 * strategy swaps and listeners straight to that state. Gestures are ignored while their flag is
 * off. Content size and pan values are stored here and pushed into the state's margins.
 */
package zoom;

import java.util.Observer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZoomController {
    private final static boolean DEBUG = ZoomConstants.DEBUG;
    private final Logger logger = LoggerFactory.getLogger("ST-Zoom");

    private final ZoomState state;
    private int contentWidth;
    private int contentHeight;
    private int panY;
    private int panX;
    private boolean zoomEnabled = true;
    private boolean panEnabled = true;

    public ZoomController() {
        this(new FitZoomStrategy());
    }

    public ZoomController(ZoomStrategy zoomStrategy) {
        state = new ZoomState(zoomStrategy);
        logger.info("Zoom Controller initialize");
        logger.info("Zooming:{}, Panning:{}", zoomEnabled? "ENABLED" : "DISABLED", panEnabled? "ENABLED": "DISABLED");
    }

    public void zoomAt(float ratio, float focalX, float focalY) {
        if (!zoomEnabled) return;

        float composition = state.getCurrentRatio();
        float oldRatio = state.setRatio(ratio, false);
        // setRatio returns the clamped ratio, so oldRatio holds the new value and deltaRatio is
        // the relative change; going from 1.0 to 2.0 gives 1.0.
        float deltaRatio = (oldRatio - composition) / composition;
        // Scaling the pan's offset from the focus keeps that point fixed. With pan 0, focal 100
        // and ratio 1 to 2, deltaX is -100, and content x 100 stays at screen 100 (100*2 - 100).
        float deltaX = (state.getPanX() - focalX) * deltaRatio;
        float deltaY = (state.getPanY() - focalY) * deltaRatio;

        if (deltaX != 0f || deltaY != 0f) {
            int newX = state.getPanX() + (int) deltaX;
            int newY = state.getPanY() + (int) deltaY;
            // Neither update notifies here. setPan still clamps, so the focus can drift at the
            // edges.
            state.setPan(newX, newY, false);
        }

        // One notification covers the ratio and pan changes together.
        state.notifyIfChanged();
    }

    public void panBy(float deltaX, float deltaY) {
        if (!panEnabled) return;

        // Deltas are truncated to int, so a move under one pixel changes nothing.
        if (deltaX != 0 || deltaY != 0) {
            int newX = state.getPanX() + (int) deltaX;
            int newY = state.getPanY() + (int) deltaY;
            state.setPan(newX, newY, true);
        }
    }

    public ZoomStrategy replaceStrategy(ZoomStrategy zoomStrategy) {
        return state.setZoomStrategy(zoomStrategy);
    }

    public void initialize() {
        state.initialize();
    }

    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        state.setSurfaceSize(surfaceWidth, surfaceHeight);
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        state.setVideoSize(videoWidth, videoHeight);
    }

    /**
     * These getters return the values last passed to the setters below, not the state's current
     * pan.
     */
    public int getContentWidth() {
        return contentWidth;
    }

    public int getContentHeight() {
        return contentHeight;
    }

    public int getPanY() {
        return panY;
    }

    public int getPanX() {
        return panX;
    }

    /**
     * Each setter stores one value and passes all four to setMargins, which re-clamps the pan and
     * notifies if it moves.
     */
    public void setContentWidth(int contentWidth) {
        this.contentWidth = contentWidth;
        state.setMargins(panX, panY, this.contentWidth, contentHeight);
    }

    public void setContentHeight(int contentHeight) {
        this.contentHeight = contentHeight;
        state.setMargins(panX, panY, contentWidth, this.contentHeight);
    }

    public void setPanY(int panY) {
        this.panY = panY;
        state.setMargins(panX, this.panY, contentWidth, contentHeight);
    }

    public void setPanX(int panX) {
        this.panX = panX;
        state.setMargins(this.panX, panY, contentWidth, contentHeight);
    }

    /**
     * The flags gate only zoomAt and panBy; the setters above still act while a flag is off.
     */
    public void setPanEnabled(boolean panEnabled) {
        this.panEnabled = panEnabled;
    }

    public void setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
    }

    public ZoomState getState() {
        return state;
    }

    public void setListener(Observer observer) {
        // Removes every observer on the state, including those added with addListener.
        state.deleteObservers();
        state.addObserver(observer);
    }

    public void addListener(Observer observer) {
        state.addObserver(observer);
    }

    public void removeListener(Observer observer) {
        state.deleteObserver(observer);
    }
}
