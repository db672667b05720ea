/*
 * Base for requests that name a connection target; getType reports CONNECT.
 */
package com.galsario.streamer.sdk;

public abstract class ConnectRequest implements Request
{
    abstract public String getTarget();
    
    @Override
    public RequestType getType()
    {
        return RequestType.CONNECT;
    }
}
