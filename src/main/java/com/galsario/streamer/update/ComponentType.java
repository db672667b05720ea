/*
 * Enumerates two component kinds, ADDON and SRS, with no data.
 */
package com.galsario.streamer.update;

public enum ComponentType{
    ADDON,
    SRS
}
