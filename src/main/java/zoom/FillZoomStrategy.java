package zoom;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A strategy will fill the video to Surface View
 *
 * <p>Once the video size changed or surface changed, the strategy will re-calculate a mini ratio to fill in the Surface View
 * Also, calculate the x y pan of the video
 *
 */
public class FillZoomStrategy implements ZoomStrategy {
    private final static boolean DEBUG = ZoomConstants.DEBUG;
    private final Logger logger = LoggerFactory.getLogger("ST-Zoom");

    /**
     * A strategy will fill the video to Surface View.
     *
     * User can adjust the mini ration by {@link ZoomState#setMinRatio(float)}.
     * Once this strategy apply, the current ratio will be the calculated value.
     * Also, mini ratio will be the small one.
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
        float widthRatio = surfaceWidth / (float) videoWidth;
        float heightRatio = surfaceHeight / (float) videoHeight;
        float minRatio = Math.min(widthRatio, heightRatio);

        int panX = 0, panY;
        // Cover ratio: one side fills the surface and the other overflows. Surface 1000x1500 with
        // video 1000x1000 gives 1.5, a 1500x1500 image, panY 0, and 500 px past the right edge.
        float ratio = Math.max(widthRatio, heightRatio);
        // Bottom-aligns the image vertically, while panX 0 keeps it on the left edge.
        panY = surfaceHeight - (int) (videoHeight * ratio);
        // On a landscape surface the video is fitted and centered instead
        if (surfaceWidth > surfaceHeight) {
            ratio = Math.min(widthRatio, heightRatio);
            panX = (surfaceWidth - (int) (videoWidth * ratio)) / 2;
            panY = (surfaceHeight - (int) (videoHeight * ratio)) / 2;
        }

        // In portrait the floor is the smaller fit ratio, so the user can zoom out to see the
        // whole video.
        state.setMinRatio(minRatio);
        state.setRatio(ratio, true);
        state.setPan(panX, panY, true);
    }
}
