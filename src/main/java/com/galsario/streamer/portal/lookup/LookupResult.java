package com.galsario.streamer.portal.lookup;

/**
 * One lookup request's outcome as LookupService reports it. Status: 1 success, 2 failure or a
 * refused answer, 3 proxy authentication, 4 certificate expired, 5 certificate untrusted, 6
 * certificate not yet valid, 7 other failure, 8 timeout, 9 not run, -1 interrupted.
 */
public class LookupResult {
    public int status;
    public LookupError error;
    public int index;
    public String server;
    public Object data;

    /** What LookupClient hands back: the status as code, the value on success, else the error. */
    public static class Outcome {
        public final int code;
        public final Object value;
        public final LookupError error;

        public Outcome(int code, Object value, LookupError error) {
            this.code = code;
            this.value = value;
            this.error = error;
        }
    }
}
