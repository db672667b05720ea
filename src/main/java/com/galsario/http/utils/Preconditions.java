package com.galsario.http.utils;

public class Preconditions {

    /**
     * Throws NullPointerException with the given message when the reference is null.
     */
    public static <T> T checkNotNull(T reference, String message) {
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }
}
