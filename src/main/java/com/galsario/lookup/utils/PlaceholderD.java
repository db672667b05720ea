/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.galsario.lookup.utils;

public final class PlaceholderD {
}
