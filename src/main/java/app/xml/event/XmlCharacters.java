/*
 * Text event: its character data plus CDATA, whitespace and ignorable-whitespace flags.
 */
package app.xml.event;

public interface XmlCharacters extends XmlEvent {

  boolean isCData();

  boolean isIgnorableWhitespace();

  boolean isWhitespace();

  String getData();
}
