/*
 * Creates RSA ciphers from a key pair: encryption uses the public key and decryption the private
 * key, each through a fresh Cipher for the configured transformation, optionally pinned to a named
 * JCA provider. getPublicKeyString exports the encoded public key as single-line Base64 text.
 */
package com.galsario.streamer.security;

import android.util.Base64;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class RsaCipherProvider implements CipherProvider
{
    private final KeyPair keyPair;
    private final String  transformation;
    /**
     * When null, Cipher lookup uses the default provider order instead of a named provider.
     */
    private final String  provider;

    public RsaCipherProvider( KeyPair keyPair, String transformation )
    {
        this( keyPair, transformation, null );
    }

    public RsaCipherProvider( KeyPair keyPair, String transformation, String provider )
    {
        this.keyPair = keyPair;
        this.transformation = transformation;
        this.provider = provider;
    }

    /**
     * Picks the lookup by provider name only when one was given, so the two-argument constructor
     * always uses the default order.
     */
    private Cipher createCipher() throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException
    {
        if ( provider == null )
        {
            return Cipher.getInstance( transformation );
        }
        else
        {
            return Cipher.getInstance( transformation, provider );
        }
    }

    @Override
    public Cipher createEncryptCipher() throws GeneralSecurityException
    {
        final Cipher cipher = createCipher();
        // With PKCS#1 padding and a 2048-bit key, one doFinal accepts at most 256 - 11 = 245 bytes
        // of input.
        cipher.init( Cipher.ENCRYPT_MODE, keyPair.getPublic() );

        return cipher;
    }

    @Override
    public Cipher createDecryptCipher() throws GeneralSecurityException
    {
        final Cipher cipher = createCipher();
        // Decryption needs the private key; for keystore-backed pairs it stays inside the keystore
        // and the cipher operates through it.
        cipher.init( Cipher.DECRYPT_MODE, keyPair.getPrivate() );

        return cipher;
    }

    public String getPublicKeyString()
    {
        // NO_WRAP keeps the encoded key on a single line with no embedded newlines.
        return Base64.encodeToString( keyPair.getPublic().getEncoded(), Base64.NO_WRAP );
    }
}
