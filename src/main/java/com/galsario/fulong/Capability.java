package com.galsario.fulong;

import java.math.BigInteger;

/**
 * A set of capability bits the client announces at sign-in, sent both as a decimal value and as
 * hex (bits above 63 fit only the hex form).
 */
public class Capability {

    private BigInteger bits = BigInteger.ZERO;

    /** A new set holding the same bits, to add more to. */
    public static Capability copyOf(Capability other) {
        Capability copy = new Capability();
        copy.bits = other.bits;
        return copy;
    }

    public Capability add(int bit) {
        bits = bits.setBit(bit);
        return this;
    }

    /** Adds every bit of other. */
    public Capability addCapability(Capability other) {
        bits = bits.or(other.bits);
        return this;
    }

    public Capability clear(int bit) {
        bits = bits.clearBit(bit);
        return this;
    }

    public boolean has(int bit) {
        return bits.testBit(bit);
    }

    /** The low 64 bits as a number. */
    public long getValue() {
        return bits.longValue();
    }

    /** All bits as lower-case hex, "0" when empty. */
    public String getHex() {
        return bits.toString(16);
    }
}
