/*
 * Fluent builder for a streamer. Listeners, a credential provider, module and extension factories
 * and request results are passed in through setters that return the same builder, so calls can be
 * chained. authenticate pairs an AuthConfig with a listener for authentication status.
 */
package com.galsario.streamer.sdk;

public class StreamerBuilder
{

    
    /**
     * Callbacks raised by the streamer. onRequest carries both the request kind and the request
     * object, so a handler can switch on the kind before casting to ConnectRequest, IntentRequest
     * or PermissionRequest.
     */
    interface StreamerListener
    {
        void onStateChanged( StreamerState state, int code );
        
        void onDisconnected( Session session );
        
        void onConnected( Session session );
        
        void onResult( Request.RequestType resultType );
        
        void onRequest( Request.RequestType requestType, Request request );
    }
    
    /**
     * The two states that onStateChanged reports, each together with an integer code.
     */
    enum StreamerState
    {
        UNINITIALIZED,
        INITIALIZED,
    }
    
    public StreamerBuilder setListener( StreamerListener listener )
    {
        return this;
    }
    
    public StreamerBuilder build()
    {
        return null;
    }
    
    public StreamerBuilder setCredential( Provider credential )
    {
        return this;
    }
    
    public Authenticator authenticate( Authenticator.AuthConfig config, Authenticator.AuthListener listener )
    {
        return null;
    }
    
    public void destroy()
    {
    
    }
    
    public StreamerBuilder setStateListener( StreamerListener listener )
    {
        return this;
    }
    
    public StreamerBuilder setModuleFactory( Module.ModuleFactory factory )
    {
        return this;
    }
    
    /**
     * Hands back the outcome for a request, tagged with the same RequestType the listener received
     * in onRequest.
     */
    public StreamerBuilder setResult( Request.RequestType resultType, Result result )
    {
        return this;
    }
    
    public StreamerBuilder setExtensionFactory( Extension.ExtensionFactory factory )
    {
        return this;
    }
}
