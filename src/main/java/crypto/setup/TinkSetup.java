/*
 * Provides static entry points into Tink: registerAll makes a single library call, and
 * isFipsCompatible returns the boolean from another.
 */
package crypto.setup;

import com.google.crypto.tink.config.internal.c_2;
import com.google.crypto.tink.u1_2;

import java.security.GeneralSecurityException;

public final class TinkSetup {

  private TinkSetup() {}

  public static void registerAll() throws GeneralSecurityException {
    u1_2.w();
  }

  public static boolean isFipsCompatible() {
    return c_2.e();
  }

}
