package com.galsario.fulong.xml;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * The be-status (system crisis) document:
 * {@code <be-status><info id kind severity until link>text</info></be-status>}.
 */
public class FulongSystemcrisisXML {

    /** The one notice the document holds. */
    public static class Info {
        private final String id;
        private final String kind;
        private final String severity;
        private final String until;
        private final String link;
        private final String text;

        Info(Element e) {
            id = e.getAttribute("id");
            kind = e.getAttribute("kind");
            severity = e.getAttribute("severity");
            until = e.getAttribute("until");
            link = e.getAttribute("link");
            text = e.getTextContent().trim();
        }

        public String getId() {
            return id;
        }

        public String getKind() {
            return kind;
        }

        public String getSeverity() {
            return severity;
        }

        public String getUntil() {
            return until;
        }

        public String getLink() {
            return link;
        }

        public String getText() {
            return text;
        }
    }

    private final Info info;

    private FulongSystemcrisisXML(Info info) {
        this.info = info;
    }

    /**
     * @throws IllegalArgumentException when the text is no be-status document or holds no info
     */
    public static FulongSystemcrisisXML parse(String xml) {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setExpandEntityReferences(false);
            disableFeature(factory, "http://xml.org/sax/features/external-general-entities");
            disableFeature(factory, "http://xml.org/sax/features/external-parameter-entities");
            disableFeature(factory, "http://apache.org/xml/features/nonvalidating/load-external-dtd");
            Element root = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
            NodeList infos = root.getElementsByTagName("info");
            if (!"be-status".equals(root.getTagName()) || infos.getLength() == 0) {
                throw new IllegalArgumentException("not a be-status document");
            }
            return new FulongSystemcrisisXML(new Info((Element) infos.item(0)));
        } catch (ParserConfigurationException | IOException | org.xml.sax.SAXException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static void disableFeature(DocumentBuilderFactory factory, String feature) {
        try {
            factory.setFeature(feature, false);
        } catch (ParserConfigurationException ignored) {
            // this parser does not know the feature
        }
    }

    public Info getInfo() {
        return info;
    }
}
