package com.galsario.fulong;

/**
 * The capabilities this app build announces; bits are added by the app (e.g. push support).
 */
public class FulongCapabilities extends Capability {

    @Override
    public FulongCapabilities add(int bit) {
        super.add(bit);
        return this;
    }
}
