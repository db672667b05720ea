/*
 * Factory for ciphers that are already initialised, one for encrypting and one for decrypting, so
 * callers never handle keys or IVs directly.
 */
package com.galsario.streamer.security;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

public interface CipherProvider
{
    Cipher createEncryptCipher() throws GeneralSecurityException;

    Cipher createDecryptCipher() throws GeneralSecurityException;
}
