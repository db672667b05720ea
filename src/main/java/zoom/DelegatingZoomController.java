/*
 * ZoomController that overrides every public method ZoomController declares so that each one
 * forwards to a replaceable delegate. Callers holding this object can therefore be moved to
 * another controller. The implicit super() call still runs ZoomController's no-argument
 * constructor, which builds a ZoomState with FitZoomStrategy and logs its start-up lines.
 */
package zoom;

import java.util.Observer;

public class DelegatingZoomController extends ZoomController {

    /**
     * Every forwarded call throws NullPointerException while this is null.
     */
    private ZoomController delegate;

    public DelegatingZoomController(ZoomController delegate) {
        setDelegate(delegate);
    }

    /**
     * Only later calls follow the new delegate. Listeners added earlier stay on the old delegate's
     * ZoomState, and getState now returns the new delegate's state.
     */
    public void setDelegate(ZoomController delegate) {
        this.delegate = delegate;
    }

    @Override
    public void zoomAt(float ratio, float focalX, float focalY) {
        delegate.zoomAt(ratio, focalX, focalY);
    }

    @Override
    public void panBy(float deltaX, float deltaY) {
        delegate.panBy(deltaX, deltaY);
    }


    @Override
    public ZoomStrategy replaceStrategy(ZoomStrategy zoomStrategy) {
        // Returns the strategy that the delegate replaced.
        return delegate.replaceStrategy(zoomStrategy);
    }

    @Override
    public void initialize() {
        delegate.initialize();
    }

    @Override
    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        delegate.setSurfaceSize(surfaceWidth, surfaceHeight);
    }

    @Override
    public void setVideoSize(int videoWidth, int videoHeight) {
        delegate.setVideoSize(videoWidth, videoHeight);
    }

    @Override
    public int getContentWidth() {
        // These getters report the delegate's values, not the state this object inherits.
        return delegate.getContentWidth();
    }

    @Override
    public int getContentHeight() {
        return delegate.getContentHeight();
    }

    @Override
    public int getPanY() {
        return delegate.getPanY();
    }

    @Override
    public int getPanX() {
        return delegate.getPanX();
    }

    @Override
    public void setContentWidth(int contentWidth) {
        delegate.setContentWidth(contentWidth);
    }

    @Override
    public void setContentHeight(int contentHeight) {
        delegate.setContentHeight(contentHeight);
    }

    @Override
    public void setPanY(int panY) {
        delegate.setPanY(panY);
    }

    @Override
    public void setPanX(int panX) {
        delegate.setPanX(panX);
    }

    @Override
    public void setPanEnabled(boolean panEnabled) {
        delegate.setPanEnabled(panEnabled);
    }

    @Override
    public void setZoomEnabled(boolean zoomEnabled) {
        delegate.setZoomEnabled(zoomEnabled);
    }

    @Override
    public ZoomState getState() {
        return delegate.getState();
    }

    @Override
    public void setListener(Observer observer) {
        // Replaces every observer on the delegate's state, not only those added through this
        // object.
        delegate.setListener(observer);
    }

    @Override
    public void addListener(Observer observer) {
        delegate.addListener(observer);
    }

    @Override
    public void removeListener(Observer observer) {
        delegate.removeListener(observer);
    }

}
