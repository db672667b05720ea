package zoom;

/**
 * The <code>ZoomStrategy</code> interface of Zoom Controller define the mini zoom ratio and the initial pan x y of current
 * surface and video size.
 *
 * After {@link ZoomController#initialize()}, the {@link ZoomState} will call
 * {@link ZoomStrategy#apply(ZoomState, int, int, int, int)}.
 * User can just calculate the new mini zoom ratio and new pan x y, then call {@link ZoomState#setPan(int, int, boolean)},
 * {@link ZoomState#setRatio(float, boolean)} and {@link ZoomState#setMinRatio(float)}
 */
public interface ZoomStrategy {
    /**
     * Strategy of zoom controller.
     *
     * @param state  zoom state of target
     * @param surfaceWidth current surface width
     * @param surfaceHeight current surface height
     * @param videoWidth current video width
     * @param videoHeight current video height
     */
    void apply(ZoomState state, int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight);
}
