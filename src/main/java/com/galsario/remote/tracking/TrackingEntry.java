package com.galsario.remote.tracking;

/**
 * One tracking record. toString gives its comma-separated key=value fields, which travel in the
 * Referer header.
 */
public interface TrackingEntry {

    /**
     * @return true when the record holds every field it needs
     * @throws IllegalArgumentException naming the first missing field
     */
    boolean validate() throws IllegalArgumentException;
}
