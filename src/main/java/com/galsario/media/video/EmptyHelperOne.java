package com.galsario.media.video;

/**
 * Holds no state or behavior. Final, so it cannot be subclassed.
 */
final public class EmptyHelperOne {
    // intended empty class
}
