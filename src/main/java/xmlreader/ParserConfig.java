/*
 * Describes a parser setup that exposes two indexed collections, ParserRef entries and
 * ParserBinding elements, together with its XMLReader, its root schema source and its error
 * handler. It can also be written out to a SchemaWriter, which may throw SAXException.
 */
package xmlreader;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public interface ParserConfig
{
    int count();
    int size();

    ParserRef getEntry(int index);
    ParserBinding getElement(int index);

    void setReader(XMLReader reader);
    SchemaSource getRoot();

    void write(SchemaWriter writer) throws SAXException;

    void setErrorHandler(ErrorHandler errorHandler);
    ErrorHandler getErrorHandler();

    /**
     * Fixed triple of namespace, local name and value; its fields are final and are set only by
     * the constructor.
     */
    class ParserRef
    {
        public final String namespace;
        public final String localName;
        public final String value;

        public ParserRef(String namespace, String localName, String value)
        {
            this.namespace = namespace;
            this.localName = localName;
            this.value = value;
        }
    }

    /**
     * Same as ParserRef but also carries a qualified name; all four fields are final and are set
     * only by the constructor.
     */
    class ParserBinding
    {
        public final String namespace;
        public final String localName;
        public final String qualifiedName;
        public final String value;

        public ParserBinding(String namespace, String localName, String qualifiedName, String value)
        {
            this.namespace = namespace;
            this.localName = localName;
            this.qualifiedName = qualifiedName;
            this.value = value;
        }
    }
}
