/*
 * Declares an empty final class in this package with no members.
 */
package com.galsario.streamer;

public final class ReservedB {
}
