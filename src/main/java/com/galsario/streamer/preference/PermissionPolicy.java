package com.galsario.streamer.preference;

/**
 * The session request permission (0 accept without asking, 1 ask and refuse when unanswered,
 * 2 ask and accept when unanswered) when two sources each give one.
 */
public final class PermissionPolicy {

    private PermissionPolicy() {
    }

    /**
     * The stricter of the two: asking with refusal on timeout beats asking with acceptance, which
     * beats accepting without asking. A value outside 0..2 is ignored in favour of the other.
     */
    public static int merge(int local, int remote) {
        if (remote < 0 || remote > 2) return local;
        if (local < 0 || local > 2) return remote;
        if (local == 1 || remote == 1) return 1;
        if (local == 2 || remote == 2) return 2;
        return 0;
    }
}
