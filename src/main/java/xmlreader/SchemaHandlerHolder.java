/*
 * A SAX ContentHandler that also exposes an associated SchemaSet.
 */
package xmlreader;

import org.xml.sax.ContentHandler;

public interface SchemaHandlerHolder extends ContentHandler
{
    SchemaSet getSchemaSet();
}
