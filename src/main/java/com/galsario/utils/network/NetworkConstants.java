package com.galsario.utils.network;

/**
 * The final modifier and the private constructor block both instantiation and subclassing.
 */
public final class NetworkConstants {

    private NetworkConstants() {
        // ensure there is no instantiation
    }
}
