/*
 * Marker interface for extensions, paired with a factory that creates them.
 */
package com.galsario.streamer.sdk;

public interface Extension
{
    
    interface ExtensionFactory
    {
        Extension create();
    }
}
