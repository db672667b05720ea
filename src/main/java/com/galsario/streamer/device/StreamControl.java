package com.galsario.streamer.device;

/**
 * Receives lifecycle, pacing and timing events from VideoSurfaceController and its SurfaceFeeder.
 */
public interface StreamControl {

    /**
     * Called when the video stream is started
     *
     * @param overlap overlap frames count
     */
    void onStarted(int overlap);

    /**
     * Called when the video stream is stopped
     */
    void onStopped();

    /**
     * Do actual drawing when requested.
     */
    void onRequestDraw(DrawCallback callback, long deadline);

    /**
     * Update the control about frame rate changed
     *
     * @param fps the frame rate
     */
    void onFrameRate(int fps);

    /**
     * Update the control about encoder is ready.
     */
    void onSourceReady();

    /**
     * Update the control about frame is encoded
     *
     * @param encoded    the presentation timestamp of the encoded frame
     * @param frameBytes the size of encoded frame in bytes
     */
    void onEncoded(long encoded, int frameBytes);

    /**
     * Update the control about the source frame is presented to the renderer surface
     */
    void onPresented(long presented);

    /**
     * Update the control about the codec receives a key frame request
     */
    void onKeyFrameRequested();

    interface StreamControlFactory {
        StreamControl create();
    }

    /**
     * Passed to onRequestDraw; each onDraw call asks the feeder to push its current surface to
     * the renderer once more.
     */
    interface DrawCallback {
        void onDraw();
    }

}
