/*
 * Declares a final class with no members of its own.
 */
package com.galsario.media.audio;

public final class AudioUtils {
}
