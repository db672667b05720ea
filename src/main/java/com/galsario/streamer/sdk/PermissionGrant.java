/*
 * Result pairing a permission name with its integer grant result, both stored at construction.
 */
package com.galsario.streamer.sdk;

public class PermissionGrant implements Result
{
    
    private String permission;
    private int    result;
    
    public PermissionGrant( String permission, int result )
    {
        this.permission = permission;
        this.result = result;
    }
    
}
