/*
 * Marker interface for activity, dialog and permission outcomes; it declares no methods.
 */
package com.galsario.streamer.sdk;

public interface Result
{
    
}
