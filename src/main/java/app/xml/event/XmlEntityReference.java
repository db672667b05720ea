/*
 * Entity reference event: its qualified name and an untyped iterator over attributes.
 */
package app.xml.event;

import java.util.Iterator;

import javax.xml.namespace.QName;

public interface XmlEntityReference extends XmlEvent {
  QName getName();

  Iterator getAttributes();
}
