/*
 * Holds immutable session parameters whose fields Gson maps to the JSON keys Fps, Annotation and
 * MaxFPS; maxFps is boxed so it can be null.
 */
package com.galsario.streamer.session;

import com.google.gson.annotations.SerializedName;

public class SessionParams {
    @SerializedName("Fps")
    public final int fps;

    @SerializedName("Annotation")
    public final int annotation;

    @SerializedName("MaxFPS")
    public final Integer maxFps;

    /**
     * Takes annotation before fps, unlike the field order.
     */
    public SessionParams(int annotation, int fps, Integer maxFps) {
        this.annotation = annotation;
        this.fps = fps;
        this.maxFps = maxFps;
    }
}
