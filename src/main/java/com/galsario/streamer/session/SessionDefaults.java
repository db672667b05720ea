/*
 * Declares an empty final class that has no fields or methods.
 */
package com.galsario.streamer.session;

public final class SessionDefaults {
}
