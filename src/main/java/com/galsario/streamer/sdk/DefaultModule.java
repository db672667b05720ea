/*
 * Minimal Module whose nested factory returns a new DefaultModule on each create call.
 */
package com.galsario.streamer.sdk;

public class DefaultModule implements Module
{
    public static class DefaultModuleFactory implements ModuleFactory
    {
        @Override
        public DefaultModule create()
        {
            return new DefaultModule();
        }
    }
}
