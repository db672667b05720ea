package com.galsario.streamer.utils;

import java.security.MessageDigest;

/**
 * Derives the sharing credential from the relay key. Both ends of a shared session derive it from
 * the same key, so it never travels; it is hex, as the shared auth digest decodes it.
 */
public final class CredentialUtils {

    private CredentialUtils() {
    }

    /**
     * Hex of the SHA-256 of the key. It differs from the relay probe key (SHA-1 of the key), which
     * is sent in the clear.
     */
    public static String generateCredential(byte[] relayKey) throws Exception {
        final MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        return HexUtils.toHex(sha256.digest(relayKey));
    }
}
