/*
 * Factory that takes an Android Context and produces Provider instances through the
 * ProviderFactory interface.
 */
package com.galsario.streamer.sdk;

import android.content.Context;

public class ContextProvider implements Provider.ProviderFactory
{
    public ContextProvider(Context context)
    {
    
    }
    
    @Override
    public Provider create()
    {
        return null;
    }
}
