/*
 * Holds the result code and Intent data returned from an activity, as one kind of Result value.
 */
package com.galsario.streamer.sdk;

import android.content.Intent;

public class ActivityResult implements Result
{
    
    private int    resultCode;
    private Intent data;
    
    public ActivityResult( int resultCode, Intent resultData )
    {
        this.resultCode = resultCode;
        this.data = resultData;
    }
}
