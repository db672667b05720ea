/*
 * Exposes a validation schema object and its type as a string, plus three StAX2 property names,
 * two of them shared with the implementation-info interfaces.
 */
package stax.info;

import org.codehaus.stax2.validation.j_2;

public interface SchemaInfo
{
    // Standard properties that can/should be supported:

    public final static String PROP_VALIDATION_SCHEMA_TYPE = "org.codehaus.stax2.validation.schemaType";
    public final static String PROP_IMPL_NAME = "org.codehaus.stax2.implName";
    public final static String PROP_IMPL_VERSION = "org.codehaus.stax2.implVersion";

    public j_2 getValidationSchema();

    public String getSchemaType();
}
