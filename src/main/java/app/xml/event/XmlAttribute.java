/*
 * Attribute event: its qualified name, value, whether it was specified, and its declared type
 * string.
 */
package app.xml.event;

import javax.xml.namespace.QName;

public interface XmlAttribute extends XmlEvent {
  QName getName();

  String getValue();

  boolean isSpecified();

  String getDtdType();
}
