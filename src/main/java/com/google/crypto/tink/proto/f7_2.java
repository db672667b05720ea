/*
 * Declares read accessors for a message's int version, a boolean flag, an a7_2 value and two
 * byte-string fields.
 */
package com.google.crypto.tink.proto;

import com.google.crypto.tink.shaded.protobuf.ByteString;
import com.google.crypto.tink.shaded.protobuf.MessageLiteOrBuilder;

public interface f7_2 extends MessageLiteOrBuilder {

  int getVersion();

  boolean b();
  a7_2 a();

  ByteString G();

  ByteString W();
}
