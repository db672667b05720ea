/*
 * Gives access to a SchemaWriter and to schema sets, which can be listed, iterated or found by
 * namespace.
 */
package xmlreader;

import java.util.Iterator;

public interface SchemaSource
{
    SchemaWriter getWriter();
    SchemaSet[] getSchemaSets();
    SchemaSet findSchemaSet(String namespace);
    Iterator iterator();
}
