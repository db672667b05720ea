/*
 * Request contract: each request reports one of three kinds through getType.
 */
package com.galsario.streamer.sdk;

public interface Request
{
    enum RequestType{
        CONNECT,
        INTENT,
        PERMISSION
    }
    
    RequestType getType();
}
