/*
 * Empty final class: no fields, no methods, and no subclasses allowed.
 */
package com.galsario.streamer.utils;

public final class ReservedUtilsZ {}
