/*
 * Session contract exposing status info as a message and code, its extension and module, and
 * disconnect.
 */
package com.galsario.streamer.sdk;

public interface Session
{
    class SessionInfo{
        public String message;
        public int code;
    }
    
    void disconnect();
    
    SessionInfo getInfo();
    
    Extension getExtension();
    
    Module getModule();
}
