package com.galsario.remote.tracking;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Where and how hits are sent: on or off, the collection server (CAS) URL, the user agent, and
 * the common fields (entry and custom id) that head every hit.
 */
public class TrackingContext {

    private volatile boolean enabled;
    private volatile String userAgent;
    private volatile TrackingEntry entry;
    private volatile URL url;
    private final CustomIdTracking customIdTracking = new CustomIdTracking();

    public TrackingContext setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public TrackingContext setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public TrackingContext setEntry(TrackingEntry entry) {
        this.entry = entry;
        return this;
    }

    public TrackingEntry getEntry() {
        return entry;
    }

    public CustomIdTracking getCustomIdTracking() {
        return customIdTracking;
    }

    /**
     * Sets the collection server, as the lookup hands it ("https://host[:port]/path").
     *
     * @throws MalformedURLException when the text is no URL; the previous server stays
     */
    public void setCas(String cas) throws MalformedURLException {
        this.url = new URL(cas);
    }

    /** The same as {@link #setCas}. */
    public void setCasUrl(String cas) throws MalformedURLException {
        setCas(cas);
    }

    public URL getUrl() {
        return url;
    }

    /**
     * The port given in the CAS URL, or -1 when it names none.
     */
    public int getPort() {
        return url == null ? -1 : url.getPort();
    }

    /**
     * The common fields, "entry[,cid=custom id]", or null while no entry is set.
     */
    public String getHeaders() {
        TrackingEntry current = entry;
        if (current == null) {
            return null;
        }
        String customId = customIdTracking.getCustomId();
        return TrackingUtils.isEmpty(customId) ? current.toString()
                : current + ",cid=" + TrackingUtils.encode(customId);
    }
}
