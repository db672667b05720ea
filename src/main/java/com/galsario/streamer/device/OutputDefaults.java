/*
 * Declares an empty final class with no fields, constants or methods.
 */
package com.galsario.streamer.device;

public final class OutputDefaults {
}
