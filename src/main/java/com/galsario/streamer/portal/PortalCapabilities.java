/*
 * Holds fixed capability sets for the login sessions to declare, each a Capability built by
 * chaining add calls with numeric identifiers. SOS and CSRS both start from copyOf(BASE) and add
 * their own identifiers, while LEGACY is assembled on its own without BASE. Flags gives bit values
 * for combining options.
 */
package com.galsario.streamer.portal;

import com.galsario.fulong.Capability;

/**
 * Various device capabilities declared to portal server
 */
public final class PortalCapabilities {

    /**
     * common capabilities shared by all type of products
     */
    public static final Capability BASE = new Capability()
            .add(12)
            .add(1)
            .add(5)
            .add(8)
            .add(11)
            .add(13)
            .add(19)
            .add(32)
            .add(22)
            .add(38)
            .add(65)
            .add(71)
            .add(113)
            .add(138)
            .add(132);

    /**
     * capabilities combination for SOS
     */
    public static final Capability SOS = Capability
            // copy common BASE set
            .copyOf(BASE)
            .add(9)
            .add(60)
            .add(62)
            .add(83)
            .add(80)
            .add(85)
            .add(86)
            .add(88)
            .add(84)
            .add(91)
            .add(81)
            .add(115)
            .add(133)
            .add(96)
            .add(149)
            .add(95);

    /**
     * capabilities combination for CSRS
     */
    public static final Capability CSRS = Capability
            // copy common BASE set
            .copyOf(BASE)
            .add(24)
            .add(23)
            .add(25)
            .add(18)
            .add(52)
            .add(53)
            .add(56)
            .add(59)
            .add(60)
            .add(62)
            .add(28)
            .add(83)
            .add(80)
            .add(85)
            .add(86)
            .add(88)
            .add(84)
            .add(91)
            .add(94)
            .add(81)
            .add(27)
            .add(90)
            .add(115)
            .add(66)
            .add(149)
            .add(95)
            .add(118)
            .add(135)
            .add(169)
            .add(170);

    /**
     * Built directly rather than from BASE, so changes to BASE do not reach it; it shares some
     * identifiers with BASE but lacks others, such as 12, 5 and 13.
     */
    public static final Capability LEGACY = new Capability()
            .add(8)
            .add(11)
            .add(19)
            .add(32)
            .add(22)
            .add(38)
            .add(65)
            .add(9)
            .add(62)
            .add(83)
            .add(80)
            .add(84)
            .add(1)
            .add(115)
            .add(91);

    /**
     * Each non-zero value is a distinct power of two, so flags combine with bitwise OR and are
     * tested with AND; for example, FLAG_ONE | FLAG_FOUR is 5, and 5 & FLAG_TWO is 0.
     */
    public static class Flags {
        public static final int NONE = 0;
        public static final int FLAG_ONE = 1;
        public static final int  FLAG_TWO = 2;
        public static final int  FLAG_FOUR = 4;
        public static final int FLAG_EIGHT = 8;
        public static final int FLAG_SIXTEEN = 16;
    }
}
