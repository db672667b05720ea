package com.galsario.fulong.api.src;

/**
 * Declares no members and is final, so it cannot be extended.
 */
public final class EmptySrcHolderA {

}
