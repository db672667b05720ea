/*
 * Holds one static method that takes a registry and does nothing.
 */
package com.google.crypto.tink.proto;

import com.google.crypto.tink.shaded.protobuf.v0_2;

public final class o1_2 {

    /**
     * Private so the class is never instantiated.
     */
    private o1_2() {
    }

    public static void a(v0_2 registry) {
    }
}
