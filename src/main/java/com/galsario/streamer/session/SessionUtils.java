/*
 * Declares an empty final class that holds no members.
 */
package com.galsario.streamer.session;

public final class SessionUtils {
}
