/*
 * Holds feature and attribute descriptors that can be listed, iterated or found by qualified name.
 * It creates SchemaReader and SchemaWriter objects for a URI, and parses a SchemaSource, passing
 * errors to a handler.
 */
package xmlreader;

import java.util.Iterator;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;

public interface SchemaSet
{
    FeatureInfo[] getFeatures();
    FeatureInfo findFeature(String qName);

    ReaderInfo[] getAttributeEntries();
    ReaderInfo getAttribute(String qName);

    Iterator iterator();
    Iterator attributeIterator();

    SchemaReader createEntry(String uri, ReaderInfo[] information);

    SchemaWriter createSchema(String uri, FeatureInfo[] features);

    void parse(SchemaSource source, ErrorHandler handler) throws SAXException;
}
