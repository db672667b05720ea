/*
 * Declares an empty final class with no members in this package.
 */
package com.galsario.streamer.session;

public final class SessionConstants {
}
