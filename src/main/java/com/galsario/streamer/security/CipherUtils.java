/*
 * Static helpers pairing a Cipher with Base64 and UTF-8 conversion. Strings are turned into UTF-8
 * bytes, encrypted in one doFinal call and Base64-encoded without line breaks; decryption runs the
 * same steps in reverse. The cipher passed in must already be initialised in the matching mode,
 * for example by a CipherProvider.
 */
package com.galsario.streamer.security;

import android.util.Base64;

import java.io.UnsupportedEncodingException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

public class CipherUtils
{
    /**
     * Charset used on both sides, so text encrypted by encryptString decodes correctly in
     * decryptToString.
     */
    private static final String CHARSET = "UTF-8";

    /**
     * Malformed Base64 makes the decoder throw IllegalArgumentException before the cipher runs; a
     * wrong key or tampered data surfaces as BadPaddingException.
     */
    static public byte[] decryptBase64( Cipher cipher, String stringToDecrypt ) throws BadPaddingException, IllegalBlockSizeException
    {
        // doFinal processes the whole input in one call and resets the cipher, so the same
        // instance can handle another complete message afterwards.
        return cipher.doFinal( Base64.decode( stringToDecrypt, Base64.NO_WRAP ) );
    }

    static public String decryptToString( Cipher cipher, String stringToDecrypt ) throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException
    {
        // Base64 decode and decrypt data.
        final byte[] decrypted = decryptBase64( cipher, stringToDecrypt );
        // Assumes the plaintext bytes are UTF-8, which holds for anything produced by
        // encryptString.
        return new String( decrypted, CHARSET );
    }

    static public String encryptString( Cipher cipher, String data ) throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException
    {
        // Get our data into bytes.
        final byte[] dataBytes = data.getBytes( CHARSET );
        // A two-character ASCII string becomes two bytes here before encryption.
        return encryptToBase64( cipher, dataBytes );
    }

    static public String encryptToBase64( Cipher cipher, byte[] data ) throws BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException
    {
        // Encrypt our data and Base64 encode.
        final byte[] encrypted = cipher.doFinal( data );
        // NO_WRAP yields a single line with no newlines, the form decryptBase64 expects back.
        return Base64.encodeToString( encrypted, Base64.NO_WRAP );
    }
}
