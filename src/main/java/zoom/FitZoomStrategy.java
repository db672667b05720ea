package zoom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A strategy will fit the video to Surface View
 *
 * <p>Once the video size changed or surface changed, the strategy will re-calculate a mini ratio to fit in the Surface View
 * Also, calculate the x y pan to make the video is  in the very center
 *
 */
public class FitZoomStrategy implements ZoomStrategy {
    private final static boolean DEBUG = ZoomConstants.DEBUG;
    private final Logger logger = LoggerFactory.getLogger("ST-Zoom");

    /**
     * A strategy will fit the video to Surface View.
     *
     * User can adjust the mini ration by {@link ZoomState#setMinRatio(float)}.
     * Once this strategy apply, the current ratio and mini ratio will be the same.
     * User can adjust new x y pan with {@link ZoomState#setPan(int, int, boolean)}.
     *
     * @param state  zoom state of target
     * @param surfaceWidth current surface width
     * @param surfaceHeight current surface height
     * @param videoWidth current video width
     * @param videoHeight current video height
     */
    @Override
    public void apply(ZoomState state, int surfaceWidth, int surfaceHeight, int videoWidth, int videoHeight) {
        // Largest ratio that fits both sides. Surface 1080x1920 with video 1920x1080 gives 0.5625,
        // a 1080x607 image, and pan 0,656.
        float ratio = Math.min(surfaceWidth / (float) videoWidth, surfaceHeight / (float) videoHeight);
        int panX = (surfaceWidth - (int) (videoWidth * ratio)) / 2;
        int panY = (surfaceHeight - (int) (videoHeight * ratio)) / 2;

        // The floor is set before the ratio, so setRatio clamps against the new minimum.
        state.setMinRatio(ratio);
        state.setRatio(ratio, true);
        // Pan is set last because its bounds use the ratio just applied.
        state.setPan(panX, panY, true);
    }
}
