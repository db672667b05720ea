package com.galsario.fulong.keystore;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts a secret (a password) with the keystore's AES key before it is sent: AES/GCM, a fresh
 * 12-byte nonce put in front of the cipher text, all Base64 (no wrap).
 */
public class KeyEncryptor {

    private final SecretKeySpec key;

    /**
     * Uses the first bits/8 bytes of the key.
     */
    public KeyEncryptor(byte[] key, int bits) {
        this.key = new SecretKeySpec(Arrays.copyOf(key, bits / 8), "AES");
    }

    public String encrypt(String text) {
        try {
            byte[] nonce = new byte[12];
            new SecureRandom().nextBytes(nonce);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, nonce));
            byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[nonce.length + sealed.length];
            System.arraycopy(nonce, 0, out, 0, nonce.length);
            System.arraycopy(sealed, 0, out, nonce.length, sealed.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
