/*
 * Declares a final class with no members of its own.
 */
package com.galsario.streamer.addon;

public final class AddonUtils {
}
