/*
 * Exposes a static hook that accepts an extension registry and registers nothing in it.
 */
package com.google.crypto.tink.proto;

import com.google.crypto.tink.shaded.protobuf.ExtensionRegistryLite;

public final class f6_2 {
  public static void a(ExtensionRegistryLite registry) {}
  private f6_2() {}
}
