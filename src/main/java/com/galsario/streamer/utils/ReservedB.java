/*
 * Declares an empty final class with no members or behavior.
 */
package com.galsario.streamer.utils;

public final class ReservedB {
}
