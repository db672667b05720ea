/*
 * Marker interface for modules, with a factory interface that creates them.
 */
package com.galsario.streamer.sdk;

public interface Module
{
    
    interface ModuleFactory
    {
        Module create();
    }
}
