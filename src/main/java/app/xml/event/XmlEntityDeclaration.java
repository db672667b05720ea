package app.xml.event;

/**
 * Entity declaration; XmlNotationDeclaration links back to one through getEntityDeclaration().
 */
public interface XmlEntityDeclaration extends XmlEvent {
  String getNotationName();

  String getBaseURI();

  /**
   * Return the declared name of this entity
   * @return the name of this entity
   */
  String getName();

  String getPublicId();

  String getSystemId();

  String getReplacementText();
}
