/*
 * Declares an empty final class with no fields, methods or constants.
 */
package com.galsario.fulong.api.src;

public final class SrcConstantsK {
}
