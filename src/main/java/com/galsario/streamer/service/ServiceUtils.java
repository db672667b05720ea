/*
 * Holder class; the private constructor blocks creating instances.
 */
package com.galsario.streamer.service;

public final class ServiceUtils {
    private ServiceUtils() {}
}
