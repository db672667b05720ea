/*
 * Declares an authentication contract. A config carrying a code is assembled through
 * AuthConfigBuilder, a listener is told whether the authenticator is READY or NOT_READY, and the
 * authenticator exposes an AuthResult holding a token plus a release method.
 */
package com.galsario.streamer.sdk;

public interface Authenticator
{
    
    interface AuthListener
    {
        void onStatus(AuthStatus status);
    }
    
    enum AuthStatus
    {
        NOT_READY,
        READY,
    }
    
    class AuthConfig
    {
        public String code;
        
        
        static public class AuthConfigBuilder
        {
            String code;
            
            /**
             * Package-private, so only code in this package can finish a config; it copies the
             * builder's code into a new AuthConfig.
             */
            AuthConfig build()
            {
                AuthConfig config = new AuthConfig();
                config.code = this.code;
                
                return config;
            }
            
            public AuthConfigBuilder setCode( String code )
            {
                this.code = code;
                return this;
            }
        }
    }
    
    class AuthResult
    {
        public String token;
        
        
    }
    
    AuthResult getResult();
    
    
    void release();
}
