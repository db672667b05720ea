/*
 * Minimal Extension whose nested factory builds a new instance on each create call and narrows the
 * return type to DefaultExtension.
 */
package com.galsario.streamer.sdk;

public class DefaultExtension implements Extension
{
    public static class DefaultExtensionFactory implements ExtensionFactory
    {
        @Override
        public DefaultExtension create()
        {
            return new DefaultExtension();
        }
    }
}
