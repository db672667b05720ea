/*
 * Base class for string providers that may fall back on another Provider. getDefault returns that
 * base's value, or null when no base is set. setBase and getDefault share this object's lock, so
 * swapping the base never overlaps a read. reset is a hook that does nothing here.
 */
package com.galsario.streamer.service;

import provider.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ValueProvider implements Provider<String> {
    static final Logger logger = LoggerFactory.getLogger("ST-SRS");
    private Provider<String> base;
    /**
     * Defaults to true; callers read it back through isEnabled.
     */
    private boolean enabled = true;

    protected ValueProvider() {
    }

    protected ValueProvider(Provider<String> base) {
        setBase(base);
    }

    protected void reset() {
    }

    protected synchronized String getDefault() {
        return base != null ? base.get() : null;
    }

    protected boolean isEnabled() {
        return enabled;
    }

    public synchronized ValueProvider setBase(Provider<String> base) {
        this.base = base;
        return this;
    }

    public ValueProvider setEnabled(boolean enable) {
        enabled = enable;
        return this;
    }
}
