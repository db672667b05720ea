/*
 * Declares an empty final class that has no members or behaviour.
 */
package com.galsario.streamer.tracking;

public final class TrackingHelper {
}
