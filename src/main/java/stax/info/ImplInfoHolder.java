/*
 * Declares a single accessor returning f_2, plus two StAX2 property-name strings. ImplInfoSource
 * and SchemaInfo repeat the same two strings as separate constants.
 */
package stax.info;

import org.codehaus.stax2.f_2;

public interface ImplInfoHolder
{
    /*
    ///////////////////////////////////////////////
    // Property names
    ///////////////////////////////////////////////
     */

    String PROP_IMPL_NAME = "org.codehaus.stax2.implName";
    String PROP_IMPL_VERSION = "org.codehaus.stax2.implVersion";

    /*
    ///////////////////////////////////////////////
    // Public API
    ///////////////////////////////////////////////
     */

    f_2 getImplementation();
}
