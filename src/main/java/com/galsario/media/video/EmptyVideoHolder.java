/*
 * A final class with no members, so it holds no state and defines no behavior.
 */
package com.galsario.media.video;

public final class EmptyVideoHolder {
}
