/*
 * Holds two Capability references that are set together through a chainable setter, read back
 * separately and cleared together to null.
 */
package com.galsario.streamer;

import com.galsario.fulong.Capability;

public class SessionEndpoints {

    private Capability srs;

    private Capability src;


    public Capability getSrc() {
        return src;
    }

    public Capability getSrs() {
        return srs;
    }

    public void clear() {
        this.srs = null;
        this.src = null;
    }

    /**
     * Returns this, so a call can be chained straight after construction.
     */
    public SessionEndpoints setEndpoints(final Capability srs, final Capability src) {
        this.srs = srs;
        this.src = src;
        return this;
    }
}
