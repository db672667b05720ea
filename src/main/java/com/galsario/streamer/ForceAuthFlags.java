/*
 * Holds a mutable int bit set, starting at 0x30, that callers change through chained addFlags,
 * clearFlags and updateForceAuth calls and read with getFlags. Every change goes through
 * setForceAuthFlags, which stores and logs the new hex value only when it differs from the current
 * one.
 */
package com.galsario.streamer;

import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForceAuthFlags {
    static final int DEFAULT_FLAGS = AuthFlagValues.BIT_16 | AuthFlagValues.BIT_32;

    private static final Logger LOG = LoggerFactory.getLogger("ST-Main");

    private int flags = DEFAULT_FLAGS;

    private void setForceAuthFlags(int flags) {
        if (this.flags != flags) {
            this.flags = flags;
            LOG.trace("forceAuthFlags:0x{}", Integer.toHexString(flags));
        }
    }

    public ForceAuthFlags clearFlags(int flags) {
        int old = this.flags;
        // Clears only when every requested bit is already set: from 0x30, clearing 0x10 gives
        // 0x20, while clearing 0x14 leaves 0x30 unchanged because 0x04 is not set.
        if (flags == (flags & old)) {
            setForceAuthFlags(old ^ flags);
        }

        return this;
    }

    public ForceAuthFlags addFlags(int flags) {
        setForceAuthFlags(this.flags | flags);

        return this;
    }

    public int getFlags() {
        return flags;
    }

    //addForceAuthFlags or clearForceAuthFlags
    public ForceAuthFlags updateForceAuth(boolean flag, String securityCode) {
        // The security code itself is not logged
        LOG.trace("enable:{} securityCode:<{}>", flag, TextUtils.isEmpty(securityCode) ? "" : "******");
        // BIT_4 ends up set only when enabled with a non-empty code; disabling, or an empty code,
        // clears it.
        if (flag) {
            if (!TextUtils.isEmpty(securityCode)) {
                addFlags(AuthFlagValues.BIT_4);
            } else {
                clearFlags(AuthFlagValues.BIT_4);
            }
        } else {
            clearFlags(AuthFlagValues.BIT_4);
        }

        return this;
    }

    interface AuthFlagValues {
        int NONE = 0x0000;
        int BIT_1 = 0x0001;
        int BIT_2 = 0x0002;
        int BIT_4 = 0x0004;
        int BIT_8 = 0x0008;
        int BIT_16 = 0x0010;
        int BIT_32 = 0x0020;
    }
}
