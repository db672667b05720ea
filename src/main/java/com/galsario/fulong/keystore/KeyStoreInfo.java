package com.galsario.fulong.keystore;

/**
 * The key the server gave for encrypting passwords: its method name and index (sent as auth_m
 * and auth_i so the server picks the same key) and the key itself. Enabled while it holds a key.
 */
public class KeyStoreInfo {

    /** Encrypts one secret. */
    public interface KeyCipher {
        String encrypt(String text);
    }

    private final String authMethod;
    private final int authIndex;
    private final byte[] keyBytes;

    public KeyStoreInfo(String authMethod, int authIndex, byte[] keyBytes) {
        this.authMethod = authMethod;
        this.authIndex = authIndex;
        this.keyBytes = keyBytes;
    }

    public boolean isEnabled() {
        return keyBytes != null && keyBytes.length > 0;
    }

    public String getAuthMethod() {
        return authMethod;
    }

    public int getAuthIndex() {
        return authIndex;
    }

    public byte[] getKeyBytes() {
        return keyBytes;
    }

    /** A cipher over the key, or null when disabled. */
    public KeyCipher getCipher() {
        return isEnabled() ? new KeyEncryptor(keyBytes, 256)::encrypt : null;
    }
}
