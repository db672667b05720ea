/*
 * Computes SHA-1 digests of byte arrays, as raw bytes or as hex through HexUtils. It also hashes
 * files and streams with any algorithm that MessageDigest accepts, returning lowercase hex.
 * digestFile opens the file and hands the stream to digestStream, which reads it in chunks and
 * then closes it.
 */
package com.galsario.streamer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Digest utility class
 */

public abstract class DigestUtils {

    /**
     * SHA-1 digest algorithm name
     */
    public static final String SHA1_ALGORITHM = "SHA-1";

    private static final Logger LOG = LoggerFactory.getLogger("ST-Crypto");

    public static byte[] sha1(byte[] plainData) throws Exception {
        // Each call gets a new MessageDigest, so calls share no digest state. An unknown algorithm
        // propagates as an exception.
        final MessageDigest sha1 = MessageDigest.getInstance(SHA1_ALGORITHM);
        return sha1.digest(plainData);
    }

    public static String sha1Hex(byte[] plainData) throws Exception {
        final MessageDigest sha1 = MessageDigest.getInstance(SHA1_ALGORITHM);
        final byte[] sha1Data = sha1.digest(plainData);

        return HexUtils.toHex(sha1Data);
    }


    public static String digestFile(File file, String digestAlgorithm) throws Exception {
        // The stream opened here is closed inside digestStream after reading finishes.
        InputStream is = new FileInputStream(file);
        return digestStream(is, digestAlgorithm);
    }

    public static String digestStream(InputStream is, String digestAlgorithm) throws Exception {

        MessageDigest sha1 = MessageDigest.getInstance(digestAlgorithm);

        byte[] buffer = new byte[8192];
        int len = 0;
        // Reading in 8192-byte chunks keeps memory use fixed however large the input is.
        while ((len = is.read(buffer)) > 0) {
            sha1.update(buffer, 0, len);
        }
        byte[] digest = sha1.digest();
        // The caller's stream is closed here, so it cannot be reused afterwards.
        is.close();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < digest.length; i++) {
            // Each byte becomes two lowercase hex digits, so a 20-byte SHA-1 digest yields 40
            // characters.
            sb.append(String.format("%02x", digest[i]));
        }

        return sb.toString();

    }


}
