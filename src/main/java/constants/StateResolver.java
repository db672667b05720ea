package constants;

public final class StateResolver {
    // -1 when primary is unset, otherwise 1 or 0 depending on secondary
    public static int resolveState(final boolean primary, final boolean secondary) {
        // (true, true) gives 1, (true, false) gives 0; (false, anything) gives -1 and secondary is
        // not read.
        if (!primary) {
            return SignedFlags.FLAG_NEGATIVE;
        } else if (secondary) {
            return SignedFlags.FLAG_POSITIVE;
        } else {
            return SignedFlags.FLAG_ZERO;
        }
    }
}
