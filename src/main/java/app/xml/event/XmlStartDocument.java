/*
 * Document start event: version, encoding, standalone flag and system id, plus flags telling
 * whether encoding or standalone were set.
 */
package app.xml.event;

public interface XmlStartDocument extends XmlEvent {

  boolean isStandalone();

  boolean isEncodingSet();

  String getSystemId();

  String getVersion();

  boolean isStandaloneSet();

  String getCharacterEncodingScheme();
}
