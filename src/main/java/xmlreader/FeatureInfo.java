/*
 * Describes a named item whose SAX features and properties can be queried by name, with the
 * standard SAX exceptions for unknown or unsupported names.
 */
package xmlreader;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public interface FeatureInfo
{
    String getName();

    boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException;

    Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException;
}
