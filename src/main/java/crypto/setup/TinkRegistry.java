/*
 * Registers Tink configuration once, when the class is loaded. The static block fills three
 * deprecated template fields and then calls registerLegacy, which only forwards to registerAll;
 * callers can also invoke registerAll directly.
 */
package crypto.setup;

import com.google.crypto.tink.daead.i_2;
import com.google.crypto.tink.hybrid.v_2;
import com.google.crypto.tink.prf.a0_2;
import com.google.crypto.tink.proto.m6_2;
import com.google.crypto.tink.signature.i1_2;
import com.google.crypto.tink.streamingaead.j0_2;

import java.security.GeneralSecurityException;

public final class TinkRegistry {
  @Deprecated public static final m6_2 templateA;
  @Deprecated public static final m6_2 templateB;
  @Deprecated public static final m6_2 templateC;

  static {
    templateA = m6_2.ia();
    templateB = m6_2.ia();
    templateC = m6_2.ia();
    try {
      registerLegacy();
    } catch (GeneralSecurityException e) {
      // Wrapping the checked exception makes class initialization fail, so any later use of
      // TinkRegistry throws NoClassDefFoundError.
      throw new ExceptionInInitializerError(e);
    }
  }

  private TinkRegistry() {}

  @Deprecated
  public static void registerLegacy() throws GeneralSecurityException {
    registerAll();
  }

  /**
   * Registers the configuration of each primitive family in turn.
   */
  public static void registerAll() throws GeneralSecurityException {
    // The five calls run in this order; if one throws, the calls after it are skipped.
    i_2.c();
    v_2.c();
    a0_2.a();
    i1_2.c();
    j0_2.c();
  }
}
