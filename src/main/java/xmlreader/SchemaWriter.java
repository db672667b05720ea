/*
 * A SAX ContentHandler that accepts and returns feature descriptors for a URI and is tied to a
 * ParserConfig through setSchema.
 */
package xmlreader;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

public interface SchemaWriter extends ContentHandler
{
    FeatureInfo[] getFeatures() throws SAXException;

    void addFeatures(String  uri, FeatureInfo[] features) throws SAXException;

    void setSchema(ParserConfig config);
}
