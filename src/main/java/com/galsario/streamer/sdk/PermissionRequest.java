/*
 * Base for requests naming a single permission; getType reports PERMISSION.
 */
package com.galsario.streamer.sdk;

public abstract class PermissionRequest implements Request
{
    abstract public String getPermission();
    
    @Override
    public RequestType getType()
    {
        return RequestType.PERMISSION;
    }
}
