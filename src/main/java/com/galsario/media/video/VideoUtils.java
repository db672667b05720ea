/*
 * A final class with only a public no-argument constructor and no other members.
 */
package com.galsario.media.video;

public final class VideoUtils {
    public VideoUtils() {
    }
}
