package com.galsario.streamer.session;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galsario.streamer.utils.BitSetUtils;

import java.util.BitSet;
import java.util.Objects;

/**
 * The permissions a peer holds in a session, from the hex string the engine and the server send
 * (bit 2 keystroke, 7 control, 18 voice, 19 clipboard, 21 CSR, ...). A missing or unreadable
 * string grants nothing.
 */
public class SessionPeer {
    private final String hex;
    private final BitSet bits;

    public SessionPeer(@Nullable String hex) {
        this.hex = hex;
        final BitSet parsed = BitSetUtils.fromHexString(hex);
        this.bits = parsed != null ? parsed : new BitSet();
    }

    public boolean hasPermission(int bit) {
        return BitSetUtils.getBit(bits, bit);
    }

    /** Bits 0-31 as an int. */
    public int getMask() {
        return BitSetUtils.toInt(bits);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SessionPeer && bits.equals(((SessionPeer) o).bits);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bits);
    }

    @NonNull
    @Override
    public String toString() {
        return "<peer permission:" + hex + ">";
    }
}
