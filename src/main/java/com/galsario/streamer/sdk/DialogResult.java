/*
 * Result recording which dialog action the user chose, either ACCEPT or DENIED.
 */
package com.galsario.streamer.sdk;

public class DialogResult implements Result
{
    private DialogAction code;
    
    public DialogResult( DialogAction resultCode )
    {
        this.code = resultCode;
    }
    
    public enum DialogAction
    {
        ACCEPT,
        DENIED,
    }
}
