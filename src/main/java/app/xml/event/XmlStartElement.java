package app.xml.event;

import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;

/**
 * Start-tag event, returned by XmlEvent.toStartElement(). getAttributes and getNamespaces return
 * raw Iterators, so callers cast each element themselves.
 */
public interface XmlStartElement extends XmlEvent {
  /**
   * get an attribute
   *
   * @param qname the {@link QName} of the attribute
   * @return the {@link XmlAttribute}
   */
  XmlAttribute getAttributeByName(QName qname);

  /** Returns an iterator for the namespaces. */
  Iterator getNamespaces();

  /**
   * get the namespace context
   *
   * @return the {@link NamespaceContext} of this start element
   */
  NamespaceContext getNamespaceContext();

  /**
   * get the name of this element
   *
   * @return the {@link QName} of this element
   */
  QName getName();

  /**
   * look up a namespace by its prefix
   *
   * @param prefix
   * @return the namespace uri
   */
  String getNamespaceURI(String prefix);

  /** Returns an iterator for the attributes of this element. */
  Iterator getAttributes();
}
