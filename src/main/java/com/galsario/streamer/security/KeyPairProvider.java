/*
 * Contract for obtaining key pairs by alias, with RSA at 2048 bits as the parameters for the
 * default pair.
 */
package com.galsario.streamer.security;

import java.security.KeyPair;

public interface KeyPairProvider
{
    String KEY_ALGORITHM = "RSA";

    int KEY_SIZE = 2048;

    KeyPair getOrCreateKeyPair( String alias, String algorithm, int keyLength );
    KeyPair getDefaultKeyPair();
}
