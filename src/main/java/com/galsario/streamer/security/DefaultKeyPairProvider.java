package com.galsario.streamer.security;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Software key pairs for when the Android key store cannot give one. Pairs are generated with the
 * platform's default provider and kept per alias for the life of the process, not persisted.
 */
public class DefaultKeyPairProvider implements KeyPairProvider
{
    private final static Logger LOG = LoggerFactory.getLogger( "ST-SRS" );

    private static final Map<String, KeyPair> KEY_PAIRS = new HashMap<>();

    @Override
    public KeyPair getOrCreateKeyPair( String alias, String algorithm, int keyLength )
    {
        synchronized ( KEY_PAIRS )
        {
            KeyPair keyPair = KEY_PAIRS.get( alias );
            if ( keyPair == null )
            {
                try
                {
                    KeyPairGenerator generator = KeyPairGenerator.getInstance( algorithm );
                    generator.initialize( keyLength );
                    keyPair = generator.generateKeyPair();
                    KEY_PAIRS.put( alias, keyPair );
                }
                catch ( GeneralSecurityException e )
                {
                    LOG.warn( "Failed to create key - {}", e.getMessage() );
                }
            }
            return keyPair;
        }
    }

    @Override
    public KeyPair getDefaultKeyPair()
    {
        return getOrCreateKeyPair( "galsario-RSA-2048", KEY_ALGORITHM, KEY_SIZE );
    }
}
