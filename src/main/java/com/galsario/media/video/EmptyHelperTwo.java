package com.galsario.media.video;

/**
 * Holds no state or behavior. Final, so it cannot be subclassed.
 */
final public class EmptyHelperTwo {
    // intended empty class
}
