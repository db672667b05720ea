/*
 * Empty final class with no fields or methods.
 */
package com.galsario.streamer;

public final class PlaceholderTwo {
}
