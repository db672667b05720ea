/*
 * Defines a protobuf message with a single int field, version_, and its nested builder b_2. A
 * default instance is created and registered with l1_2 when the class loads. Every static parse
 * method passes that default instance to an l1_2 helper, whether reading an InputStream, u_2, z_2,
 * ByteBuffer or byte[], with or without an extension registry. R8 answers runtime requests for
 * message info, a lazily created shared parser, and new instances or builders. The private setters
 * V9 and ma are reached only through the builder methods s9 and t9.
 */
package com.google.crypto.tink.proto;

import com.google.crypto.tink.shaded.protobuf.l1_2;
import com.google.crypto.tink.shaded.protobuf.m3_2;
import com.google.crypto.tink.shaded.protobuf.u_2;
import com.google.crypto.tink.shaded.protobuf.v0_2;
import com.google.crypto.tink.shaded.protobuf.v2_2;
import com.google.crypto.tink.shaded.protobuf.y1_2;
import com.google.crypto.tink.shaded.protobuf.z_2;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class o2_2 extends l1_2<o2_2, o2_2.b_2> implements p2_2 {
    /**
     * Assigned once in the static initializer; the parse methods, builder factories and builder
     * constructor all start from it.
     */
    private static final o2_2 DEFAULT_INSTANCE;
    /**
     * Volatile so the double-checked locking in R8 publishes a fully built parser to other
     * threads.
     */
    private static volatile m3_2<o2_2> PARSER;
    public static final int VERSION_FIELD_NUMBER = 1;
    private int version_;

    private o2_2() {
    }

    /**
     * Resets to 0, the int default, and is called only by the builder's s9.
     */
    private void V9() {
        this.version_ = 0;
    }

    public static o2_2 W9() {
        return DEFAULT_INSTANCE;
    }

    public static b_2 X9() {
        return (b_2) DEFAULT_INSTANCE.N8();
    }

    public static b_2 Y9(o2_2 prototype) {
        // Passes the prototype to the default instance and casts the result to this message's
        // builder.
        return (b_2) DEFAULT_INSTANCE.O8(prototype);
    }

    public static o2_2 Z9(InputStream input) throws IOException {
        return l1_2.x9(DEFAULT_INSTANCE, input);
    }

    public static o2_2 aa(InputStream input, v0_2 extensionRegistry) throws IOException {
        return l1_2.y9(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static o2_2 ba(u_2 data) throws y1_2 {
        return l1_2.z9(DEFAULT_INSTANCE, data);
    }

    public static o2_2 ca(u_2 data, v0_2 extensionRegistry) throws y1_2 {
        return l1_2.A9(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static o2_2 da(z_2 input) throws IOException {
        return l1_2.B9(DEFAULT_INSTANCE, input);
    }

    public static o2_2 ea(z_2 input, v0_2 extensionRegistry) throws IOException {
        return l1_2.C9(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    /**
     * Reads an InputStream like Z9 but goes through a different l1_2 helper, D9 rather than x9.
     */
    public static o2_2 fa(InputStream input) throws IOException {
        return l1_2.D9(DEFAULT_INSTANCE, input);
    }

    public static o2_2 ga(InputStream input, v0_2 extensionRegistry) throws IOException {
        return l1_2.E9(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static o2_2 ha(ByteBuffer data) throws y1_2 {
        return l1_2.F9(DEFAULT_INSTANCE, data);
    }

    public static o2_2 ia(ByteBuffer data, v0_2 extensionRegistry) throws y1_2 {
        return l1_2.G9(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static o2_2 ja(byte[] data) throws y1_2 {
        return l1_2.H9(DEFAULT_INSTANCE, data);
    }

    public static o2_2 ka(byte[] data, v0_2 extensionRegistry) throws y1_2 {
        return l1_2.I9(DEFAULT_INSTANCE, data, extensionRegistry);
    }

    public static m3_2<o2_2> la() {
        return DEFAULT_INSTANCE.r2();
    }

    /**
     * Accepts any int without a range check; only the builder's t9 calls it.
     */
    private void ma(int value) {
        this.version_ = value;
    }

    // Handles the per-message operations requested by the protobuf runtime.
    @Override
    protected final Object R8(i_2 method, Object arg0, Object arg1) {
        switch (method) {
            case BUILD_MESSAGE_INFO:
                // The object list names the version_ field and has to stay in step with that
                // field's name.
                Object[] objects = new Object[]{"version_"};
                return l1_2.t9(DEFAULT_INSTANCE, "", objects);
            case GET_DEFAULT_INSTANCE:
                return DEFAULT_INSTANCE;
            case GET_PARSER:
                // Reads the volatile once, then rechecks under the class lock so racing threads
                // share a single parser.
                m3_2<o2_2> parser = PARSER;
                if (parser == null) {
                    synchronized (o2_2.class) {
                        parser = PARSER;
                        if (parser == null) {
                            parser = new c_2<>(DEFAULT_INSTANCE);
                            PARSER = parser;
                        }
                    }
                }
                return parser;
            case GET_MEMOIZED_IS_INITIALIZED:
                // Always reports 1, so SET_MEMOIZED_IS_INITIALIZED has nothing to store.
                return (byte) 1;
            case NEW_BUILDER:
                return new b_2();
            case NEW_MUTABLE_INSTANCE:
                return new o2_2();
            case SET_MEMOIZED_IS_INITIALIZED:
                return null;
            default:
                // Any other method value is rejected.
                throw new UnsupportedOperationException();
        }
    }

    @Override
    public int getVersion() {
        return this.version_;
    }

    static {
        // Built before any factory runs, so the default instance's version_ is 0.
        o2_2 defaultInstance = new o2_2();
        DEFAULT_INSTANCE = defaultInstance;
        l1_2.P9(o2_2.class, defaultInstance);
    }

    public static final class b_2 extends l1_2.b_2<o2_2, b_2> implements p2_2 {
        @Override
        public int getVersion() {
            // Reads from e, the message instance this builder wraps.
            return e.getVersion();
        }

        @Override
        public v2_2.a_2 s0() {
            return super.clone();
        }

        public b_2 s9() {
            // i9 runs before the change in both mutators; keep that order when adding setters.
            i9();
            ((o2_2) this.e).V9();
            return this;
        }

        public b_2 t9(int value) {
            i9();
            ((o2_2) this.e).ma(value);
            return this;
        }

        private b_2() {
            // Starts from the default instance, so a builder whose version is never set yields 0.
            super(o2_2.DEFAULT_INSTANCE);
        }
    }
}
