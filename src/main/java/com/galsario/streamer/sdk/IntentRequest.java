/*
 * Base for requests that carry an Android Intent; getType reports INTENT unless a subclass
 * overrides it.
 */
package com.galsario.streamer.sdk;

import android.content.Intent;

public abstract class IntentRequest implements Request
{
    abstract public Intent getIntent();
    
    @Override
    public RequestType getType()
    {
        return RequestType.INTENT;
    }
}
