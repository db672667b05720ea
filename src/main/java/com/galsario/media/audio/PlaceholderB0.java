package com.galsario.media.audio;

/**
 * Declares no members; final, so it cannot be subclassed.
 */
public final class PlaceholderB0 {

}
