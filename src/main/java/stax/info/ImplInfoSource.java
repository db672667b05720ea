/*
 * Uses the same two property names as ImplInfoHolder, but getImplementation returns e_2 instead of
 * f_2.
 */
package stax.info;

import org.codehaus.stax2.e_2;

public interface ImplInfoSource
{
    // Names of standard implementation properties
    String PROP_IMPL_NAME = "org.codehaus.stax2.implName";
    String PROP_IMPL_VERSION = "org.codehaus.stax2.implVersion";

    e_2 getImplementation();
}
