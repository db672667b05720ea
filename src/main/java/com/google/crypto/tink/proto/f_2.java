/*
 * Defines a lite protobuf message with one int field, tag size (field number 1), and a nested
 * builder for it. Every static parse method passes its input and the shared default instance to a
 * GeneratedMessageLite helper, and the runtime creates the new message through dynamicMethod. The
 * message's setters are private, so values change only through the builder. A static initializer
 * creates and registers the default instance, and the parser is created on first request.
 */
package com.google.crypto.tink.proto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.CodedInputStream;
import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;
import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;
import com.google.crypto.tink.shaded.protobuf.InvalidProtocolBufferException;
import com.google.crypto.tink.shaded.protobuf.MessageLite;
import com.google.crypto.tink.shaded.protobuf.Parser;

public final class f_2 extends GeneratedMessageLite<
    f_2, f_2.b_2> implements
    com.google.crypto.tink.proto.g_2 {
  private f_2() {
  }
  public static final int TAG_SIZE_FIELD_NUMBER = 1;
  /**
   * Starts at zero, so both the default instance and a cleared message report a tag size of 0.
   */
  private int tagSize_;
  /**
   * Reached only from the builder's s9, which calls i9 first.
   */
  private void V9() {

    tagSize_ = 0;
  }
  /**
   * Stores the value without any range check, so negative or zero sizes are accepted as given.
   */
  private void ma(int value) {

    tagSize_ = value;
  }

  @java.lang.Override
  public int x1() {
    return tagSize_;
  }

  /**
   * Malformed bytes end in InvalidProtocolBufferException instead of a partial message.
   */
  public static f_2 ba(
      ByteString data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.z9(
        DEFAULT_INSTANCE, data);
  }
  public static f_2 ca(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.A9(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  public static f_2 ja(byte[] data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.H9(
        DEFAULT_INSTANCE, data);
  }
  public static f_2 ka(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.I9(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }
  /**
   * Both InputStream entry points differ only in the runtime helper they call: Z9 uses x9 and fa
   * uses D9.
   */
  public static f_2 Z9(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageLite.x9(
        DEFAULT_INSTANCE, input);
  }
  public static f_2 aa(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageLite.y9(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static f_2 fa(java.io.InputStream input)
      throws java.io.IOException {
    return GeneratedMessageLite.D9(DEFAULT_INSTANCE, input);
  }
  public static f_2 ga(
      java.io.InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageLite.E9(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }
  public static f_2 da(
      CodedInputStream input)
      throws java.io.IOException {
    return GeneratedMessageLite.B9(
        DEFAULT_INSTANCE, input);
  }
  public static f_2 ea(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws java.io.IOException {
    return GeneratedMessageLite.C9(
        DEFAULT_INSTANCE, input, extensionRegistry);
  }

  public static f_2 ha(java.nio.ByteBuffer data)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.F9(
        DEFAULT_INSTANCE, data);
  }
  public static f_2 ia(
      java.nio.ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return GeneratedMessageLite.G9(
        DEFAULT_INSTANCE, data, extensionRegistry);
  }

  /**
   * The builder starts from the default instance, so its tag size is 0 until t9 is called.
   */
  public static b_2 X9() {
    return (b_2) DEFAULT_INSTANCE.N8();
  }
  /**
   * Seeds the builder with the prototype's current tag size, e.g. 16 if the prototype holds 16.
   */
  public static b_2 Y9(com.google.crypto.tink.proto.f_2 prototype) {
    return (b_2) DEFAULT_INSTANCE.O8(prototype);
  }

  /**
   * Each mutator calls i9 before changing e, and any new setter should keep that same order.
   */
  public static final class b_2 extends
      GeneratedMessageLite.Builder<
        com.google.crypto.tink.proto.f_2, b_2> implements
      com.google.crypto.tink.proto.g_2 {
    private b_2() {
      super(DEFAULT_INSTANCE);
    }

    @java.lang.Override
    public int x1() {
      return e.x1();
    }

    /**
     * Resets the tag size to 0 and returns the same builder so calls can be chained.
     */
    public b_2 s9() {
      i9();
      ((f_2) e).V9();
      return this;
    }

    /**
     * Passes the value straight to ma, which stores it unchecked.
     */
    public b_2 t9(int value) {
      i9();
      ((f_2) e).ma(value);
      return this;
    }

    @Override
    public MessageLite.Builder s0() {
      return super.clone();
    }
  }
  /**
   * The runtime calls this to create instances, create builders, get schema info and get the
   * parser, each selected by the method value.
   */
  @java.lang.Override
  protected final java.lang.Object dynamicMethod(
      GeneratedMessageLite.MethodToInvoke method,
      java.lang.Object arg0, java.lang.Object arg1) {
    switch (method) {
      case NEW_MUTABLE_INSTANCE: {
        return new com.google.crypto.tink.proto.f_2();
      }
      case NEW_BUILDER: {
        return new b_2();
      }
      case BUILD_MESSAGE_INFO: {
          // Field names here must match the field order described by the info string that
          // newMessageInfo reads with them.
          java.lang.Object[] objects = new java.lang.Object[] {
            "tagSize_",
          };
          java.lang.String info =
              "";
          return newMessageInfo(DEFAULT_INSTANCE, info, objects);
      }
      case GET_DEFAULT_INSTANCE: {
        return DEFAULT_INSTANCE;
      }
      case GET_PARSER: {
        Parser<com.google.crypto.tink.proto.f_2> parser = PARSER;
        // Double-checked locking: the lock and second read stop racing threads from each creating
        // a parser.
        if (parser == null) {
          synchronized (com.google.crypto.tink.proto.f_2.class) {
            parser = PARSER;
            if (parser == null) {
              parser =
                  new GeneratedMessageLite.DefaultInstanceBasedParser<com.google.crypto.tink.proto.f_2>(
                      DEFAULT_INSTANCE);
              PARSER = parser;
            }
          }
        }
        return parser;
      }
      // Always reports initialized, so the SET case has nothing to store and returns null.
      case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
      case SET_MEMOIZED_IS_INITIALIZED: {
        return null;
      }
    }
    // Reached for any method value without a case above.
    throw new UnsupportedOperationException();
  }

  private static final com.google.crypto.tink.proto.f_2 DEFAULT_INSTANCE;
  static {
    com.google.crypto.tink.proto.f_2 defaultInstance = new com.google.crypto.tink.proto.f_2();
    DEFAULT_INSTANCE = defaultInstance;
    com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite.registerDefaultInstance(
      com.google.crypto.tink.proto.f_2.class, defaultInstance);
  }

  public static com.google.crypto.tink.proto.f_2 W9() {
    return DEFAULT_INSTANCE;
  }

  /**
   * Volatile so a parser assigned under the lock is visible to the unlocked first read.
   */
  private static volatile Parser<f_2> PARSER;

  public static Parser<f_2> la() {
    return DEFAULT_INSTANCE.r2();
  }
}
