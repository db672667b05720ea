/*
 * Namespace declaration, treated as an attribute that adds a prefix, a URI and a declaration flag.
 */
package app.xml.event;

public interface XmlNamespace extends XmlAttribute {
  String getPrefix();

  String getUri();

  boolean isNamespaceDeclaration();
}
