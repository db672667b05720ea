/*
 * Derives a fixed AES key and IV from a password and salt with PBKDF2 and hands out
 * AES/CBC/PKCS5Padding ciphers built on them. The 256-bit key and the 128-bit IV are both derived
 * at construction from the same password, salt and iteration count, differing only in requested
 * length. Every cipher from one instance therefore uses identical parameters, and data encrypted
 * by one instance decrypts with any other built from the same password and salt.
 */
package com.galsario.streamer.security;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCipherProvider implements CipherProvider
{
    private final static String ALGORITHM_KDF          = "PBKDF2WithHmacSHA1";
    private final static String CIPHER_TRANSFORMATION  = "AES/CBC/PKCS5Padding";

    private final SecretKey           key;
    private             IvParameterSpec   iv;

    public PasswordCipherProvider( char[] password, byte[] salt ) throws InvalidKeySpecException, NoSuchAlgorithmException
    {
        // Asking for 256 bits yields a 32-byte key, so the ciphers run AES-256.
        key = deriveKey( password, salt, 256 );
        // 128 bits gives 16 bytes, matching the AES block size that CBC requires of its IV.
        iv  = new IvParameterSpec( deriveKey( password, salt, 128 ).getEncoded() );
    }

    /**
     * Runs PBKDF2 with HMAC-SHA1 over 1024 iterations and wraps keyLength bits as an AES key; a
     * keyLength of 256 returns 32 bytes.
     */
    private SecretKey deriveKey( char[] password, byte[] salt, int keyLength ) throws NoSuchAlgorithmException, InvalidKeySpecException
    {
        final KeySpec spec = new PBEKeySpec( password, salt, 1024, keyLength );
        final SecretKeyFactory skm = SecretKeyFactory.getInstance( ALGORITHM_KDF );

        final byte[] keyBytes = skm.generateSecret( spec ).getEncoded();

        return new SecretKeySpec( keyBytes, "AES" );
    }

    /**
     * A new Cipher is built on each call because a Cipher carries state between calls and is not
     * safe to share between threads.
     */
    @Override
    public Cipher createEncryptCipher() throws GeneralSecurityException
    {
        final Cipher cipher = Cipher.getInstance( CIPHER_TRANSFORMATION );
        cipher.init( Cipher.ENCRYPT_MODE, key, iv );

        return cipher;
    }

    @Override
    public Cipher createDecryptCipher() throws GeneralSecurityException
    {
        final Cipher cipher = Cipher.getInstance( CIPHER_TRANSFORMATION );
        cipher.init( Cipher.DECRYPT_MODE, key, iv );

        return cipher;
    }
}
