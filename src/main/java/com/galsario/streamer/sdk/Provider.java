/*
 * Empty provider type, obtained through the nested ProviderFactory interface.
 */
package com.galsario.streamer.sdk;

public class Provider
{
    public interface ProviderFactory
    {
        Provider create();
        
    }
}
