/*
 * Produces random strings of a fixed length, each character drawn with SecureRandom from the 36
 * characters 0-9 and a-z.
 */
package com.galsario.streamer.utils;

import java.security.SecureRandom;
import java.util.Random;

public class RandomStringGenerator {
    /**
     * Reused by every generate call, which overwrites all of it before copying it into a new
     * String.
     */
    private final char[] buffer;
    private final Random random = new SecureRandom();

    private static final char[] ALPHABET;
    static {
        StringBuilder sb = new StringBuilder();

        // 0-9
        for (char i = '0'; i <= '9'; i++) {
            sb.append(i);
        }

        // a-z
        for (char i = 'a'; i <= 'z'; i++) {
            sb.append(i);
        }

        ALPHABET = sb.toString().toCharArray();
    }

    /**
     * Size must be at least 1, otherwise an IllegalArgumentException is thrown.
     */
    public RandomStringGenerator(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("length < 1: " + size);
        }
        buffer = new char[size];
    }

    public String generate() {
        for (int i = 0; i < buffer.length; i++) {
            buffer[i] = ALPHABET[random.nextInt(ALPHABET.length)];
        }
        return new String(buffer);
    }
}
